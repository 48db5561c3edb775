/*
 * Passes SMS messages on to another sender after turning their Base64 bodies back into plain text
 * with a Cipher. send first checks the phone number against an optional ISmsMatch filter.
 * send_native then decrypts the body through decrypt_message and hands the sender a wrapper that
 * keeps the original phone and event callbacks but carries the new body. A fresh Cipher is taken
 * from the current builder for every message. Close listeners registered before the first close
 * are each called once by that close, and later registration is refused.
 */
package ru.brivalia.sms.encrypt;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.sms.ISmsMatch;
import ru.brivalia.sms.ISmsMessage;
import ru.brivalia.sms.ISmsRelay;
import ru.brivalia.sms.ISmsSender;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IBuilder;

public class SmsDecryptRelay implements ISmsRelay {

	private static final String LOG_TAG = "SMS_DECRYPT_RELAY";

	private ISmsSender _smsSender;
	private IBuilder<Cipher> _cipherBuilder;
	/**
	 * Close flag: 0 while open, 1 once close has run; register_close and unregister_close only
	 * change the list while it is 0.
	 */
	private AtomicInteger _close;
	/**
	 * Listeners told about close; each non-null one is removed from the list just before it is
	 * called.
	 */
	private List<ActionListener<ISmsRelay>> _actList;
	/**
	 * Optional phone filter; null lets every message through.
	 */
	private ISmsMatch _smsMatch;
	private ILog _log;

	public SmsDecryptRelay(ISmsSender smsSender, IBuilder<Cipher> cipherBuilder) {
		if (cipherBuilder == null) {
			throw new NullPointerException("cipherBuilder must be not null");
		}
		if (smsSender == null) {
			throw new NullPointerException("smsSender must be not null");
		}
		_smsSender = smsSender;
		_cipherBuilder = cipherBuilder;
		_close = new AtomicInteger(0);
		_actList = new LinkedList<ActionListener<ISmsRelay>>();
		_smsMatch = null;
		_log = LogInstance.get_log(SmsDecryptRelay.class);
	}

	public synchronized void set_sms_match(ISmsMatch smsMatch) {
		_smsMatch = smsMatch;
	}

	public synchronized ISmsMatch get_sms_match() {
		return _smsMatch;
	}

	/**
	 * A null builder is refused, the old one is kept and false is returned; a change affects only
	 * messages decrypted afterwards, since a new Cipher is built per message.
	 */
	public synchronized boolean set_cipher_builder(IBuilder<Cipher> builder) {
		boolean res = false;
		if (builder != null) {
			_cipherBuilder = builder;
			res = true;
		}
		return res;
	}

	/**
	 * Read under the lock so that send, which is not synchronized, sees the latest builder.
	 */
	private synchronized IBuilder<Cipher> get_cipher_builder() {
		return _cipherBuilder;
	}

	@Override
	public synchronized boolean register_close(ActionListener<ISmsRelay> action) {
		boolean res = false;
		if (action != null) {
			try {
				// Once closed the list is frozen, so a late registration returns false and that
				// listener is never called.
				if (_actList != null && _close.get() == 0) {
					res = _actList.add(action);
				}
			} catch (UnsupportedOperationException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			} catch (ClassCastException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			} catch (IllegalArgumentException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			}
		}
		return res;
	}

	@Override
	public synchronized boolean unregister_close(ActionListener<ISmsRelay> action) {
		boolean res = false;
		if (action != null) {
			try {
				if (_actList != null && _close.get() == 0) {
					res = _actList.remove(action);
				}
			} catch (UnsupportedOperationException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			}
		}
		return res;
	}

	@Override
	public synchronized void close() throws IOException {
		// compareAndSet lets only the first call fire the listeners; later calls do nothing.
		if (_close.compareAndSet(0, 1)) {
			if (_actList != null) {
				if (!_actList.isEmpty()) {
					Iterator<ActionListener<ISmsRelay>> iter = _actList.iterator();
					if (iter != null) {
						ActionListener<ISmsRelay> lst = null;
						while (iter.hasNext()) {
							lst = iter.next();
							if (lst != null) {
								// Removing before calling keeps a listener from running twice,
								// while null entries stay in the list. Listeners run with this
								// object's lock held, so one that calls register_close gets false.
								iter.remove();
								lst.action(this);
							}
						}
					}
				}
			}
		}
	}

