/*
 * Contract for sending one ISmsMessage, returning a boolean result.
 */
package ru.brivalia.sms;

public interface ISmsSender {
    boolean send(ISmsMessage message);
}
