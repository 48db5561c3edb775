package ru.brivalia;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ru.brivalia.task.ITaskManager;

/**
 * The tests' peers (an HTTP server on 127.0.0.1, a TLS context over the test key store) and a
 * caller's task manager that runs each task at once.
 */
public final class LocalPeers {
    public static final ITaskManager INLINE = run -> {
        run.run();
        return true;
    };

    private LocalPeers() {
    }

    /** Starts an HTTP server on a free loopback port serving handler at "/". */
    public static HttpServer http(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static URL url(HttpServer server, String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * Key and trust of localhost.p12 (self-signed, CN=localhost, SAN IP 127.0.0.1, password
     * "secret"), with TLS and trust from provider, or from the first that has them when null.
     */
    public static SSLContext tls(Provider provider) throws Exception {
        char[] pass = "secret".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream is = LocalPeers.class.getResourceAsStream("localhost.p12")) {
            store.load(is, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = provider == null ? TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                : TrustManagerFactory.getInstance("PKIX", provider);
        trust.init(store);
        SSLContext ctx = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ctx;
    }
}
