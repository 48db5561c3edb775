/*
 * Accepts a Runnable for execution; add reports whether it was taken.
 */
package ru.brivalia.task;

public interface ITaskManager
{
public boolean add(Runnable run);
}
