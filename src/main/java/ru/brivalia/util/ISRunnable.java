/*
 * Runnable that is also Serializable, with no added methods.
 */
package ru.brivalia.util;

import java.io.Serializable;

public interface ISRunnable extends Runnable,Serializable
{
}
