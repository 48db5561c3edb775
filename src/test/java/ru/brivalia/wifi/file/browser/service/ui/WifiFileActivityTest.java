package ru.brivalia.wifi.file.browser.service.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.brivalia.wifi.file.browser.WifiFileHost;
import ru.brivalia.wifi.file.browser.service.WifiFileExtra;
import ru.brivalia.wifi.file.browser.service.WifiFileInstance;
import ru.brivalia.wifi.file.wififilebrowser.R;

@RunWith(RobolectricTestRunner.class)
public class WifiFileActivityTest {
    private WifiFileHost host;

    @Before
    public void setUp() throws Exception {
        host = new WifiFileHost("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        WifiFileHost.new_process();
    }

    private static String text(WifiFileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Tries to connect up to 50 times with 100 ms between tries, returning true at the first
     * refused connection and false if the port still accepts after about 5 seconds, since the
     * servers may shut down asynchronously.
     */
    private static boolean closed(int port) throws Exception {
        for (int i = 0; i < 50; ++i) {
            try (Socket sock = new Socket("127.0.0.1", port)) {
                Thread.sleep(100);
            } catch (ConnectException exc) {
                return true;
            }
        }
        return false;
    }

    /** Opens the screen, ticks HTTP and HTTPS and presses Start. */
    private WifiFileActivity startBoth() {
        WifiFileActivity activity = host.open();
        // Both boxes are ticked before Start is pressed, so Start brings up both servers.
        host.tap(activity, R.id.wifi_file_service_select_http_id);
        host.tap(activity, R.id.wifi_file_service_select_https_id);
        host.tap(activity, R.id.wifi_web_server_start_id);
        return activity;
    }

    @Test
    public void opensWithTitleAndShowsARunningServer() throws Exception {
        // The server is started by intent before the screen opens, so the activity must show the
        // running state when it is created.
        host.deliver(new Intent(WifiFileExtra.Action.START_HTTP_SERVER.toString()));
        WifiFileActivity activity = host.open();
        assertEquals("Wi-Fi File Browser", text(activity, R.id.wifi_file_service_title_id));
        assertFalse(activity.findViewById(R.id.wifi_web_server_start_id).isEnabled());
        assertTrue(activity.findViewById(R.id.wifi_web_server_stop_id).isEnabled());
        assertEquals("http://127.0.0.1:8080", text(activity, R.id.wifi_http_server_url_id));
        // HTTPS was never started, so its URL field is blank.
        assertEquals("", text(activity, R.id.wifi_https_server_url_id));
    }

    @Test
    public void startsAndStopsBothServers() throws Exception {
        WifiFileActivity activity = startBoth();
        assertEquals("http://127.0.0.1:8080", text(activity, R.id.wifi_http_server_url_id));
        assertEquals("https://127.0.0.1:8090", text(activity, R.id.wifi_https_server_url_id));
        assertFalse(activity.findViewById(R.id.wifi_web_server_start_id).isEnabled());
        assertTrue(activity.findViewById(R.id.wifi_web_server_stop_id).isEnabled());
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection()).getResponseCode());
        // The HTTPS check goes through the host's open_https helper rather than a plain URL
        // connection.
        assertEquals(200, WifiFileHost.open_https("https://127.0.0.1:8090/").getResponseCode());

        // Stop clears both URL fields, enables Start again and closes both ports.
        host.tap(activity, R.id.wifi_web_server_stop_id);
        assertEquals("", text(activity, R.id.wifi_http_server_url_id));
        assertEquals("", text(activity, R.id.wifi_https_server_url_id));
        assertTrue(activity.findViewById(R.id.wifi_web_server_start_id).isEnabled());
        assertTrue(closed(8080));
        assertTrue(closed(8090));
    }

    @Test
    public void uncheckingABoxStopsItsServer() throws Exception {
        WifiFileActivity activity = startBoth();
        // Unticking HTTPS while the servers run stops only that server, and ticking it again
        // restarts it without pressing Start.
        host.tap(activity, R.id.wifi_file_service_select_https_id);
        assertFalse(WifiFileInstance.is_start_https_server());
        assertTrue(WifiFileInstance.is_start_http_server());
        assertEquals("", text(activity, R.id.wifi_https_server_url_id));
        host.tap(activity, R.id.wifi_file_service_select_https_id);
        assertTrue(WifiFileInstance.is_start_https_server());
    }

    @Test
    public void savedPasswordIsTrimmedAndShownOnReopening() throws Exception {
        WifiFileActivity activity = host.open();
        host.type(activity, R.id.wifi_web_server_passw_id, "  secret ");
        host.tap(activity, R.id.wifi_web_server_save_password_id);
        // A fresh open() shows the stored value, trimmed from "  secret " to "secret".
        assertEquals("secret", text(host.open(), R.id.wifi_web_server_passw_id));
    }
}
