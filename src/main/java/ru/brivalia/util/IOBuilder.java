/*
 * Builds an R from a context K, possibly failing with IOException.
 */
package ru.brivalia.util;

import java.io.IOException;

public interface IOBuilder<R,K>
{
    R newInstance(K context) throws IOException;
}
