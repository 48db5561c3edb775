/*
 * Tests SmsSender under Robolectric with a register whose sent and delivered intents carry the
 * registration key as their data URI. A receiver maps each broadcast back to the listener under
 * that key and passes it the result code, and the sender turns that result into the message's
 * events. The shadow SmsManager throws for one barred number, so sends that fail at the platform
 * can be tested.
 */
package ru.brivalia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import ru.brivalia.LocalPeers;
import ru.brivalia.register.AbstractRegister;
import ru.brivalia.register.IRListener;
import ru.brivalia.register.IRObject;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    /**
     * The caller's register: each intent carries its registration's key as its data, and a
     * receiver hands the broadcast's result to the listener registered under that key.
     */
    static class SmsRegister extends AbstractRegister implements ISmsRegister {
        /**
         * The application context registers the receivers and is returned by get_context.
         */
        final Context context = RuntimeEnvironment.getApplication();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                // The URI is key:<number>, so its scheme-specific part is the registration key.
                IRListener listener = search(create_search(Long.parseLong(intent.getData().getSchemeSpecificPart())));
                // A broadcast for a key that is no longer registered is dropped.
                if (listener != null) {
                    // getResultCode is the code the PendingIntent was sent with, such as RESULT_OK
                    // or RESULT_ERROR_GENERIC_FAILURE.
                    listener.action(ctx, getResultCode(), intent);
                }
            }
        };

        SmsRegister() {
            for (String action : new String[] {"sms.sent", "sms.delivered"}) {
                IntentFilter filter = new IntentFilter(action);
                // An IntentFilter with no data scheme only matches intents with no data. These
                // intents carry key: URIs, so the filter must name the "key" scheme.
                filter.addDataScheme("key");
                // One receiver object is registered for both actions.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        public void close() {
            // Unregistering the one receiver object removes it for both actions.
            context.unregisterReceiver(receiver);
        }

        public Context get_context() {
            return context;
        }

        public Intent get_sms_intent_sent(IRObject obj) {
            return new Intent("sms.sent", Uri.fromParts("key", String.valueOf(obj.get_key()), null));
        }

        public Intent get_sms_intent_delivered(IRObject obj) {
            return new Intent("sms.delivered", Uri.fromParts("key", String.valueOf(obj.get_key()), null));
        }
    }

    /**
     * Builds a message whose four events add its text plus an outcome to events, so the list shows
     * which callback ran for which message.
     */
    public static ISmsMessage message(final String phone, final String text, final List<String> events) {
        return new ISmsMessage() {
            public String get_phone() {
                return phone;
            }

            public String get_message() {
                return text;
            }

            public Runnable get_send_success_event() {
                return () -> events.add(text + " sent");
            }

            public Runnable get_send_failed_event() {
                return () -> events.add(text + " not sent");
            }

            public Runnable get_delivered_success_event() {
                return () -> events.add(text + " delivered");
            }

            public Runnable get_delivered_failed_event() {
                return () -> events.add(text + " not delivered");
            }
        };
    }

    @Test
    public void sendsBothAndReportsTheSentResult() throws Exception {
        List<String> events = new ArrayList<String>();
        SmsSender sender = new SmsSender(LocalPeers.INLINE, new SmsRegister());

        // The number is padded with spaces. The check below shows the platform received it trimmed
        // to "+15550001".
        assertTrue(sender.send(message(" +15550001 ", "first", events)));
        TextSmsParams first = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sender.send(message("+15550002", "second", events)));
        TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550001 first", first.getDestinationAddress() + " " + first.getText());
        assertEquals("+15550002 second", second.getDestinationAddress() + " " + second.getText());

        // The sent results are fired in a different order from the sends. Each must still reach
        // its own message's listener, through the key in its intent.
        second.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        // A generic failure result makes the first message report "not sent".
        first.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        second.getDeliveryIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        // Broadcasts are delivered on the main looper, so it is run until idle before events are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first message's delivery intent is never fired, so it has no delivery event.
        assertEquals(List.of("second sent", "first not sent", "second delivered"), events);
    }

    /**
     * A device where sending to BARRED throws, as for a number the app may not send to. Set for
     * every test in robolectric.properties, as SmsManager.getDefault() keeps its first shadow.
     */
    @Implements(SmsManager.class)
    public static class ShadowBarringSmsManager extends ShadowSmsManager {
        static final String BARRED = "+15559999";

        @Implementation
        protected void sendTextMessage(String destination, String center, String text, PendingIntent sent, PendingIntent delivered) {
            if (BARRED.equals(destination)) {
                // The SecurityException comes out of sendTextMessage, just as a platform refusal
                // would.
                throw new SecurityException("sending to " + destination + " is not allowed");
            }
            super.sendTextMessage(destination, center, text, sent, delivered);
        }
    }

    @Test
    public void sendsThatThrowDoNotHoldTheirPlaces() throws Exception {
        List<String> events = new ArrayList<String>();
        SmsSender sender = new SmsSender(LocalPeers.INLINE, new SmsRegister());
        // Each send to the barred number must return false.
        for (int i = 0; i < 10; ++i) {
            assertFalse(sender.send(message(ShadowBarringSmsManager.BARRED, "refused", events)));
        }
        // After ten refused sends, one more send must still go out, so a send that throws must not
        // use up anything later sends need.
        assertTrue(sender.send(message("+15550002", "allowed", events)));
        assertEquals("allowed", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
