/*
 * Contract for loading a URL, handing a File to succ or running failed.
 */
package ru.brivalia.flcache;

import java.io.File;
import java.net.URL;

import ru.brivalia.util.ActionListener;

public interface IFLCache {
    boolean load(URL from, ActionListener<File> succ, Runnable failed);
}
