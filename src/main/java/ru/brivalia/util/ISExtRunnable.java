/*
 * Serializable form of IExtRunnable for tasks taking one argument.
 */
package ru.brivalia.util;

import java.io.Serializable;

public interface ISExtRunnable<T> extends IExtRunnable<T>,Serializable
{
}
