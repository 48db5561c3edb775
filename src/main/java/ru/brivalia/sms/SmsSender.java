/*
 * Sends text messages through Android's SmsManager, keeping at most MAX_WAIT_SEND of them waiting
 * for a sent report and queueing the rest. The public send checks and trims the phone number,
 * wraps the message, and passes it to send_sms. send_sms either queues the message or registers a
 * sent listener and a delivered listener with the register, then calls SmsManager with broadcast
 * PendingIntents built from the register's intents. _countMessage goes up before each system send
 * and goes down when the sent listener fires or times out, and each decrease below the cap lets
 * check_queue send a queued message. Result callbacks run through the task manager, or on the
 * current thread if it refuses them.
 */
package ru.brivalia.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.register.IRListener;
import ru.brivalia.register.IRObject;
import ru.brivalia.task.ITaskManager;

public class SmsSender implements ISmsSender {
	private static final String LOG_TAG = "SMS_SENDER";
	/**
	 * Passed to the register as the wait limit for the sent report; the delivered wait below is
	 * twice this, 20000 against 10000.
	 */
	private static final long DEFAULT_SENT_TIMEOUT = 10000;
	private static final long DEFAULT_DELIVERED_TIMEOUT = 20000;
	/**
	 * Cap on messages handed to SmsManager whose sent report is still pending; once 10 are
	 * pending, new messages are queued instead. Math.max(1, ...) at each use keeps the cap at no
	 * less than 1.
	 */
	private static final int MAX_WAIT_SEND = 10;
	private ILog _log;
	private ITaskManager _manager;
	private ISmsRegister _register;
	/**
	 * Number of messages handed to SmsManager whose sent listener has neither fired nor timed out.
	 */
	private AtomicInteger _countMessage;
	private static class LocalMessage {
		private ISmsMessage _message;
		public LocalMessage(ISmsMessage message) {
			if (message == null)
				throw new NullPointerException("message must be not null");
			_message = message;
		}
		
		public ISmsMessage get_message() {
			return _message;
		}
	}
	/**
	 * A LinkedList is not thread safe, so it is only added to in send_sms and polled in
	 * check_queue, and both are synchronized on this sender.
	 */
	private Queue<LocalMessage> _messageQueue;
	/**
	 * Set to 1 while check_queue drains, so a nested call on the same thread is skipped. For
	 * example, a send that throws reaches decrement_message and then check_queue again through the
	 * reentrant lock.
	 */
	private AtomicInteger _queueExec;
		

	
	public SmsSender(ITaskManager manager, ISmsRegister register) {
		if (manager == null)
			throw new NullPointerException("manager must be not null");

		if (register == null)
			throw new NullPointerException("register must be not null");
		
		_manager = manager;
		_register = register;
		_messageQueue = new LinkedList<LocalMessage>();
		_countMessage = new AtomicInteger(0);
		_queueExec = new AtomicInteger(0);
		_log = LogInstance.get_log(SmsSender.class);
	}
	
	/**
	 * A null element is ignored, and an IOException from close is logged, not rethrown.
	 */
	private void close(Closeable elem) {
		if (elem != null) { 
			try {
				elem.close();
			} catch (IOException exc) {
				if (_log != null)
					_log.error(LOG_TAG, SmsSender.class.getName(), exc);
			}
		}
	};
	
	private void increment_message() {
		if (_countMessage != null) {
			_countMessage.incrementAndGet();
		}
	}
	
	/**
	 * Example: with 10 pending, one report lowers the count to 9, which is below the cap of 10, so
	 * a queued message gets a chance to go out.
	 */
	private void decrement_message() {
		if (_countMessage != null) {
			if (_countMessage.decrementAndGet() < Math.max(1, MAX_WAIT_SEND))
				check_queue();
		}
	}
	
