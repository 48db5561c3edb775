/*
 * Starts WifiFileService through an explicit intent whenever this receiver gets a broadcast, and
 * logs entry, the attempt, success and exit at info level. A null context or intent skips the
 * start. A SecurityException or any other throwable is logged and swallowed, so onReceive always
 * returns normally.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class OnAlarmReceiver
	extends BroadcastReceiver
{

	private static final String LOG_TAG = "ALARM_SERVICE_BOOT";
	//--- members ------------------------------------------------------------
	private ILog _log;

	public OnAlarmReceiver()
	{
		_log = LogInstance.get_log(OnAlarmReceiver.class);
	}

	private void log_info(String text)
	{
		// Logs only when a log exists, the text is non-null and info mode is on.
		if (_log != null && text != null && _log.is_info_mode())
			_log.info(OnAlarmReceiver.LOG_TAG, text);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		log_info("enter to start WifiFileService");

		do {
			if (context == null || intent == null)
				break;

			try {
				log_info("try to start WifiFileService");
				Intent svc = new Intent(context, WifiFileService.class);
				// startService returns null when no matching service is found, so the success
				// message is logged only for a non-null component.
				if (context.startService(svc) != null)
					log_info("WifiFileService alarm is start");
			} catch (SecurityException exc) {
				if (_log != null)
					_log.error(OnAlarmReceiver.LOG_TAG, OnAlarmReceiver.class.getName(), exc);
			} catch (Throwable exc) {
				if (_log != null)
					_log.error(OnAlarmReceiver.LOG_TAG, OnAlarmReceiver.class.getName(), exc);
			}
		} while(false);

		log_info("leave to start WifiFileService");
	}

}
