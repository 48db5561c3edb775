/*
 * Holds a subject and a data text through paired getters and setters.
 */
package ru.brivalia.mail.smtp;

public interface ISmtpMessage {
	String		get_data();
	String		get_subject();
	void		set_data(String text);
	void		set_subject(String text);
}
