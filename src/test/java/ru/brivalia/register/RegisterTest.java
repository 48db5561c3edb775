/*
 * Tests AbstractRegister through a minimal subclass. Registered listeners can be found by their
 * object or key. Closing one removes it and stops its timeout. A listener whose timeout throws
 * does not stop others from timing out. The second test runs main in a child JVM to check that a
 * pending registration does not keep a program alive.
 */
package ru.brivalia.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RegisterTest {

    /** The caller's register. */
    static class Register extends AbstractRegister {
        public Context get_context() {
            return null;
        }

        public void close() {
        }

        /**
         * Looks a listener up by key alone, through create_search, instead of by the IRObject.
         */
        IRListener find(long key) {
            return search(create_search(key));
        }
    }

    /** The caller's listener: counts its timeouts. */
    static class Listener implements IRListener {
        /**
         * The count starts at 1, so timeout() opens the latch on its first call.
         */
        final CountDownLatch timeouts = new CountDownLatch(1);

        public void action(Context context, int resultCode, Intent intent) {
        }

        public void timeout() {
            timeouts.countDown();
        }
    }

    @Test
    public void registeredListenersAreFoundAndTimedOutUntilClosed() throws Exception {
        Register register = new Register();
        Listener closed = new Listener();
        Listener waiting = new Listener();
        IRObject first = register.register(closed, 500);
        // This listener times out first, after 100, and throws from timeout(). The register must
        // still go on to time out waiting.
        register.register(new Listener() {
            public void timeout() {
                throw new IllegalStateException("the caller's listener fails");
            }
        }, 100);
        IRObject second = register.register(waiting, 500);
        assertSame(closed, register.search(first));
        assertSame(waiting, register.find(second.get_key()));

        // Closing before the 500 timeout removes the listener, so search returns null and its
        // timeout never runs.
        first.close();
        assertNull(register.search(first));
        assertTrue(waiting.timeouts.await(10, TimeUnit.SECONDS));
        // A count still at 1 shows the closed listener's timeout was never called.
        assertEquals(1, closed.timeouts.getCount());
        assertSame(waiting, register.search(second));
        second.close();
    }

    /** A program that registers a listener and ends its main thread. */
    public static void main(String[] args) {
        // Registers with a 60000 timeout and returns at once, leaving only the register's own
        // threads.
        new Register().register(new Listener(), 60000);
    }

    @Test
    public void aProgramThatRegisteredStillEnds() throws Exception {
        // Starts a new JVM with the same java and class path to run main.
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), RegisterTest.class.getName()).inheritIO().start();
        try {
            // The child must exit within 30 s, well before its 60000 timeout, with status 0.
            // Otherwise the register's pending timeout kept it running.
            assertTrue(java.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, java.exitValue());
        } finally {
            // Kills the child if it is still running after a failed wait.
            java.destroyForcibly();
        }
    }
}
