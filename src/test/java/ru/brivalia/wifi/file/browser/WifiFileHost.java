/*
 * Drives the Wi-Fi file app under Robolectric as if on a device. The constructor puts the given
 * address on the shadow WifiManager and registers StatFs figures for each mount root. new_process
 * resets static state by reflection, and Process runs it before SMBApplication.onCreate so each
 * test's application starts clean. settle idles the main looper and feeds every startService
 * intent to one lazily built service, and open and tap call it after each action. screen prints
 * the app's views, and ShadowPendingResult turns pending results into onActivityResult calls
 * through broadcasts.
 */
package ru.brivalia.wifi.file.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.brivalia.app.AppInstance;
import ru.brivalia.io.FileUtils;
import ru.brivalia.wifi.file.browser.app.SMBApplication;
import ru.brivalia.wifi.file.browser.service.WifiFileInstance;
import ru.brivalia.wifi.file.browser.service.WifiFileService;
import ru.brivalia.wifi.file.browser.service.ui.WifiFileActivity;

/**
 * The host's part that Robolectric leaves out: one process per test, replies to
 * createPendingResult, one service instance that gets every startService intent, the Wi-Fi
 * address and the sizes of the storage roots.
 */
public class WifiFileHost {
    /** Time the system takes to hand an intent to the service. */
    private static final long DELIVERY_MS = 100;

    /**
     * The Robolectric application; its shadow queues the intents passed to startService.
     */
    private Application _app;
    /**
     * Built on first use by service() and reused afterwards, so every intent reaches one instance.
     */
    private WifiFileService _service;
    /**
     * Incremented before each delivery, so start ids begin at 1 and never repeat.
     */
    private int _startId;

    public WifiFileHost(String wifiIp) throws Exception {
        _app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) _app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) org.robolectric.shadow.api.Shadow.extract(info))
                .setInetAddress(InetAddress.getByName(wifiIp));
        shadowOf(wm).setConnectionInfo(info);
        // Registers each root with its real total, free and usable space in blocks, so StatFs
        // calls on a root give figures that match the disk.
        for (File root : new FileUtils().get_mount_file()) {
            ShadowStatFs.registerStats(root, blocks(root.getTotalSpace()),
                    blocks(root.getFreeSpace()), blocks(root.getUsableSpace()));
        }
    }

    private static int blocks(long bytes) {
        // Whole blocks by integer division; a root with more than Integer.MAX_VALUE blocks reports
        // that cap instead of overflowing the int cast.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * Robolectric keeps one JVM for all tests; Android starts each run in a new process. Stops the
     * servers and clears the process-wide state, as a new process would have it.
     */
    public static void new_process() throws Exception {
        // Both servers are stopped before the static fields are reset.
        WifiFileInstance.stop_http_server();
        WifiFileInstance.stop_https_server();
        clear(WifiFileInstance.class, "_httpServer");
        // Each named static becomes null, or false if it is a boolean.
        clear(AppInstance.class, "_appConfig", "_stBuilder", "_jQueueExec", "_jQueue");
        clear(WifiFileService.class, "_alarm");
        // The two event objects stay; the collection in their _list is emptied and _last set to
        // null, so nothing from an earlier test carries over.
        for (String name : new String[] {"_httpEvent", "_httpsEvent"}) {
            Object event = field(WifiFileService.class, name).get(null);
            ((Collection<?>) field(event.getClass().getSuperclass(), "_list").get(event)).clear();
            field(event.getClass().getSuperclass(), "_last").set(event, null);
        }
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        // Lets get and set reach private fields.
        f.setAccessible(true);
        return f;
    }

    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field f = field(cls, name);
            // A primitive boolean field cannot be set to null, so false is written instead.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** The application of every Robolectric test: a new process, then SMBApplication. */
    public static class Process extends SMBApplication {
        @Override
        public void onCreate() {
            try {
                // Runs before super.onCreate so the application registers its state into freshly
                // cleared fields.
                new_process();
            } catch (Exception exc) {
                // onCreate cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(exc);
            }
            super.onCreate();
        }
    }

    /** Opens the control screen as the launcher does and waits for its replies. */
    public WifiFileActivity open() {
        // setup takes the activity through its start-up callbacks; settle then delivers any
        // service intents those callbacks started.
        WifiFileActivity activity = Robolectric.buildActivity(WifiFileActivity.class).setup().get();
        settle();
        return activity;
    }

    public WifiFileService service() {
        if (_service == null) {
            // Only create is called here; intents reach it through deliver.
            _service = Robolectric.buildService(WifiFileService.class).create().get();
        }
        return _service;
    }

    /** Hands one intent to the service as startService would. */
    public void deliver(Intent intent) {
        // Flags are 0, as for a plain start.
        service().onStartCommand(intent, 0, ++_startId);
    }

    /**
     * Runs the main looper and hands every started intent to the service until nothing is left.
     */
    public void settle() {
        long quiet = 0;
        // Ends after three rounds in a row with no intent; each round sleeps DELIVERY_MS, so
        // settle returns at least 300 ms after the last delivery.
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(_app).getNextStartedService();
            if (intent != null) {
                // A delivered intent resets the count, since handling it may start more intents.
                quiet = 0;
                sleep(DELIVERY_MS);
                deliver(intent);
            } else {
                ++quiet;
                sleep(DELIVERY_MS);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exc) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks can start services, so their intents are delivered before tap returns.
        settle();
    }

    public void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** An HTTPS request that takes the app's self-signed certificate. */
    public static HttpsURLConnection open_https(String url) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Accepts any certificate chain, so the connection works with the app's self-signed
        // certificate.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(context.getSocketFactory());
        // Accepts any host name, since the certificate's name need not match 127.0.0.1.
        conn.setHostnameVerifier((host, session) -> true);
        return conn;
    }

    /** Each view with an id: name, text, enabled/checked/visible. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        // Keeps only views whose id has 0x7f as its top byte, the package byte Android gives an
        // app's own resources; views without an id are skipped by the first test.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            out.append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            out.append(view.isEnabled() ? " enabled" : " disabled");
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            }
            out.append(view.getVisibility() == View.VISIBLE ? " visible" : " hidden").append('\n');
        }
        // Recurses in child order, so the lines follow the layout from top to bottom.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                dump(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Android answers a createPendingResult through onActivityResult under its request code, with
     * the data intent filled in from the sent one.
     */
    @Implements(Activity.class)
    public static class ShadowPendingResult extends ShadowActivity {
        @RealObject
        private Activity _activity;
        /**
         * Request codes that already have a receiver; registering only once keeps a broadcast from
         * calling onActivityResult twice.
         */
        private Set<Integer> _registered = new HashSet<Integer>();

        @Implementation
        protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            // The action differs per activity instance and request code, so two activities never
            // get each other's results.
            String action = "wifi.file.host.result." + System.identityHashCode(_activity) + "." + requestCode;
            if (_registered.add(requestCode)) {
                _activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Passes the result code the broadcast was sent with and the filled-in
                        // data intent.
                        shadowOf(_activity).callOnActivityResult(requestCode, getResultCode(), intent);
                    }
                }, new IntentFilter(action));
            }
            return PendingIntent.getBroadcast(_activity, requestCode, new Intent(action), flags);
        }
    }
}
