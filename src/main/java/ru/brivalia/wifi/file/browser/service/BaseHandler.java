/*
 * Gives HTTP request handlers a shared base that ties each request to a session and answers
 * whether the caller is authorised. The session store, the auth checker and the client and local
 * IP addresses are read from HttpContext attributes that the server must supply. handle() keeps
 * the session named by the PID cookie when its domain matches the client IP, and otherwise creates
 * a new session and returns a Set-Cookie header. is_auth() passes when the IUserAuth check passes
 * with a null password, or when the caller's session holds a true AUTH_STATUS_ID flag, with the
 * session id taken from the Cookie header first and then from a "cookie" query parameter.
 * Subclasses call super.handle() first, then is_auth(), and use the helpers for URI decoding,
 * query lookup, content type and Content-Disposition.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public abstract class BaseHandler implements HttpRequestHandler {
	/**
	 * The resolver and type map are set only when a Context is given, and get_content_type uses
	 * MimeTypeMap only when both are non-null.
	 */
	private MimeTypeMap _typeMap;
	private ContentResolver _resolv;
	private ILog _log;
	private static final String LOG_TAG = "BASE_HANDLER";
	/**
	 * Cookie name that carries the session id, both when create_session writes it and when lookups
	 * read it.
	 */
	private static final String SESSION_ID = "PID";
	/**
	 * Session attribute key whose Boolean value is the caller's authorisation flag.
	 */
	private static final String AUTH_ST_ID = "AUTH_STATUS_ID";
	/**
	 * Context attribute keys: CLIENT_IP and LOCAL_IP must hold Strings, SESSION_CID an
	 * ISessionContext and USER_AUTH an IUserAuth, and any other type is ignored as if absent.
	 */
	public static final String CLIENT_IP = "CLIENT_IP";
	public static final String LOCAL_IP = "LOCAL_IP";
	public static final String SESSION_CID = "SESSION_CID";
	public static final String USER_AUTH = "USER_AUTH";
	
	/**
	 * Without a Context, get_content_type recognises only its fixed extension list and returns
	 * null for the rest.
	 */
	public BaseHandler() {
		this(null);
	}
	
	public BaseHandler(Context context) {
		if(context != null) {
			_resolv = context.getContentResolver();
			_typeMap = MimeTypeMap.getSingleton();
		}
		
		_log = LogInstance.get_log(BaseHandler.class);
	}
	
	// Reads cookies passed in the "cookie" query parameter
	private Map<String, String> get_native_cookie(HttpRequest request) {
		Map<String, String> res = null;
		if(request != null) {
			try {
				RequestLine reqLine = request.getRequestLine();
				if(reqLine != null) {
					String str = reqLine.getUri();
					if(str != null) {
						str = str.trim();
						if(str != null && str.length() > 0) {
							// The query part is decoded as UTF-8, so ?cookie=PID%3Dabc yields a
							// parameter named "cookie" with the value PID=abc.
							List<NameValuePair> list = parse_uri(new URI(str));
							if(list != null && !list.isEmpty()) {
								Iterator<NameValuePair> iter = list.iterator();
								if(iter != null) {
									NameValuePair elem;
									while(iter.hasNext()) {
										elem = iter.next();
										if(elem != null) {
											str = elem.getName();
											if(str != null) {
												str = str.trim();
												if(str != null && str.length() > 0 && str.equals("cookie")) {
													str = elem.getValue();
													if(str != null) {
														str = str.trim();
														if(str != null && str.length() > 0) {
															// The query value is wrapped in a synthetic Cookie
															// header so it is split by the same parse_header
															// rules as a real one, and a later "cookie"
															// parameter overwrites the result of an earlier one.
															Header header = new BasicHeader("Cookie", str);
															if(header != null) {
																res = parse_header(header);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch(URISyntaxException e) {
				// A malformed request URI is logged and the method returns null, just as when no
				// cookie parameter is present.
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			}
		}
		
		return res;
	}
	
	/**
	 * Splits the header into elements and keeps each element's own trimmed name and value, not the
	 * parameters after ';'; names that are blank and elements without a value are skipped, and a
	 * repeated name keeps the last value.
	 */
	private Map<String, String> parse_header(Header header) {
		Map<String, String> res = null;
		if(header != null) {
			try {
				HeaderElement[] arr = header.getElements();
				if(arr != null && arr.length > 0) {
					Map<String, String> map = new HashMap<String, String>();
					if(map != null) {
						HeaderElement elem;
						String name;
						String value;
						for(int i=0; i<arr.length; i++) {
							elem = arr[i];
							if(elem != null) {
								name = elem.getName();
								if(name != null) {
									name = name.trim();
									if(name != null && name.length() > 0) {
										value = elem.getValue();
										if(value != null) {
											value = value.trim();
											if(value != null) {
												map.put(name, value);
											}
										}
									}
								}
							}
						}
						
						// An empty result becomes null, so callers need only a null check.
						if(map.size() > 0) {
							res = map;
						}
					}
				}
			} catch(ParseException e) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			} catch(ClassCastException e) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			} catch(IllegalArgumentException e) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			} catch(NullPointerException e) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			} catch(UnsupportedOperationException e) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), e);
			}
		}
		
		return res;
	}
	
	private Map<String, String> get_cookie_header(HttpRequest request) {
		Map<String, String> res = null;
		if(request != null) {
			// Only the last Cookie header is read when the request carries several.
			Header header = request.getLastHeader("Cookie");
			if(header != null) {
				res = parse_header(header);
			}
		}
		return res;
	}
	
	/**
	 * Adds one Set-Cookie header for each non-blank trimmed entry; addHeader keeps any Set-Cookie
	 * headers already on the response.
	 */
	private void set_cookie(HttpResponse response, List<String> list) {
		try {
			if(response != null && list != null && !list.isEmpty()) {
				Iterator<String> iter = list.iterator();
				if(iter != null) {
					String str;
					while(iter.hasNext()) {
						str = iter.next();
						if(str != null) {
							str = str.trim();
							if(str != null && str.length() > 0) {
								response.addHeader("Set-Cookie", str);
							}
						}
					}
				}
			}
		} catch(NoSuchElementException exc) {
			if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
		}
	}
	
	/**
	 * Returns true when there is no context or no IUserAuth attribute, so without one every check
	 * passes; otherwise the result is whatever the IUserAuth returns for the password.
	 */
	protected boolean validate(HttpContext context, String password) {
		boolean res = true;
		if(context != null) {
			Object obj = context.getAttribute(USER_AUTH);
			if(obj != null && obj instanceof IUserAuth) {
				IUserAuth ua = (IUserAuth)obj;
				if(ua != null) {
					res = ua.validate(password);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * If validate passes, no session is consulted; otherwise the result is true only when the
	 * session named by the PID cookie exists and holds Boolean true under AUTH_STATUS_ID.
	 */
	private boolean is_auth_header(HttpRequest request, HttpContext context) {
		boolean res = validate(context, null);
		if(!res && request != null && context != null) {
			Map<String, String> map = get_cookie_header(request);
			if(map != null) {
				Object obj = context.getAttribute(SESSION_CID);
				if(obj != null && obj instanceof ISessionContext) {
					ISessionContext sc = (ISessionContext)obj;
					if(sc != null) {
						ISession session = sc.get(map.get(SESSION_ID));
						if(session != null) {
							obj = session.get_attribute(AUTH_ST_ID);
							if(obj != null && obj instanceof Boolean) {
								res = (Boolean)obj;
							}
						}
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Same check as is_auth_header, but the session id comes from the "cookie" query parameter
	 * instead of the Cookie header.
	 */
	private boolean is_auth_query(HttpRequest request, HttpContext context) {
		boolean res = validate(context, null);
		if(!res && request != null && context != null) {
			Map<String, String> map = get_native_cookie(request);
			if(map != null) {
				Object obj = context.getAttribute(SESSION_CID);
				if(obj != null && obj instanceof ISessionContext) {
					ISessionContext sc = (ISessionContext)obj;
					if(sc != null) {
						ISession session = sc.get(map.get(SESSION_ID));
						if(session != null) {
							obj = session.get_attribute(AUTH_ST_ID);
							if(obj != null && obj instanceof Boolean) {
								res = (Boolean)obj;
							}
						}
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * The header source is tried before the query source, so validate runs twice when both fail.
	 */
	protected boolean is_auth(HttpRequest request, HttpContext context) {
	    boolean res = is_auth_header(request, context);
		if(!res) {
		    res = is_auth_query(request, context);
		}
		
		return res;
	}
	
	private String get_client_ip(HttpContext context) {
		String res = null;
		if(context != null) {
			Object tmp = context.getAttribute(CLIENT_IP);
			if(tmp != null && tmp instanceof String) {
				res = tmp.toString();
			}
		}
		
		return res;
	}
	
	private String get_domain(HttpContext context) {
		String res = null;
		if(context != null) {
			Object tmp = context.getAttribute(LOCAL_IP);
			if(tmp != null && tmp instanceof String) {
				res = tmp.toString();
			}
		}
		
		return res;
	}
	
	private void create_session(HttpRequest request, HttpResponse response, HttpContext context) {
		if(request != null && response != null && context != null) {
			try {
				Object obj = context.getAttribute(SESSION_CID);
				if(obj != null && obj instanceof ISessionContext) {
					ISessionContext sc = (ISessionContext)obj;
					if(sc != null) {
						ISession session = sc.create(get_client_ip(context));
						if(session != null) {
							String id = session.get_id();
							if(id != null) {
								id = id.trim();
								if(id != null && id.length() > 0) {
									String domain = get_domain(context);
									// If LOCAL_IP is missing or blank, the session still exists in
									// the store but no cookie is sent, so the client cannot refer
									// back to it.
									if(domain != null) {
										domain = domain.trim();
										if(domain != null && domain.length() > 0) {
											set_cookie(response, Collections.singletonList(String.format(Locale.US, "%s=%s; path=/; domain=%s", SESSION_ID, id, domain)));
										}
									}
								}
							}
						}
					}
				}
			} catch(NullPointerException exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			} catch(IllegalFormatException exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			}
		}
	}
	
	/**
	 * Reads the session id only from the Cookie header, so a session created during this same
	 * request is not yet visible; returns false when there is no cookie or the session is unknown,
	 * else the result of set_attribute.
	 */
	protected boolean set_user_auth(HttpRequest request, HttpContext context, boolean status) {
		boolean res = false;
		if(request != null && context != null) {
			Map<String, String> map = get_cookie_header(request);
			if(map != null) {
				Object obj = context.getAttribute(SESSION_CID);
				if(obj != null && obj instanceof ISessionContext) {
					ISessionContext sc = (ISessionContext)obj;
					if(sc != null) {
						ISession session = sc.get(map.get(SESSION_ID));
						if(session != null) {
							res = session.set_attribute(AUTH_ST_ID, status);
						}
					}
				}
			}
		}
		
		return res;
	}
	
	protected boolean set_user_auth(HttpRequest request, HttpContext context) {
		return set_user_auth(request, context, true);
	}
	
	private ISessionContext get_session_context(HttpContext context) {
		ISessionContext res = null;
		if(context != null) {
			Object obj = context.getAttribute(SESSION_CID);
			if(obj != null && obj instanceof ISessionContext) {
				res = (ISessionContext)obj;
			}
		}
		
		return res;
	}
	
	/**
	 * A missing, blank or unknown PID value gives null; the session store is not queried for a
	 * blank id.
	 */
	protected ISession get_session(HttpRequest request, HttpContext context) {
		ISession res = null;
		Map<String, String> map = get_cookie_header(request);
		if(map != null) {
			String str = map.get(SESSION_ID);
			if(str != null) {
				str = str.trim();
				if(str != null && str.length() > 0) {
					ISessionContext sc = get_session_context(context);
					if(sc != null) {
						res = sc.get(str);
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * A new session is made when there is no PID cookie, the id is unknown, or the stored domain
	 * differs from the CLIENT_IP attribute, for example when the same id arrives from another
	 * address.
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		ISession sess = get_session(request, context);
		if(sess != null) {
			String str = sess.get_domain();
			if(str != null && str.equals(get_client_ip(context))) {
				return;
			}
		}
		
		create_session(request, response, context);
	}
	
	/**
	 * Returns the trimmed last User-Agent header, or null when it is absent or blank.
	 */
	protected String get_user_agent(HttpRequest request) {
		String res = null;
		if(request != null) {
			Header header = request.getLastHeader("User-Agent");
			if(header != null) {
				String str = header.getValue();
				if(str != null) {
					str = str.trim();
					if(str != null && str.length() > 0) {
						res = str;
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * URLEncoder applies form encoding, so "my file.txt" becomes "my+file.txt"; null or blank
	 * input is returned unchanged, without trimming.
	 */
	protected String encode_file_name(String file_name) {
		String res = file_name;
		if(file_name != null) {
			try {
				String str = file_name.trim();
				if(str != null && str.length() > 0) {
				    res = URLEncoder.encode(str, "UTF-8");
				}
			} catch(UnsupportedEncodingException exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			}
		}
		
		return res;
	}
	
	/**
	 * Fixed suffixes are matched case-sensitively on the trimmed name, so "A.CSS" falls through to
	 * MimeTypeMap, which gets the extension from the file's URI string.
	 */
	protected String get_content_type(File file) {
		String res = null;
		if(file != null) {
			try {
				String str = file.getName();
				if(str != null) {
					str = str.trim();
					if(str != null && str.endsWith(".css")) {
					    return "text/css";
					}
				}
				
				if(str != null && str.endsWith(".xml")) {
				    res = "text/xml";
				} else if(str != null && str.endsWith(".xsl")) {
				    res = "text/xml";
				} else if(str != null && str.endsWith(".avi")) {
				    res = "video/avi";
				} else if(str != null && str.endsWith(".mp4")) {
					res = "video/mp4";
				} else if(str != null && str.endsWith(".divx")) {
					res = "video/vnd.divx";
				} else if(str != null && str.endsWith(".zip")) {
					res = "application/zip";
				} else if(_resolv != null && _typeMap != null) {
					Uri uri = Uri.fromFile(file);
					if(uri != null) {
						res = _typeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
					}
				}
			} catch(NullPointerException exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			}
		}
		
		return res;
	}
	
	/**
	 * When the lower-cased User-Agent contains "msie" or "chrome", the encoded name is placed in a
	 * quoted filename parameter; all other cases, including blank names and a missing User-Agent,
	 * take the filename* form.
	 */
	protected void set_content_disposition(String file_name, HttpRequest request, HttpResponse response) {
		if(file_name != null) {
			file_name = file_name.trim();
			if(file_name != null && file_name.length() > 0) {
				String tmp = get_user_agent(request);
				if(tmp != null) {
					tmp = tmp.toLowerCase(Locale.US);
					if(tmp != null && tmp.contains("msie")) {
						response.addHeader("Content-Disposition", "attachment; filename=\"" + encode_file_name(file_name) + "\"");
						return;
					}
					
					if(tmp != null && (tmp.contains("chrome"))) {
						response.addHeader("Content-Disposition", "attachment; filename=\"" + encode_file_name(file_name) + "\"");
						return;
					}
				}
			}
		}
		
        // For "a b.txt" this gives filename*=UTF-8''a+b.txt, because encode_file_name uses form
        // encoding.
        response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encode_file_name(file_name));		
	}

	protected URI create_uri(String str) {
		URI res = null;
		if(str != null) {
			try {
				String s = str.trim();
				if(s != null && s.length() > 0) {
					String s1 = s.replace("%25", "%"); 
					if(s1 != null) {
						res = new URI(StringEscapeUtils.unescapeJava(s1.replace("%u", "\\u")));
					}
				}
			} catch(URISyntaxException | IllegalArgumentException exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			}
		}
		
		return res;
	}
	
	/**
	 * Decodes the URI's query into name-value pairs as UTF-8; any Throwable is logged and gives
	 * null.
	 */
	protected List<NameValuePair> parse_uri(URI uri) {
		List<NameValuePair> res = null;
		if(uri != null) {
			try {
				res = URLEncodedUtils.parse(uri, "UTF-8");
			} catch(Throwable exc) {
				if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
			}
		}
		return res;
	}

	/**
	 * Returns the value of the first pair whose name matches exactly, with case and whitespace
	 * significant, or null when none matches.
	 */
	protected String get_value(List<NameValuePair> list, String name) {
		String res = null;
		if(list != null && name != null) {
		    try {
		        if(!list.isEmpty()) {
					Iterator<NameValuePair> iter = list.iterator();
					if(iter != null) {
						NameValuePair tmp;
						while(iter.hasNext()) {
							tmp = iter.next();
							if(tmp != null) {
								String str = tmp.getName();
								if(str != null && name.equals(str)) {
								    res = tmp.getValue();
								    return res;
								}
							}
						}
					}
				}
		    } catch(NoSuchElementException exc) {
			    if(_log != null) _log.error(LOG_TAG, BaseHandler.class.getName(), exc);
		    }
		}
		return res;
	}
}
