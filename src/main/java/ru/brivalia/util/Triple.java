/*
 * Mutable holder of three values of independent types in public fields.
 */
package ru.brivalia.util;

public class Triple<T,P,D>
{
    public T first;
    public P second;
    public D third;

    public Triple(T f, P s,D t)
    {
        first  = f;
        second = s;
        third  = t;
    }
}
