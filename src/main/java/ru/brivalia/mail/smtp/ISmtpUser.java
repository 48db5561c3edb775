/*
 * Supplies the mail-from address and password that ISmtpDriver's send methods receive with each
 * message.
 */
package ru.brivalia.mail.smtp;

public interface ISmtpUser {

	String		get_mail_from();
	String		get_mail_pass();
}
