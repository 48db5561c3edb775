package ru.brivalia.io;

/**
 * Read offset that a source resumes from.
 */
public interface IPromote {
    long get_promote();
    void set_promote(long offset);
    IPromote newInstance();
}
