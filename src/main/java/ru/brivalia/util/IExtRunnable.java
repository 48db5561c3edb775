/*
 * Runnable-like task that receives one argument of type T.
 */
package ru.brivalia.util;

public interface IExtRunnable<T>
{
    void run(T p);
}
