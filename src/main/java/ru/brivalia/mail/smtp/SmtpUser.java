/*
 * Holds the sender address and optional password used for SMTP login. The constructors trim both,
 * reject a null or blank address, and store a blank password as null, which means no
 * authentication.
 */
package ru.brivalia.mail.smtp;

public class SmtpUser implements ISmtpUser
{
	// переменные класса
	private String _mail;
	private String _pass;
	
	// конструкторы
	public SmtpUser(String mail) {
		this(mail, null);
	}
	
	public SmtpUser(String mail, String pass) {
		if( mail == null )
			throw new NullPointerException("mail must be not null");
		mail = mail.trim();
		if( mail == null || mail.length() <= 0 )
			throw new IllegalArgumentException("mail must be not empty");
		
		if( pass != null )
			pass = pass.trim();
		if( pass != null )
			if( pass.length() == 0 )
				pass = null;
		
		_mail = mail;
		_pass = pass;
	}
	
	// интерфейсные методы
	@Override
	public String get_mail_from() {
		return _mail;
	}
	
	@Override
	public String get_mail_pass() {
		return _pass;
	}
}
