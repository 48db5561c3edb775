/*
 * Serializable form of IBuilder, adding no methods of its own.
 */
package ru.brivalia.util;

import java.io.Serializable;

public interface ISBuilder<T> extends IBuilder<T>,Serializable
{
}
