/*
 * Sends a message, given as a stream or a string, for an ISmtpUser to an array of receivers,
 * returning a boolean.
 */
package ru.brivalia.mail.smtp;

import java.io.InputStream;

public interface ISmtpDriver {
    boolean     send(ISmtpUser user, String[] receiver, InputStream message);
    boolean     send(ISmtpUser user, String[] receiver, String message);

}
