package ru.brivalia.http;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import ru.brivalia.util.ActionListener;

/**
 * Opens a URL and hands the response body to the listener; false when the request was not made.
 */
public interface IHttpClient {
    boolean open(URL url, ActionListener<InputStream> action);
    boolean open(URL url, Map<String, IPostParam> post, ActionListener<InputStream> action);
}
