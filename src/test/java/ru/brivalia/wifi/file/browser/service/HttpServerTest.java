package ru.brivalia.wifi.file.browser.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ru.brivalia.io.FileUtils;
import ru.brivalia.util.Pair;
import ru.brivalia.wifi.file.browser.WifiFileHost;

/** The web interface as a browser sees it, against the server that the service starts. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WifiFileHost host;
    private String cookie;
    private String dir;

    /** One answer: status, headers and body. */
    private static class Answer {
        /**
         * The status is read before the body.
         */
        int code;
        /**
         * Kept so tests can check the response headers.
         */
        HttpURLConnection conn;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new WifiFileHost("127.0.0.1");
        host.deliver(new Intent(WifiFileExtra.Action.SET_WEB_PASSWORD.toString())
                .putExtra(WifiFileExtra.QUERY_DATA, "pw"));
        host.deliver(new Intent(WifiFileExtra.Action.START_HTTP_SERVER.toString()));
        // The absolute folder path is appended straight after handler paths such as /grid, so URLs
        // carry real filesystem paths; the GET that follows opens the session.
        dir = tmp.getRoot().getAbsolutePath();
        get("/");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the servers and clears static state so the next setUp's start intent creates a new
        // server.
        WifiFileHost.new_process();
    }

    private Answer get(String path, String... headers) throws Exception {
        return send(new URL("http://127.0.0.1:8080" + path), headers);
    }

    /** Sends a GET with the session cookie, and keeps the cookie the server sets. */
    private Answer send(URL url, String... headers) throws Exception {
        Exception last = null;
        // Up to 50 tries 100 ms apart, about five seconds, for a server still starting after its
        // intent.
        for (int i = 0; i < 50; ++i) {
            HttpURLConnection conn = url.getProtocol().equals("https")
                    ? WifiFileHost.open_https(url.toString()) : (HttpURLConnection) url.openConnection();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // Headers come as name, value pairs, such as "Range", "bytes=2-4".
            for (int h = 0; h < headers.length; h += 2) {
                conn.setRequestProperty(headers[h], headers[h + 1]);
            }
            try {
                Answer answer = new Answer();
                answer.code = conn.getResponseCode();
                answer.conn = conn;
                // getInputStream throws on an error status; only ConnectException is retried, so
                // any other IOException leaves the test.
                try (InputStream is = conn.getInputStream()) {
                    answer.body = is.readAllBytes();
                }
                String set = conn.getHeaderField("Set-Cookie");
                if (set != null) {
                    // Keeps only name=value, dropping the attributes after the first ';'.
                    cookie = set.substring(0, set.indexOf(';'));
                }
                return answer;
            } catch (java.net.ConnectException exc) {
                last = exc;
                Thread.sleep(100);
            }
        }
        // After 50 failed tries the last ConnectException is rethrown.
        throw last;
    }

    private static String asset(String name) throws IOException {
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean login(String password) throws Exception {
        // The password is put in the query unencoded; "" sends an empty user_pass.
        return get("/user_auth_api/?user_pass=" + password).text().contains("<status>true</status>");
    }

    private File file(String name, String text) throws IOException {
        File file = new File(dir, name);
        // Creates parent folders so nested names such as "sub/b/x" work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String status(String path) throws Exception {
        // Takes the text inside the status element; if there is none, replaceAll leaves the whole
        // answer unchanged.
        return get(path).text().replaceAll(".*<status>(.*)</status>.*", "$1");
    }

    @Test
    public void pagesAskForLoginWhileAPasswordIsSet() throws Exception {
        assertEquals(asset("login/index.html"), get("/").text());
        assertTrue(login("pw"));
        assertEquals(asset("index.html"), get("/").text());
        assertEquals(asset("browser.js"), get("/browser.js").text());
        // These paths answer with the main page, not with a file.
        assertEquals(asset("index.html"), get("/cert/server.bks").text());
        assertEquals(asset("index.html"), get("/certificate").text());
    }

    @Test
    public void loginAndLogout() throws Exception {
        file("a.txt", "a");
        assertFalse(login("wrong"));
        assertFalse(login(""));
        // Without a login the grid answer has no rows.
        assertFalse(get("/grid" + dir + "?id=.").text().contains("<row "));
        assertTrue(login("pw"));
        assertTrue(get("/grid" + dir + "?id=.").text().contains("<row "));

        // Logout answers true and takes authorisation away from the same cookie.
        assertEquals("true", status("/user_logout/"));
        assertFalse(get("/grid" + dir + "?id=.").text().contains("<row "));
        assertEquals(asset("login/index.html"), get("/").text());
    }

    @Test
    public void cookieInTheQueryAuthorises() throws Exception {
        file("a.txt", "a");
        // The cookie from setUp's GET, which the login below then authorises.
        String session = cookie;
        assertTrue(login("pw"));
        cookie = null;
        // The session goes in the query with '=' written as %3D so the server reads it as one
        // parameter value.
        assertTrue(get("/grid" + dir + "?id=.&cookie=" + session.replace("=", "%3D")).text().contains("<row "));
        // Without the query cookie there are no rows, so only the query gave access.
        assertFalse(get("/grid" + dir + "?id=.").text().contains("<row "));
    }

    @Test
    public void treeListsSubFoldersSortedAndGridListsFiles() throws Exception {
        file("sub/b/x", "x");
        file("sub/a/y", "y");
        file("sub/f.txt", "f");
        assertTrue(login("pw"));
        String tree = get("/tree" + dir + "?id=sub").text();
        // The subfolders come out sorted, a before b, although b was created first, and the file
        // f.txt is not listed.
        assertTrue(tree, tree.matches(".*<tree id=\"" + dir + "/sub\">"
                + "<item create_date=\"\\d+\" id=\"" + dir + "/sub/a\" child=\"1\" text=\"a\" />"
                + "<item create_date=\"\\d+\" id=\"" + dir + "/sub/b\" child=\"1\" text=\"b\" /></tree>"));
        String grid = get("/grid" + dir + "?id=sub").text();
        // The grid lists only the file: its /fs link, a number, its /fs_view link and its path.
        assertTrue(grid, grid.matches(".*<rows><row id=\"" + dir + "/sub/f.txt\"><cell>/fs" + dir
                + "/sub/f.txt</cell><cell>\\d+</cell><cell>/fs_view" + dir + "/sub/f.txt</cell><cell>"
                + dir + "/sub/f.txt</cell></row></rows>"));

        StringBuilder roots = new StringBuilder("<tree id=\"/\">");
        // TreeSet sorts the roots by path; a root with an empty name, the filesystem root itself,
        // is left out.
        for (File root : new java.util.TreeSet<File>(Arrays.asList(new FileUtils().get_mount_file()))) {
            if (!root.getName().isEmpty()) {
                roots.append("<item create_date=\"" + root.lastModified() + "\" id=\"" + root
                        + "\" child=\"1\" text=\"" + root.getName() + "\" />");
            }
        }
        // endsWith skips the XML header in front of the tree.
        assertTrue(get("/tree/?id=/").text().endsWith(roots + "</tree>"));
    }

    @Test
    public void downloadsWholeFilesAndRanges() throws Exception {
        File file = file("digits.txt", "0123456789");
        assertTrue(login("pw"));
        Answer whole = get("/fs" + file);
        assertEquals(200, whole.code);
        assertEquals("0123456789", whole.text());
        assertEquals("application/octet-stream", whole.conn.getContentType());
        assertTrue(whole.conn.getHeaderField("Content-Disposition").startsWith("attachment"));
        // The view link picks the type from the extension: .txt gives text/plain.
        assertEquals("text/plain", get("/fs_view" + file).conn.getContentType());

        // bytes=2-4 is inclusive: three bytes, "234", with total length 10 in Content-Range.
        Answer range = get("/fs" + file, "Range", "bytes=2-4");
        assertEquals(206, range.code);
        assertEquals("234", range.text());
        assertEquals("bytes 2-4/10", range.conn.getHeaderField("Content-Range"));

        // A suffix range of 3 covers the last three bytes, "789".
        Answer tail = get("/fs" + file, "Range", "bytes=-3");
        assertEquals(206, tail.code);
        assertEquals(tail.conn.getContentLengthLong(), tail.body.length);
        assertEquals("789", tail.text());
        // the server cuts the body at Content-Length, so the producer itself must stop there
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        new FileSystemContentProducer(file, new Pair<Long, Long>(null, 3L)).writeTo(written);
        // A null start means byte 0 and the end 3 is inclusive, so four bytes are written.
        assertEquals("0123", written.toString());

        File video = file("clip.mp4", "movie");
        Answer view = get("/fs_view" + video);
        assertEquals("video/mp4", view.conn.getContentType());
        // With no Content-Disposition the browser shows the clip instead of saving it.
        assertNull(view.conn.getHeaderField("Content-Disposition"));
        assertArrayEquals("movie".getBytes(), view.body);
    }

    @Test
    public void fileOperationsChangeTheDisk() throws Exception {
        assertTrue(login("pw"));
        assertEquals("true", status("/create_new_folder" + dir + "?id=new"));
        assertTrue(new File(dir, "new").isDirectory());
        // Creating a folder that already exists answers false.
        assertEquals("false", status("/create_new_folder" + dir + "?id=new"));

        assertEquals("true", status("/rename_folder" + dir + "?id=new&name=old"));
        assertTrue(new File(dir, "old").isDirectory());
        file("f.txt", "f");
        assertEquals("true", status("/rename_file" + dir + "?id=f.txt&name=g.txt"));
        assertTrue(new File(dir, "g.txt").isFile());

        // Moves take absolute source and target paths, and the target is the folder that receives
        // the file.
        assertEquals("true", status("/move_file/?sid=" + dir + "/g.txt&tid=" + dir + "/old"));
        assertTrue(new File(dir, "old/g.txt").isFile());
        file("d/e/h.txt", "h");
        assertEquals("true", status("/move_folder/?sid=" + dir + "/d&tid=" + dir + "/old"));
        assertTrue(new File(dir, "old/d/e/h.txt").isFile());
        file("keep/k.txt", "k");
        // A link inside old to keep; removing old must leave keep/k.txt in place, as checked
        // below.
        Files.createSymbolicLink(new File(dir, "old/link").toPath(), new File(dir, "keep").toPath());

        assertEquals("true", status("/remove_device_file" + dir + "/old?id=g.txt"));
        assertFalse(new File(dir, "old/g.txt").exists());
        assertEquals("true", status("/remove_folder" + dir + "?id=old"));
        assertFalse(new File(dir, "old").exists());
        assertTrue(new File(dir, "keep/k.txt").isFile());
        // Removing a file that does not exist answers false.
        assertEquals("false", status("/remove_device_file" + dir + "?id=none"));
    }

    @Test
    public void storageFiguresComeFromStatFs() throws Exception {
        ShadowStatFs.registerStats(dir, 100, 40, 30);
        assertTrue(login("pw"));
        // Registered as 100 total, 40 free and 30 available blocks; the answer reports the 30
        // available blocks, not the 40 free ones, as free, both times BLOCK_SIZE.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><memory free=\"" + 30 * ShadowStatFs.BLOCK_SIZE
                + "\" total=\"" + 100 * ShadowStatFs.BLOCK_SIZE + "\"></memory>",
                get("/device_info/?id=" + dir + "&name=device_memory").text());
    }

    @Test
    public void sessionLanguagePicksThePageFolder() throws Exception {
        // Before login the language call answers with an empty status.
        assertEquals("", status("/interface_lang/?id=ru"));
        assertTrue(login("pw"));
        assertEquals(asset("index.html"), get("/").text());
        assertEquals("true", status("/interface_lang/?id=ru"));
        // After choosing ru, pages come from the ru asset folder; after logout the login page is
        // also taken from ru, so the language stays with the session.
        assertEquals(asset("ru/index.html"), get("/").text());
        assertEquals("true", status("/user_logout/"));
        assertEquals(asset("ru/login/index.html"), get("/").text());
    }

    @Test
    public void httpsServesTheSameHandlers() throws Exception {
        host.deliver(new Intent(WifiFileExtra.Action.START_HTTPS_SERVER.toString()));
        // The same cookie handling applies over HTTPS: login page first, then the main page once
        // logged in there.
        assertEquals(asset("login/index.html"), send(new URL("https://127.0.0.1:8090/")).text());
        assertTrue(send(new URL("https://127.0.0.1:8090/user_auth_api/?user_pass=pw")).text()
                .contains("<status>true</status>"));
        assertEquals(asset("index.html"), send(new URL("https://127.0.0.1:8090/")).text());
    }
}
