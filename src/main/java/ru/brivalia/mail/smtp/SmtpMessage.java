/*
 * Holds a mail subject and body text in plain mutable fields; both start as null, and the setters
 * store whatever they are given.
 */
package ru.brivalia.mail.smtp;

public class SmtpMessage implements ISmtpMessage
{
	private String _subject;
	private String _data;
	
	// конструкторы
	public SmtpMessage() {
		_subject = null;
		_data = null;
	}
	
	// интерфейсные методы
	@Override
	public void set_subject(String subject) { _subject = subject; }
	@Override
	public String get_subject() { return _subject; }
	
	@Override
	public void set_data(String data) { _data = data; }
	@Override
	public String get_data() { return _data; }
}
