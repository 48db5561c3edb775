/*
 * Creates a new value of type T without any input.
 */
package ru.brivalia.util;

public interface IBuilder<T>
{
    T newInstance();
}
