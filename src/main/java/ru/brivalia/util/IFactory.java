/*
 * Creates a value of type R from a key of type K.
 */
package ru.brivalia.util;

public interface IFactory<R,K>
{
    R newInstance(K key);
}
