/*
 * Contract for sending a subject and a body, as stream or string, to one receiver, returning a
 * boolean.
 */
package ru.brivalia.mail;

import java.io.InputStream;

public interface IMailDriver {
    boolean     send(String reciver, String subject, InputStream message);
    boolean     send(String reciver, String subject, String message);
}
