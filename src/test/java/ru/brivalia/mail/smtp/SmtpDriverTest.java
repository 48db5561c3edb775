/*
 * Tests SmtpDriver two ways. One test sends real mail through a local postfix and checks the
 * mailbox. The session helper runs a scripted SMTP peer on a socket and switches it to TLSv1 on
 * STARTTLS, then checks which commands the driver sends. Each session swaps the default SSLContext
 * and Conscrypt's TLSv1 settings, and puts them back afterwards.
 */
package ru.brivalia.mail.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.conscrypt.Platform;
import org.junit.Test;

import ru.brivalia.LocalPeers;

public class SmtpDriverTest {

    /** Needs Debian's postfix on 127.0.0.1:25 delivering locally (.ci/run sets it up). */
    @Test
    public void mailReachesTheLocalMailbox() throws Exception {
        String user = System.getProperty("user.name");
        // nanoTime makes the subject unique, so this run's message can be told apart from older
        // mail in the same mailbox.
        String subject = "C17 " + System.nanoTime();
        assertTrue(new SmtpDriver("127.0.0.1", 25).send(new SmtpUser("test@localhost"),
                new String[] {user + "@localhost"}, "Subject: " + subject + "\r\n\r\nhello\r\n.\r\nafter the dot " + subject + "\r\n"));

        File box = new File("/var/mail", user);
        // Delivery can lag, so the mailbox is polled every 200 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        // ISO_8859_1 maps each byte to one char, so decoding the mailbox cannot fail on any byte.
        while (!(box.exists() && Files.readString(box.toPath(), StandardCharsets.ISO_8859_1).contains("Subject: " + subject))) {
            assertTrue("no mail in " + box, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertTrue(Files.readString(box.toPath(), StandardCharsets.ISO_8859_1).contains("\n.\nafter the dot " + subject));
    }

    /**
     * One session with a server on host that offers STARTTLS (in TLSv1, as the driver asks, with a
     * certificate for 127.0.0.1) and takes AUTH PLAIN for the login with password accepted. Each
     * line it reads goes to seen.
     */
    private static boolean session(String host, SmtpUser user, String accepted, List<String> seen) throws Exception {
        // Conscrypt's current TLSv1 flags are read so the finally block can build a provider with
        // them again.
        boolean wasDeprecated = Platform.isTlsV1Deprecated();
        boolean wasEnabled = Platform.isTlsV1Supported();
        SSLContext tls = LocalPeers.tls(Conscrypt.newProviderBuilder().isTlsV1Enabled(true).build());
        SSLContext previous = SSLContext.getDefault();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            server.setSoTimeout(10000);
            Thread peer = new Thread(() -> {
                try (Socket plain = server.accept()) {
                    Socket sock = plain;
                    BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    OutputStream out = sock.getOutputStream();
                    out.write("220 fake\r\n".getBytes());
                    String last = "";
                    boolean data = false;
                    // last holds the previous line, so the reply to an AUTH follow-up line can be
                    // chosen. The loop ends on QUIT or when the client closes.
                    for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); last = line) {
                        seen.add(line);
                        // In DATA mode nothing is answered until the lone ".". Otherwise STARTTLS
                        // gets 220, DATA 354, and AUTH an empty 334 challenge. The line after AUTH
                        // is Base64 of "\0" + sender + "\0" + password and gets 235 only for the
                        // accepted password, else 535. Anything else gets 250.
                        String answer = data ? (line.equals(".") ? "250 queued" : null)
                                : line.equals("STARTTLS") ? "220 go" : line.equals("DATA") ? "354 go" : line.startsWith("AUTH") ? "334 "
                                : !last.startsWith("AUTH") ? "250 ok"
                                : new String(Base64.getDecoder().decode(line)).equals("\0" + user.get_mail_from() + "\0" + accepted) ? "235 ok" : "535 refused";
                        // data turns on at DATA and stays on until the "." line.
                        data = line.equals("DATA") || data && !line.equals(".");
                        if (answer != null) {
                            out.write((answer + "\r\n").getBytes());
                            out.flush();
                        }
                        if (line.equals("STARTTLS")) {
                            // Wraps the accepted plain socket as a server-side TLS socket. false
                            // leaves the plain socket open when the TLS socket closes.
                            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                            ssl.setUseClientMode(false);
                            ssl.setEnabledProtocols(new String[] {"TLSv1"});
                            sock = ssl;
                            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                            out = sock.getOutputStream();
                        }
                    }
                } catch (Exception exc) {
                    seen.add(exc.toString());
                }
            });
            peer.start();
            // The driver takes the default SSLContext for STARTTLS, so it must trust this server's
            // certificate.
            SSLContext.setDefault(tls);
            boolean sent = new SmtpDriver(host, server.getLocalPort()).send(user, new String[] {"b@localhost"}, "Subject: s\r\n\r\nbody\r\n");
            // Waiting for the peer thread makes seen complete before the caller checks it.
            peer.join(10000);
            return sent;
        } finally {
            SSLContext.setDefault(previous);
            // Builds a provider with the flags read before the session, as the session's provider
            // was built with TLSv1 enabled.
            Conscrypt.newProviderBuilder().isTlsV1Deprecated(wasDeprecated).isTlsV1Enabled(wasEnabled).build();
        }
    }

    @Test
    public void startTlsSessionsSendOnlyWithTheRightHostAndLogin() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<String>();
        // With no password there is no AUTH. The list fixes each line of the session: HELO, then
        // STARTTLS, then EHLO again over TLS, then the message lines and the closing dot.
        assertTrue(session("127.0.0.1", new SmtpUser("a@localhost"), "", seen));
        assertEquals(List.of("HELO local", "STARTTLS", "EHLO local", "MAIL FROM: <a@localhost>", "RCPT TO: <b@localhost>",
                "DATA", "Subject: s", "", "body", "", "."), seen);

        // "\0a@localhost\0" plus this 46-char password is 59 bytes, or 80 Base64 chars, more than
        // a 76-char MIME line. The server decodes one line, so the credentials must arrive
        // unwrapped.
        String pass = "a password long enough to wrap its Base64 line";
        // seen is not cleared here, and only the send result is checked.
        assertTrue(session("127.0.0.1", new SmtpUser("a@localhost", pass), pass, seen));

        seen.clear();
        // The server answers 535, so the driver must report failure and never send MAIL FROM.
        assertFalse(session("127.0.0.1", new SmtpUser("a@localhost", "pw"), "other", seen));
        assertTrue(seen.toString(), seen.contains("AUTH PLAIN"));
        assertFalse(seen.toString(), seen.stream().anyMatch(line -> line.startsWith("MAIL")));

        seen.clear();
        assertFalse(session("127.0.0.2", new SmtpUser("a@localhost"), "", seen));
        assertEquals(List.of("HELO local", "STARTTLS"), seen.subList(0, 2));
        assertFalse(seen.toString(), seen.contains("EHLO local"));
    }
}