	// Decodes Base64 text and decrypts it; on failure the original text is returned.
	private String decrypt_message(String message) {
		String res = message;
		if (message != null) {
			try {
				IBuilder<Cipher> builder = get_cipher_builder();
				if (builder != null) {
					// Every 4 Base64 characters carry 3 bytes, e.g. a 44-character body gives 32
					// bytes for the cipher.
					byte[] arr = Base64.decode(message, Base64.DEFAULT);
					if (arr != null) {
						// A new Cipher per message, so no cipher state is carried from one message
						// to the next.
						Cipher cipher = builder.newInstance();
						if (cipher != null) {
							arr = cipher.doFinal(arr);
							if (arr != null) {
								// Reached only when every step succeeded; a null from any step or
								// a caught exception leaves res as the received text.
								res = new String(arr, "UTF-8");
							}
						}
					}
				}
			} catch (IllegalBlockSizeException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			} catch (BadPaddingException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			} catch (UnsupportedEncodingException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			} catch (IllegalArgumentException exc) {
				// The text is not Base64.
				if (_log != null) {
					_log.error(LOG_TAG, SmsDecryptRelay.class.getName(), exc);
				}
			}
		}
		return res;
	}

	private boolean send_native(ISmsMessage message) {
		boolean res = false;
		if (message != null) {
			if (_smsSender != null) {
				// The body is the decrypted text or, if decryption failed, the received text, so
				// the message is forwarded in both cases.
				res = _smsSender.send(new SmsMessageWrapper(
						message,
						decrypt_message(message.get_message())));
			}
		}
		return res;
	}

	@Override
	public boolean send(ISmsMessage message) {
		boolean res = false;
		boolean status = true;
		if (_log != null && _log.is_info_mode()) {
			_log.info(LOG_TAG, "sms encrypt relay send");
		}
		ISmsMatch smsMatch = get_sms_match();
		// status stays true when there is no filter, no message or no phone; only a filter that
		// rejects the phone stops the send, and false is returned.
		if (smsMatch != null && message != null) {
			String phone = message.get_phone();
			if (phone != null) {
				status = smsMatch.match(phone);
			}
		}
		if (status) {
			if (_smsSender != null) {
				res = send_native(message);
			}
		}
		return res;
	}

	/**
	 * Gives the sender a new body while passing the event callbacks through to the wrapped
	 * message; the phone is copied once, when the wrapper is built.
	 */
	private static class SmsMessageWrapper implements ISmsMessage {

		private ISmsMessage _message;
		private String _body;
		private String _phone;

		public SmsMessageWrapper(ISmsMessage message, String body) {
			_message = message;
			_body = body;
			if (message != null) {
				_phone = message.get_phone();
			}
		}

		@Override
		public Runnable get_send_success_event() {
			Runnable res = null;
			if (_message != null) {
				res = _message.get_send_success_event();
			}
			return res;
		}

		@Override
		public Runnable get_send_failed_event() {
			Runnable res = null;
			if (_message != null) {
				res = _message.get_send_failed_event();
			}
			return res;
		}

		@Override
		public Runnable get_delivered_success_event() {
			Runnable res = null;
			if (_message != null) {
				res = _message.get_delivered_success_event();
			}
			return res;
		}

		@Override
		public Runnable get_delivered_failed_event() {
			Runnable res = null;
			if (_message != null) {
				res = _message.get_delivered_failed_event();
			}
			return res;
		}

		@Override
		public String get_phone() {
			String res = null;
			if (_phone != null) {
				res = _phone;
			}
			return res;
		}

		@Override
		public String get_message() {
			return _body;
		}
	}
}
