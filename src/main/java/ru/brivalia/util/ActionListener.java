/*
 * Callback interface that receives one value of type T per action.
 */
package ru.brivalia.util;

public interface ActionListener<T>
{
    void action(T p);
}
