/*
 * Serializable form of IFactory for keyed creation of values.
 */
package ru.brivalia.util;

import java.io.Serializable;

public interface ISFactory<R,K> extends IFactory<R,K>,Serializable
{
}
