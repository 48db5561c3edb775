package ru.brivalia.mail.smtp;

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
        String subject = "C17 " + System.nanoTime();
        assertTrue(new SmtpDriver("127.0.0.1", 25).send(new SmtpUser("test@localhost"),
                new String[] {user + "@localhost"}, "Subject: " + subject + "\r\n\r\nhello\r\n"));

        File box = new File("/var/mail", user);
        long end = System.currentTimeMillis() + 30000;
        while (!(box.exists() && Files.readString(box.toPath(), StandardCharsets.ISO_8859_1).contains("Subject: " + subject))) {
            assertTrue("no mail in " + box, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * A server that offers STARTTLS (in TLSv1, as the driver asks) and refuses AUTH: nothing may
     * count as sent.
     */
    @Test
    public void refusedAuthAfterEhloIsNotSent() throws Exception {
        boolean wasDeprecated = Platform.isTlsV1Deprecated();
        boolean wasEnabled = Platform.isTlsV1Supported();
        SSLContext tls = LocalPeers.tls(Conscrypt.newProviderBuilder().isTlsV1Enabled(true).build());
        SSLContext previous = SSLContext.getDefault();
        List<String> seen = new CopyOnWriteArrayList<String>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket plain = server.accept()) {
                    Socket sock = plain;
                    BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    OutputStream out = sock.getOutputStream();
                    out.write("220 fake\r\n".getBytes());
                    for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); ) {
                        seen.add(line);
                        out.write((line.startsWith("AUTH") ? "535 refused\r\n" : line.equals("STARTTLS") ? "220 go\r\n" : "250 ok\r\n").getBytes());
                        out.flush();
                        if (line.equals("STARTTLS")) {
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
            SSLContext.setDefault(tls);
            assertFalse(new SmtpDriver("127.0.0.1", server.getLocalPort()).send(new SmtpUser("a@localhost", "pw"),
                    new String[] {"b@localhost"}, "Subject: s\r\n\r\nbody\r\n"));
            peer.join(10000);
        } finally {
            SSLContext.setDefault(previous);
            Conscrypt.newProviderBuilder().isTlsV1Deprecated(wasDeprecated).isTlsV1Enabled(wasEnabled).build();
        }
        assertTrue(seen.toString(), seen.contains("EHLO local") && seen.contains("AUTH LOGIN"));
        assertFalse(seen.toString(), seen.stream().anyMatch(line -> line.startsWith("MAIL")));
    }
}
