package ru.brivalia.util;

/**
 * Mutable holder of two values. Fields are public and set by reference.
 */
public class Pair<F,S>
{
    public F first;
    public S second;

    public Pair(F f, S s)
    {
        first  = f;
        second = s;
    }
}
