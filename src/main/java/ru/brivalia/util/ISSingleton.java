/*
 * Serializable form of ISingleton, adding no methods of its own.
 */
package ru.brivalia.util;

import java.io.Serializable;

public interface ISSingleton<T> extends ISingleton<T>,Serializable
{
}
