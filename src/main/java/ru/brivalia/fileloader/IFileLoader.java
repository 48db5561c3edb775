/*
 * Contract for loading a URL into a file, with success and failure callbacks.
 */
package ru.brivalia.fileloader;

import java.io.File;
import java.net.URL;

public interface IFileLoader {
    boolean load(URL from, File fileTo, Runnable succ, Runnable failed);
}
