package ru.brivalia.mail.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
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

import org.junit.Test;

import ru.brivalia.LocalPeers;

public class SmtpDriverTest {

    /** Needs Debian's postfix on 127.0.0.1:25 delivering locally (.ci/run sets it up). */
    @Test
    public void mailReachesTheLocalMailbox() throws Exception {
        String user = System.getProperty("user.name");
        String subject = "C17 " + System.nanoTime();
        assertTrue(new SmtpDriver("127.0.0.1", 25).send(new SmtpUser("test@localhost"),
                new String[] {user + "@localhost"}, "Subject: " + subject + "\r\n\r\nhello\r\n.\r\nafter the dot " + subject + "\r\n"));

        File box = new File("/var/mail", user);
        long end = System.currentTimeMillis() + 30000;
        while (!(box.exists() && Files.readString(box.toPath(), StandardCharsets.ISO_8859_1).contains("Subject: " + subject))) {
            assertTrue("no mail in " + box, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertTrue(Files.readString(box.toPath(), StandardCharsets.ISO_8859_1).contains("\n.\nafter the dot " + subject));
    }

    /**
     * One session with a strict server on host that offers STARTTLS (TLSv1.2, certificate for
     * 127.0.0.1), answers a bare LF line with 500 and takes AUTH PLAIN for the login with password
     * accepted. Each line it reads goes to seen.
     */
    private static boolean session(String host, SmtpUser user, String accepted, List<String> seen) throws Exception {
        SSLContext tls = LocalPeers.tls(null);
        SSLContext previous = SSLContext.getDefault();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            server.setSoTimeout(10000);
            Thread peer = new Thread(() -> {
                try (Socket plain = server.accept()) {
                    Socket sock = plain;
                    OutputStream out = sock.getOutputStream();
                    out.write("220 fake\r\n".getBytes());
                    String last = "";
                    boolean data = false;
                    for (String line; (line = readLine(sock.getInputStream())) != null && !line.equals("QUIT\r"); last = line) {
                        seen.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line + " <bare LF>");
                        String answer = !line.endsWith("\r") ? "500 bare LF" : data ? (line.equals(".\r") ? "250 queued" : null)
                                : line.equals("STARTTLS\r") ? "220 go" : line.equals("DATA\r") ? "354 go" : line.startsWith("AUTH") ? "334 "
                                : !last.startsWith("AUTH") ? "250 ok"
                                : new String(Base64.getDecoder().decode(line.trim())).equals("\0" + user.get_mail_from() + "\0" + accepted) ? "235 ok" : "535 refused";
                        data = line.equals("DATA\r") || data && !line.equals(".\r");
                        if (answer != null) {
                            out.write((answer + "\r\n").getBytes());
                            out.flush();
                        }
                        if (line.equals("STARTTLS\r")) {
                            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                            ssl.setUseClientMode(false);
                            ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
                            sock = ssl;
                            out = sock.getOutputStream();
                        }
                    }
                } catch (Exception exc) {
                    seen.add(exc.toString());
                }
            });
            peer.start();
            SSLContext.setDefault(tls);
            boolean sent = new SmtpDriver(host, server.getLocalPort()).send(user, new String[] {"b@localhost"}, "Subject: s\r\n\r\nbody\r\n");
            peer.join(10000);
            return sent;
        } finally {
            SSLContext.setDefault(previous);
        }
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; line.append((char) c)) {
            if (c == -1) {
                return null;
            }
        }
        return line.toString();
    }

    @Test
    public void startTlsSessionsSendOnlyWithTheRightHostAndLogin() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<String>();
        assertTrue(session("127.0.0.1", new SmtpUser("a@localhost"), "", seen));
        assertEquals(List.of("HELO local", "STARTTLS", "EHLO local", "MAIL FROM: <a@localhost>", "RCPT TO: <b@localhost>",
                "DATA", "Subject: s", "", "body", "", "."), seen);

        String pass = "a password long enough to wrap its Base64 line";
        assertTrue(session("127.0.0.1", new SmtpUser("a@localhost", pass), pass, seen));

        seen.clear();
        assertFalse(session("127.0.0.1", new SmtpUser("a@localhost", "pw"), "other", seen));
        assertTrue(seen.toString(), seen.contains("AUTH PLAIN"));
        assertFalse(seen.toString(), seen.stream().anyMatch(line -> line.startsWith("MAIL")));

        seen.clear();
        assertFalse(session("127.0.0.2", new SmtpUser("a@localhost"), "", seen));
        assertEquals(List.of("HELO local", "STARTTLS"), seen.subList(0, 2));
        assertFalse(seen.toString(), seen.contains("EHLO local"));
    }
}
