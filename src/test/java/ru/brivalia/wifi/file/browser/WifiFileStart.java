package ru.brivalia.wifi.file.browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.brivalia.wifi.file.browser.service.ui.WifiFileActivity;

/**
 * Starts the app in Robolectric: opens the control screen, delivers the taps given in -Dtaps
 * (view id names, or id=text to type into a field), prints the screen after each, then keeps the
 * servers up for -Dserve.seconds (until stopped when not given). -Dwifi.ip sets the Wi-Fi address.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiFileStart {
    @Test
    public void run() throws Exception {
        WifiFileHost host = new WifiFileHost(System.getProperty("wifi.ip", "127.0.0.1"));
        WifiFileActivity activity = host.open();
        System.out.println(WifiFileHost.screen(activity));
        String taps = System.getProperty("taps", "").trim();
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            String[] parts = tap.trim().split("=", 2);
            int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
            if (parts.length > 1) {
                host.type(activity, id, parts[1]);
                System.out.println("> type " + parts[0] + " \"" + parts[1] + "\"");
            } else {
                host.tap(activity, id);
                System.out.println("> tap " + parts[0]);
            }
            System.out.println(WifiFileHost.screen(activity));
        }
        long seconds = Long.getLong("serve.seconds", Long.MAX_VALUE / 1000);
        long end = System.currentTimeMillis() + seconds * 1000;
        System.out.println("serving; stop with Ctrl-C");
        while (System.currentTimeMillis() < end) {
            host.settle();
        }
        WifiFileHost.new_process();
    }
}