	/**
	 * Returns true only when the runnable ran inline, either because the manager refused it or
	 * because there is no manager. It returns false when the runnable was queued on the manager or
	 * is null.
	 */
	private boolean send_result(Runnable elem) {
		boolean res = false;
		if (elem != null && _manager != null) {
			if (!_manager.add(elem)) {
				elem.run();
				res = true;
			}
		} else if (elem != null) {
			elem.run();
			res = true;
		}
		return res;
	}
	
	
	/**
	 * Sends at most one queued message per call: the loop stops at the first send_sms that returns
	 * true. Failed entries get their send-failed event and the loop moves on. If the count is back
	 * at the cap, send_sms puts the entry back at the tail and returns true, which also ends the
	 * loop.
	 */
	private synchronized void check_queue() {
		if (_queueExec.compareAndSet(0, 1)) {
			try {
				if (_messageQueue != null && !_messageQueue.isEmpty()) {
					while (!_messageQueue.isEmpty()) {
						LocalMessage lm = _messageQueue.poll();
						if (lm != null) {
							ISmsMessage sm = lm.get_message();
							if (sm != null) {
								if (send_sms(sm)) {
									break;
								} else {
									send_result(sm.get_send_failed_event());
								}
							}
						}
					}
				}
			} finally {
				// Cleared in finally so that an exception while draining cannot block every later
				// drain.
				_queueExec.set(0);
			}
		}
	}


	
	private synchronized boolean send(
		ISmsMessage message,
		PendingIntent sendPend, 
		 PendingIntent deliPend) {
		
		boolean res = false;
		if (message != null && sendPend != null && deliPend != null) {
			try {
				SmsManager sms = SmsManager.getDefault();
				if (sms != null) {
					// The count goes up before the send. The matching decrement comes from the
					// send listener once a result or timeout arrives. If sendTextMessage throws, for
					// example without the send permission, it is undone below.
					increment_message();
					// A null service centre address lets the system use its default.
					sms.sendTextMessage(
						message.get_phone(), 
						null,
						 message.get_message(), 
						 sendPend, 
						 deliPend);
					res = true;
				}
			} catch (RuntimeException exc) {
				if (_log != null)
					_log.error(LOG_TAG, SmsSender.class.getName(), exc);
				decrement_message();
			}
		}
		return res;
	}
	
	/**
	 * Both broadcasts use the register's context. This returns false when either object or either
	 * intent is missing, and in that case nothing is sent and the count is unchanged.
	 */
	private synchronized boolean send(
		ISmsMessage message,
		IRObject sendObj,
		IRObject deliObj
	) {
		
		boolean res = false;
		
		if (sendObj != null && deliObj != null && _register != null) {
			Intent sendIntent = _register.get_sms_intent_sent(sendObj);
			Intent deliIntent = _register.get_sms_intent_delivered(deliObj); 
			if (sendIntent != null && deliIntent != null) {
				
				PendingIntent sendPend = PendingIntent.getBroadcast(_register.get_context(), 0, sendIntent, 0);
				PendingIntent deliPend = PendingIntent.getBroadcast(_register.get_context(), 0, deliIntent, 0);
				
				res = send(message, sendPend, deliPend);
			}
		}
		
		return res;
	}
	
