/*
 * Sends one mail message over SMTP and reports success as a boolean, logging any I/O error instead
 * of throwing it. The public send methods check the sender, clean the recipient list and the
 * password, and call the private send. That method connects, reads the 220 greeting, says HELO and
 * asks for STARTTLS. On a 220 answer the connection is wrapped in TLS, and EHLO, optional AUTH,
 * MAIL FROM, RCPT TO, DATA and QUIT run over it; otherwise MAIL FROM, RCPT TO, DATA and QUIT run
 * in clear without AUTH. Each step writes one command and checks the code prefix of one reply
 * line.
 */
package ru.brivalia.mail.smtp;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class SmtpDriver implements ISmtpDriver
{
	// переменные
	private static final String LOG_TAG = "SMTP_DRIVER";
	
	/**
	 * Read timeout in milliseconds applied to the socket in send; a server silent this long makes
	 * readLine throw SocketTimeoutException, which ends the session as a logged false result
	 * everywhere except smtp_read_all.
	 */
	private static final int RD_TIMEOUT = 5000;
	/**
	 * Chunk size smtp_mail_data uses to copy the message body, so the body goes to the socket 1024
	 * bytes at a time.
	 */
	private static final int DEFAULT_LENGTH = 1024;
	
	private static final String EHLO_ACT = "EHLO %s\n";
	private static final String HELO_ACT = "HELO %s\n";
	private static final String MAIL_DATA_ACT = "DATA\n";
	/**
	 * Terminator sent after the body: CRLF, a lone dot, CRLF. Because it begins with its own CRLF,
	 * a body that already ends in a newline gets an empty line before the dot.
	 */
	private static final String MAIL_FINAL_ACT = "\r\n.\r\n";
	private static final String MAIL_FROM_ACT = "MAIL FROM: <%s>\n";
	private static final String MAIL_QUIT_ACT = "QUIT\n";
	private static final String MAIL_RCPT_ACT = "RCPT TO: <%s>\n";
	
	private ILog _log;
	private String _server ;
	private int    _port;
	/**
	 * Passed to setSoTimeout through Math.max, so it is never negative; 0 would mean reads wait
	 * forever.
	 */
	private int    _rdt;
	
	
	
	// конструкторы
	public SmtpDriver(String server, int port) {
		// Only a null server and a port of 0 or less are rejected here; the host name is first
		// resolved when send opens the socket, so an unknown host shows up as a logged false
		// result.
		if( server == null )
			throw new NullPointerException("server must be not null");
		if( port <= 0 )
			throw new IllegalArgumentException("port must be greater than 0");
		
        _server = server;
        _port = port;
		_rdt = RD_TIMEOUT;
		_log = LogInstance.get_log(SmtpDriver.class);
	}

	// внутренние функции
	private String[] compile_rcpt(String[] rcpt) {
		String[] result = null;
		
		if( rcpt != null && rcpt.length > 0 ) {
			ArrayList<String> data = new ArrayList<String>( rcpt.length );
			
			for( int i = 0; i < rcpt.length; ++i ) {
				String elem = rcpt[ i ];
                if( elem == null )
					continue;
					
				elem = elem.trim();
                if( elem != null && elem.length() > 0 )
					data.add( elem );
			}
			
			if( !data.isEmpty() )
				result = data.toArray( new String[ 0 ] );
		}
		
		return result;
	}
	
	/**
	 * Close errors are logged rather than thrown, so the finally blocks go on closing the
	 * remaining streams and sockets.
	 */
	private void close(Closeable elem) {
		if( elem != null ) try {
			elem.close();
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
	}
	
	/**
	 * Same as the Closeable overload, for the sockets.
	 */
	private void close(Socket elem) {
		if( elem != null ) try {
			elem.close();
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
	}
	
	/**
	 * Runs after the server has answered 334 to AUTH LOGIN: sends the Base64 user name and needs a
	 * 334 reply, then sends the Base64 password and needs 235. Both strings become bytes in the
	 * platform default charset.
	 */
	private boolean smtp_auth_login(BufferedReader reader, OutputStream os, 
                                    String mailFrom, String pass) {
		boolean result = false;
		
		if( reader != null && os != null )
			try
		{
			byte[] mfrom = mailFrom.getBytes();
			
			if( mfrom != null ) {
				byte[] mpass = pass.getBytes();
				
				if( mpass != null ) {
					// NO_WRAP keeps the Base64 text on one line, so the server reads it as a
					// single response line.
					String line = Base64.encodeToString(mfrom, Base64.NO_WRAP);
					
					if( line != null && 
						(line = line.trim()) != null &&
						(line += "\n") != null ) {
						byte[] data = line.getBytes();
						
						if( data != null ) {
							os.write( data );
							os.flush();
							
							if( (line = reader.readLine()) != null && line.startsWith("334") )
								result = true;
							else
								result = false;
							
							if( result ) {
								line = Base64.encodeToString(mpass, Base64.NO_WRAP);
								
								if( line != null && 
									(line = line.trim()) != null &&
									(line += "\n") != null ) {
									data = line.getBytes();
									
									if( data != null ) {
										os.write( data );
										os.flush();
										
										result = (line = reader.readLine()) != null && line.startsWith("235");
									}
								}
							}
						}
					}
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Runs after a 334 reply to AUTH PLAIN and sends one Base64 string of NUL, user, NUL,
	 * password; it succeeds only on a 235 reply. Example: user "a@b" and password "pw" give a
	 * 7-byte buffer 0,'a','@','b',0,'p','w'.
	 */
	private boolean smtp_auth_plain(BufferedReader reader, OutputStream os, 
                                    String mailFrom, String pass) {
		boolean result = false;
		
		if( reader != null && os != null )
			try
		{
			byte[] mfrom = mailFrom.getBytes();
			
			if( mfrom != null ) {
				byte[] mpass = pass.getBytes();
				
				if( mpass != null ) {
					// The two extra bytes hold the NUL separators; a new array is already
					// zero-filled, and the two stores spell out the layout.
					byte[] buffer = new byte[mfrom.length + mpass.length + 2];
					buffer[0] = 0;
					buffer[mfrom.length + 1] = 0;
					System.arraycopy(mfrom, 0, buffer, 1, mfrom.length);
					System.arraycopy(mpass, 0, buffer, mfrom.length + 2, mpass.length);
					
					String line = Base64.encodeToString(buffer, Base64.NO_WRAP);
					
					if( line != null && 
						(line = line.trim()) != null &&
						(line += "\n") != null ) {
						byte[] data = line.getBytes();
						
						if( data != null ) {
							os.write( data );
							os.flush();
							
							if( (line = reader.readLine()) != null && line.startsWith("235") )
								return true;
						}
					}
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Tries AUTH PLAIN first and falls back to AUTH LOGIN only when the server does not answer 334
	 * to it. It returns true only when the chosen exchange ends with 235; null credentials or
	 * streams return false without writing anything.
	 */
	private boolean smtp_auth(BufferedReader reader, OutputStream os, 
                              String mailFrom, String pass) {
		boolean result = false;
		
		if( reader != null && os != null && mailFrom != null && pass != null )
			try
		{
			byte[] data = "AUTH PLAIN\n".getBytes();
			
			if( data != null ) {
				os.write( data );
				os.flush();
				
				String line = reader.readLine();
				
				if( line != null && line.startsWith("334") )
					result = true;
				else
					result = false;
				
				if( result )
					result = smtp_auth_plain(reader, os, mailFrom, pass);
				else {
					data = "AUTH LOGIN\n".getBytes();
			
					if( data != null ) {
						os.write( data );
						os.flush();
						
						line = reader.readLine();
						
						if( line != null && line.startsWith("334") )
							result = true;
						else
							result = false;
						
						if( result )
							result = smtp_auth_login(reader, os, mailFrom, pass);
					}
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Sends MAIL FROM with the sender address. On a non-250 reply with a non-null password it
	 * authenticates and repeats MAIL FROM with a null password, so the recursion stops after one
	 * retry; with a null password a refusal just returns false.
	 */
	private boolean smtp_mail_from(BufferedReader reader, OutputStream os, 
									String mailFrom, String pass) {
		boolean result = false;
		
		if( reader != null && os != null )
			try
		{
			String line = String.format(MAIL_FROM_ACT, mailFrom);
					
			if( line != null ) {
				byte[] data = line.getBytes();
				
				if( data != null ) {
					os.write( data );
					os.flush();
					
					line = reader.readLine();
					
					if( line != null && line.startsWith("250") )
						result = true;
					else
						result = false;
					
					if( !result && pass != null && smtp_auth(reader, os, mailFrom, pass) )
						result = smtp_mail_from(reader, os, mailFrom, null);
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Sends RCPT TO for each non-blank recipient. Each reply is ORed into the result, so it is
	 * true when at least one recipient got 250 and a refused one does not stop the loop; an empty
	 * array or an I/O error gives false.
	 */
	private boolean smtp_mail_rcpt(BufferedReader reader, OutputStream os, 
                                   String[] rcpt) {
		boolean result = false;
		
		if( reader != null && os != null && rcpt != null )
			try
		{
			if( rcpt.length > 0 )
				for( int i = 0; i < rcpt.length; ++i ) {
					String elem = rcpt[ i ];
                    
					if( elem == null )
                        continue;
                        
					elem = elem.trim();
                    if( elem == null || elem.length() <= 0 )
                        continue;
					
					String line = String.format(MAIL_RCPT_ACT, elem);
					
					if( line != null ) {
						byte[] data = line.getBytes();
						
						if( data != null ) {
							os.write( data );
							os.flush();
							
							line = reader.readLine();
							
							if( line != null && line.startsWith("250") )
								result |= true;
							else
								result |= false;
						}
					}
				}
		} catch(IOException exc) {
			result = false;
			
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Sends DATA and needs 354, copies the body from data until end of stream, then sends the
	 * terminator; it succeeds only on a final 250 reply.
	 */
	private boolean smtp_mail_data(BufferedReader reader, OutputStream os, 
									InputStream data) {
		boolean result = false;
		
		if( reader != null && os != null && data != null )
			try
		{
			byte[] act = MAIL_DATA_ACT.getBytes();
			if( act != null ) {
				os.write( act );
				os.flush();
				
				String line = reader.readLine();
			
				if( line != null && line.startsWith("354") ) {
					int cnt = 0;
					byte[] arr = new byte[DEFAULT_LENGTH];
					
					if( arr != null ) {
						byte[] final_str = MAIL_FINAL_ACT.getBytes();
						
						if( final_str != null ) {
							// A line that starts with a dot gets a second one, so it cannot end DATA.
							boolean lineStart = true;
							// from marks the first byte of the chunk not yet written. When a dot
							// opens a line, the bytes before it go out, an extra dot is written,
							// and from moves to the dot so the original dot goes out with the
							// rest. Example: the chunk "a\n.b" is written as "a\n", ".", ".b".
							// lineStart carries over between reads, so a dot at the start of the
							// next chunk is still caught.
							while( (cnt = data.read( arr )) != -1 ) {
								int from = 0;
								for( int i = 0; i < cnt; ++i ) {
									if( lineStart && arr[ i ] == '.' ) {
										os.write( arr, from, i - from );
										os.write( '.' );
										from = i;
									}
									lineStart = arr[ i ] == '\n';
								}
								os.write( arr, from, cnt - from );
							}
							
							os.flush();
							os.write( final_str );
							os.flush();
							
							line = reader.readLine();
							
							if( line != null && line.startsWith("250") )
								return true;
						}
					}
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Returns true once QUIT is written; the reply is not read, since the caller closes the
	 * connection next.
	 */
	private boolean smtp_mail_quit(BufferedReader reader, OutputStream os) {
		boolean result = false;
		
		if( reader != null && os != null )
			try
		{
			byte[] data = MAIL_QUIT_ACT.getBytes();
			if( data != null ) {
				os.write( data );
				os.flush();
				
				result = true;
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * MAIL FROM, RCPT TO and DATA run in that order and stop at the first failure; QUIT is sent in
	 * every case, even after a failure.
	 */
	private boolean smtp_helo_protocol(BufferedReader reader, OutputStream os, 
									String mailFrom, String pass, String[] rcpt, InputStream message) {
		boolean result = smtp_mail_from(reader, os, mailFrom, pass) &&
						smtp_mail_rcpt(reader, os, rcpt) &&
						smtp_mail_data(reader, os, message);
		
		smtp_mail_quit(reader, os);
		
		return result;
	}
	
	// читает строки ответа до пустой строки или до истечения таймаута
	private void smtp_read_all(BufferedReader reader) throws IOException {
		if( reader != null )
			try
		{
			String line = null;
			
			do
			{
				line = reader.readLine();
			} while(line != null && line.length() > 0);
		} catch(SocketTimeoutException exc) {
			
		}
	}
	
	/**
	 * Runs over the TLS connection: EHLO must get 250, the rest of the EHLO reply is drained, AUTH
	 * runs only when a password is set, and then the mail transaction follows.
	 */
	private boolean smtp_ehlo_protocol(BufferedReader reader, OutputStream os, 
									String mailFrom, String pass, String[] rcpt, InputStream message) {
		boolean result = false;
		
		if( reader != null && os != null )
			try
		{
			String line = String.format(EHLO_ACT, "local");
			
			if( line != null ) {
				byte[] data = line.getBytes();
				
				if( data != null ) {
					os.write( data );
					os.flush();
					
					line = reader.readLine();
					
					if( line != null && line.startsWith("250") )
						result = true;
					else
						result = false;
					
					// The EHLO reply spans several lines; draining them makes the next readLine
					// see the reply to the next command and not a leftover capability line.
					smtp_read_all(reader);
					
					// Without a password the mail goes out unauthenticated; a refused AUTH sends
					// nothing and reports false.
					result = result && (pass == null || smtp_auth(reader, os, mailFrom, pass ))
						&& smtp_helo_protocol(reader, os, mailFrom, pass, rcpt, message);
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
			
		return result;
	}
	
	/**
	 * Wraps the already connected plain socket in TLS after the server has agreed to STARTTLS,
	 * then runs the EHLO session over fresh encrypted streams; the caller's plain reader is not
	 * used again.
	 */
	private boolean smtp_tls(Socket sock, String mailFrom, String pass, String[] rcpt, InputStream message) {
		boolean result = false;
		Socket socket = null;
		InputStream stream = null;
		OutputStream os = null;
		BufferedReader reader = null;
		
		if( sock != null )
			try
		{	
			SocketFactory fact = SSLSocketFactory.getDefault();
			SSLSocketFactory factory = null;
			
			if( fact != null && (fact instanceof SSLSocketFactory) )
				factory = (SSLSocketFactory) fact;
			
			if( factory != null ) {
				// autoClose true makes closing the TLS socket close sock as well; the caller's
				// finally then closes sock again.
				socket = factory.createSocket(sock, _server, _port, true);
				SSLSocket ssl = null;
				
				if( socket != null && (socket instanceof SSLSocket) )
					ssl = (SSLSocket) socket;
				
				if( ssl != null ) {
					SSLParameters params = ssl.getSSLParameters();
					// HTTPS endpoint identification makes the handshake check that the server
					// certificate matches _server.
					params.setEndpointIdentificationAlgorithm( "HTTPS" );
					ssl.setSSLParameters( params );
					// Only TLSv1 is enabled, so the handshake fails with an IOException against a
					// server that does not offer it.
					ssl.setEnabledProtocols( new String[] { "TLSv1" } );
					ssl.startHandshake();
					
					if( (stream = ssl.getInputStream()) != null && 
						(os = ssl.getOutputStream()) != null )
						reader = new BufferedReader(new InputStreamReader(stream));
					
					if( reader != null )
						result = smtp_ehlo_protocol(reader, os, mailFrom, pass, rcpt, message);
				}
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		} finally {
			close( stream );
			close( os);
			close( reader );
			close( socket );
		}
		
		return result;
	}
	
	/**
	 * Returns true only on a 220 reply; any other reply leaves the connection in clear text for
	 * the caller.
	 */
	private boolean smtp_start_tls(BufferedReader reader, OutputStream os) {
		boolean result = false;
		
		if( reader != null && os != null ) 
			try
		{
			byte[] data = "STARTTLS\n".getBytes();
			
			if( data != null ) {
				os.write( data  );
				os.flush();
				
				String line = reader.readLine();
				
				if( line != null && line.startsWith("220") )
					return true;
				else
					result = false;
			}
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		}
		
		return result;
	}
	
	/**
	 * Owns the plain connection: it sets the read timeout, needs a 220 greeting and a 250 reply to
	 * HELO, then picks TLS or clear text. The readers, streams and socket are closed in finally
	 * whatever the outcome.
	 */
	private boolean send(String mailFrom, String pass, String[] rcpt, InputStream message) {
		boolean result = false;
		Socket sock = null;
		InputStream stream = null;
		OutputStream os = null;
		InputStreamReader inp_reader = null;
		BufferedReader reader = null;
		
		try
		{
			sock = new Socket( _server, _port);
			sock.setSoTimeout( Math.max(0, _rdt) );
			
			if( (stream = sock.getInputStream()) != null && 
				(os = sock.getOutputStream()) != null ) {
				reader = new BufferedReader(inp_reader = new InputStreamReader(stream));
			}
			
			if( reader != null && os != null ) {
				String line;
				if( (line = reader.readLine()) != null &&
					line.startsWith("220") ) {
					if( (line = String.format(HELO_ACT, "local") ) != null ) {
						byte[] data = line.getBytes();
					
						if( data != null ) {
							os.write( data );
							os.flush();
							
							if( (line = reader.readLine()) != null && 
								line.startsWith("250") ) {
								// On the clear-text path the password is passed as null, so the
								// mail is sent without AUTH and the password never goes out
								// unencrypted.
								if( smtp_start_tls(reader, os) )
									result = smtp_tls(sock, mailFrom, pass, rcpt, message);
								else
									result = smtp_helo_protocol(reader, os, mailFrom, null, rcpt, message);
							}
						}
					}
				}
			}
		} catch(UnknownHostException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		} catch(IOException exc) {
			if( _log != null )
				_log.error(LOG_TAG, SmtpDriver.class.getName(), exc);
		} finally {
			close(reader); close(inp_reader); close(stream);
			close(os); close(sock);
		}
		
		return result;
	}
	
	// интерфейсные функции
	@Override
	public boolean send(ISmtpUser auth, String[] rcpt, String message) {
		boolean result = false;
		
		// Returns false without connecting when auth, rcpt or message is null, the sender is
		// blank, or no recipient is left after compile_rcpt.
		if( rcpt != null && message != null && auth != null ) {
			String mailFrom = auth.get_mail_from();
			
			if( mailFrom != null &&
				(mailFrom = mailFrom.trim()) != null &&
				mailFrom.length() > 0 ) {
				
				if( rcpt.length > 0 &&
					(rcpt = compile_rcpt(rcpt) ) != null ) {
					
					// The text is encoded in the platform default charset and streamed from
					// memory.
					byte[] msg = message.getBytes();
				
					if( msg != null ) {
						String mailPass = auth.get_mail_pass();
						// A blank password becomes null, which means no AUTH is tried.
						if( mailPass != null )
							mailPass = mailPass.trim();
						
						if( mailPass != null )
							if( mailPass.length() == 0 )
								mailPass = null;
						
						result = send(mailFrom, mailPass, rcpt, new ByteArrayInputStream(msg));
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same checks and password handling as the String overload, but the body is streamed as given;
	 * message is read to its end and not closed here.
	 */
	@Override
	public boolean send(ISmtpUser auth, String[] rcpt, InputStream message) {
		boolean result = false;
		
		if( rcpt != null && message != null && auth != null ) {
			String mailFrom = auth.get_mail_from();
			
			if( mailFrom != null &&
				(mailFrom = mailFrom.trim()) != null &&
				mailFrom.length() > 0 ) {
					
				if( rcpt.length > 0 &&
					(rcpt = compile_rcpt(rcpt) ) != null ) {
					
					String mailPass = auth.get_mail_pass();
					if( mailPass != null )
						mailPass = mailPass.trim();
						
					if( mailPass != null )
						if( mailPass.length() == 0 )
							mailPass = null;
						
					result = send(mailFrom, mailPass, rcpt, message);
				}
			}
		}
		
		return result;
	}
}
