/*
 * Supplies a single instance of T through getInstance.
 */
package ru.brivalia.util;

public interface ISingleton<T>
{
    T getInstance();
}
