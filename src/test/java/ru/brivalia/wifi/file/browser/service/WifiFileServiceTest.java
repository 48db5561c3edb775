package ru.brivalia.wifi.file.browser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.brivalia.wifi.file.browser.WifiFileHost;

@RunWith(RobolectricTestRunner.class)
public class WifiFileServiceTest {
    private WifiFileHost host;
    private Application app;
    /**
     * Filled on the main looper by the "reply" receiver; ask() clears it before each action so
     * that it can check for exactly one answer.
     */
    private final List<Intent> replies = new ArrayList<Intent>();
    /**
     * Never cleared, so event(n) reads status events in the order they arrived across the whole
     * test.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private PendingIntent pending;

    @Before
    public void setUp() throws Exception {
        host = new WifiFileHost("127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The copy carries the result code as an extra, so the code and QUERY_DATA stay
                // together in one list entry.
                replies.add(new Intent(intent).putExtra("code", getResultCode()));
            }
        }, new IntentFilter("reply"));
        // This one PendingIntent is reused by every ask() call, so every reply lands in the same
        // list.
        pending = PendingIntent.getBroadcast(app, 0, new Intent("reply"), 0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(new Intent(intent).putExtra("code", getResultCode()));
            }
        }, new IntentFilter("event"));
    }

    @After
    public void tearDown() throws Exception {
        WifiFileHost.new_process();
    }

    /** Sends one action and returns the reply's result code and QUERY_DATA. */
    private String ask(WifiFileExtra.Action action, Object data) {
        Intent intent = new Intent(action.toString()).putExtra(WifiFileExtra.QUERY_PENDING, pending);
        if (data instanceof Integer) {
            intent.putExtra(WifiFileExtra.QUERY_DATA, (Integer) data);
        } else if (data != null) {
            intent.putExtra(WifiFileExtra.QUERY_DATA, (String) data);
        }
        replies.clear();
        host.deliver(intent);
        // Broadcasts are queued on the main looper, so it must be idled before the reply list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        Intent reply = replies.get(0);
        // A missing code reads as -1 and a missing string as "null", so "1 null" means result code
        // 1 with no data.
        return reply.getIntExtra("code", -1) + " " + reply.getStringExtra(WifiFileExtra.QUERY_DATA);
    }

    /** Result code of the index-th server event, which the server thread sends when it is up. */
    private int event(int index) throws Exception {
        // The server thread sends events asynchronously, so this polls for up to about 5 seconds
        // (50 × 100 ms); if the event never comes, get() throws IndexOutOfBoundsException.
        for (int i = 0; i < 50 && events.size() <= index; ++i) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.get(index).getIntExtra("code", -1);
    }

    @Test
    public void answersEveryAction() throws Exception {
        // Port 1024 and a missing port are both rejected with code 1 and no data; 9000 is accepted
        // and then read back.
        assertEquals("1 null", ask(WifiFileExtra.Action.SET_HTTP_PORT, 1024));
        assertEquals("1 null", ask(WifiFileExtra.Action.SET_HTTP_PORT, null));
        assertEquals("0 set wifi web port success", ask(WifiFileExtra.Action.SET_HTTP_PORT, 9000));
        assertEquals("0 9000", ask(WifiFileExtra.Action.GET_HTTP_PORT, null));
        // The surrounding spaces are dropped, so the password reads back as "pw".
        assertEquals("0 set web password success", ask(WifiFileExtra.Action.SET_WEB_PASSWORD, " pw "));
        assertEquals("0 pw", ask(WifiFileExtra.Action.GET_WEB_PASSWORD, null));
        assertEquals("0 false", ask(WifiFileExtra.Action.GET_SERVICE_STATUS, null));
        // There is no HTTP URL until the server has been started.
        assertEquals("1 null", ask(WifiFileExtra.Action.GET_SERVICE_HTTP, null));

        // The request code 1 and the "event" action keep this PendingIntent apart from the reply
        // one; status events come through it from now on.
        host.deliver(new Intent(WifiFileExtra.Action.REGISTER_HTTP_STATUS.toString()).putExtra(
                WifiFileExtra.QUERY_PENDING, PendingIntent.getBroadcast(app, 1, new Intent("event"), 0)));
        assertEquals("0 http server started", ask(WifiFileExtra.Action.START_HTTP_SERVER, null));
        assertEquals(WifiFileExtra.SUCCESS, event(0));
        assertEquals("0 true", ask(WifiFileExtra.Action.GET_SERVICE_STATUS, null));
        assertEquals("0 http://127.0.0.1:9000", ask(WifiFileExtra.Action.GET_SERVICE_HTTP, null));
        // Only HTTP was started, so asking for the HTTPS URL fails with code 1.
        assertEquals("1 null", ask(WifiFileExtra.Action.GET_SERVICE_HTTPS, null));
        assertEquals("0 http server stoped", ask(WifiFileExtra.Action.STOP_HTTP_SERVER, null));
        assertEquals(WifiFileExtra.FAILED, event(1));
    }

    @Test
    public void startedServerComesBackAfterRestart() throws Exception {
        // These intents carry no QUERY_PENDING, so no reply is expected; only the HTTP server
        // remains started after the sequence.
        host.deliver(new Intent(WifiFileExtra.Action.START_HTTP_SERVER.toString()));
        host.deliver(new Intent(WifiFileExtra.Action.START_HTTPS_SERVER.toString()));
        host.deliver(new Intent(WifiFileExtra.Action.STOP_HTTPS_SERVER.toString()));
        host.service().onDestroy();
        WifiFileHost.new_process();
        // After onDestroy and new_process, the started flag reads false until a new host creates
        // the service again.
        assertFalse(WifiFileInstance.is_start_http_server());

        new WifiFileHost("127.0.0.1").service();
        assertTrue(WifiFileInstance.is_start_http_server());
        assertFalse(WifiFileInstance.is_start_https_server());
    }

    @Test
    public void alarmStartsTheService() throws Exception {
        host.service();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Creating the service leaves a repeating alarm scheduled, so the interval is positive.
        assertTrue(alarm.interval > 0);
        // Firing the alarm and idling the looper runs its PendingIntent, which is expected to
        // start this service class.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiFileService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