	private synchronized boolean send_sms(
			ISmsMessage message,
			IRObject sendObj,
			IRObject deliObj
	) {
		boolean res = false;
		
		if (sendObj != null && deliObj != null && _register != null && message != null) {
			res = send(message, sendObj, deliObj);
		}
		
		return res;
	}
	
	
	/**
	 * Example: with 10 pending, the message is only added to the queue, and the method returns
	 * true because LinkedList.add returns true. Otherwise a fresh listener pair is registered and
	 * the message is sent. On any failure the pair is closed, which unregisters both objects.
	 */
	private synchronized boolean send_sms(ISmsMessage message) {
		boolean res = false;
		SmsSNDListener sndList = null;
		if (message != null && _register != null && _manager != null && _messageQueue != null) {
			try {
				if (_countMessage.get() >= Math.max(1, MAX_WAIT_SEND)) {
					res = _messageQueue.add(new LocalMessage(message));
				} else {
					sndList = new SmsSNDListener();
					if (sndList.register(_register, message)) {
						res = send_sms(message, sndList.get_send_object(), sndList.get_deliver_object());
					}
				}
			} finally {
				if (!res)
					close(sndList);
			}
		}
		// A second close does nothing more: close_send and close_deli act once per listener, and
		// close ignores a null sndList left by the queue path.
		if (!res)
			close(sndList);
		return res;
	}

	
	/**
	 * Requires a non-null phone and text, and a trimmed phone that is non-empty and well formed
	 * for PhoneNumberUtils; an empty text passes. For example, " 12345 " is sent to "12345". True
	 * means the message was handed to SmsManager or queued, not that it was delivered.
	 */
	@Override
	public boolean send(ISmsMessage message) {
		boolean res = false;
		if (message != null && _register != null && _manager != null) {
			String phone = message.get_phone();
			if (phone != null) {
				String mess = message.get_message();
				if (mess != null && phone.length() > 0) {
					phone = phone.trim();
					if (phone != null && phone.length() > 0 && PhoneNumberUtils.isWellFormedSmsAddress(phone)) {
						res = send_sms(new SmsMessage(message, phone, mess));
					}
				}
			}
		}
		return res;
	}
	

	
	/**
	 * Carries the trimmed phone and the checked text, and forwards every event getter to the
	 * caller's message.
	 */
	private static class SmsMessage implements ISmsMessage {
		private String _mess;
		private ISmsMessage _message;
		private String _phone;
		
		@Override
		public Runnable get_send_success_event() {
			Runnable res = null;
			if (_message != null)
				res = _message.get_send_success_event();
			return res;
		}

		@Override
		public Runnable get_send_failed_event() {
			Runnable res = null;
			if (_message != null)
				res = _message.get_send_failed_event();
			return res;
		}

		@Override
		public Runnable get_delivered_success_event() {
			Runnable res = null;
			if (_message != null)
				res = _message.get_delivered_success_event();
			return res;
		}

		@Override
		public Runnable get_delivered_failed_event() {
			Runnable res = null;
			if (_message != null)
				res = _message.get_delivered_failed_event();
			return res;
		}

		public SmsMessage(ISmsMessage message, String phone, String mess) {
			_mess = mess;
			_message = message;
			_phone = phone;
		}

		@Override
		public String get_phone() {
			return _phone;
		}

		@Override
		public String get_message() {
			return _mess;
		}
	}
	
	/**
	 * Holds the sent and delivered registrations for one message; each is closed at most once,
	 * whichever path reaches it first.
	 */
	private class SmsSNDListener implements Closeable {
		private IRObject _sendObj;
		private IRObject _deliObj;
		private AtomicInteger _sendObjCtl;
		private AtomicInteger _deliObjCtl;
		
		private void decrement_message() {
			SmsSender.this.decrement_message();
		}

		public SmsSNDListener() {
			_sendObj = null;
			_deliObj = null;
			_sendObjCtl = new AtomicInteger(0);
			_deliObjCtl = new AtomicInteger(0);
		}
		
		public IRObject get_send_object() {
			return _sendObj;
		} 
		
		public IRObject get_deliver_object() {
			return _deliObj;
		} 
		
		/**
		 * Registers the sent listener first, then the delivered one. If the second registration
		 * fails, the first is closed, so true means both objects are held and false means neither
		 * is.
		 */
		public boolean register(ISmsRegister register, ISmsMessage message) {
			boolean res = false;
			if (register != null) {
				try {
					_sendObj = register.register(new SmsSendListener(message), DEFAULT_SENT_TIMEOUT);
					if (_sendObj != null) {
						_deliObj = register.register(new SmsDeliveredListener(message), DEFAULT_DELIVERED_TIMEOUT);
						if (_deliObj != null)
							res = true;
						else {
							SmsSender.this.close(_sendObj);
							_sendObj = null;
						}
					}
				} finally {
					if (!res) {
						SmsSender.this.close(_sendObj);
						_sendObj = null;
						SmsSender.this.close(_deliObj);
						_deliObj = null;
					}
				}
			}
			if (!res) {
				SmsSender.this.close(_sendObj);
				_sendObj = null;
				SmsSender.this.close(_deliObj);
				_deliObj = null;
			}
			return res;
		}
		
