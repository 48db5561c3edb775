package ru.brivalia.fsq;

/**
 * File sender returned by IConfig.
 */
public interface IFQSend {
}