		private void close_send() {
			if (_sendObjCtl.compareAndSet(0, 1)) {
				SmsSender.this.close(_sendObj);
				_sendObj = null;
			}
		}
		
		private void close_deli() {
			if (_deliObjCtl.compareAndSet(0, 1)) {
				SmsSender.this.close(_deliObj);
				_deliObj = null;
			}
		}
		
		@Override
		public void close() throws IOException {
			close_send();
			close_deli();
		}
		
		/**
		 * On success the delivered registration stays open to wait for the delivery report. On
		 * failure no report is expected, so it is closed as well. The sent registration is always
		 * closed.
		 */
		private void action_send(ISmsMessage message, Context context, int resultCode, Intent intent) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					if (message != null)
						send_result(message.get_send_success_event());
				} else if (message != null) {
					send_result(message.get_send_failed_event());
				}		
			} finally {
				try {
					if (resultCode !=  Activity.RESULT_OK) {
						close_deli();
					}
				} finally {
					close_send();
				}
			}
			
		}
		
		/**
		 * A missing sent report counts as a send failure, and both registrations are released.
		 */
		private void action_send_timeout(ISmsMessage message) {
			try {
				if (message != null) {
					send_result(message.get_send_failed_event());
				}
			} finally {
				close_send();
				close_deli();
			}
		}
		
		/**
		 * close_send here does nothing if action_send has already closed the sent registration.
		 */
		private void action_deliver(ISmsMessage message, Context context, int resultCode, Intent intent) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					if (message != null)
						send_result(message.get_delivered_success_event());
				} else if (message != null) {
					send_result(message.get_delivered_failed_event());
				}		
			} finally {
				close_send();
				close_deli();
			}
		}
		
		private void action_deliver_timeout(ISmsMessage message) {
			try {
				if (message != null) {
					send_result(message.get_delivered_failed_event());
				}
			} finally {
				close_send();
				close_deli();
			}
		}
		
		/**
		 * _cntl lets only the first of action or timeout run. The decrement sits in finally so
		 * that a throwing callback still frees its place under the cap.
		 */
		private class SmsSendListener implements IRListener {
			private ISmsMessage _message;
			private AtomicInteger _cntl;
			public SmsSendListener(ISmsMessage message) {
				_message = message;
				_cntl = new AtomicInteger(0);
			}
			
			@Override
			public void action(Context context, int resultCode, Intent intent) {
				if (_cntl.compareAndSet(0, 1)) {
					try {
						action_send(_message, context, resultCode, intent);
					} finally {
						decrement_message();
					}
				}
			}

			@Override
			public void timeout() {
				if (_cntl.compareAndSet(0, 1)) {
					try {
						action_send_timeout(_message);
					} finally {
						decrement_message();
					}
				}
			}
		}
		
		/**
		 * This listener leaves the count alone, because the message's place under the cap was
		 * already freed by its sent report.
		 */
		private class SmsDeliveredListener implements IRListener {
			private ISmsMessage _message;
			private AtomicInteger _cntl;
			
			
			public SmsDeliveredListener(ISmsMessage message) {
				_message = message;
				_cntl = new AtomicInteger(0);
			}

			@Override
			public void action(Context context, int resultCode, Intent intent) {
				if (_cntl.compareAndSet(0, 1)) {
					action_deliver(_message, context, resultCode, intent);
				}
			}

			@Override
			public void timeout() {
				if (_cntl.compareAndSet(0, 1)) {
					action_deliver_timeout(_message);
				}
			}
		}
	}
}
