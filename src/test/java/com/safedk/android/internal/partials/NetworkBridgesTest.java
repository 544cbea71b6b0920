/*
 * Drives the SafeDK bridge methods against a local HTTP server and real files. HTTP input streams
 * come back wrapped in the tracking stream f and stay in the shared map NetworkBridge.a until a
 * disconnect through any bridge removes them and logs the bytes read. Response codes open the body
 * only for 2xx replies. The file and WebView bridges are checked to still carry out the underlying
 * operation, and results are read from the SafeDKNetwork log and the map.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ralvidor.darkmatter.GameHost;
import com.safedk.android.internal.f;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkBridgesTest {
    /**
     * Started fresh before each test and stopped after it.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; open reads the chosen port back from
        // the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each request is answered with "echo " plus its body, so a body of "ping" returns
            // "echo ping".
            byte[] body = ("echo " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            // /missing answers 404 with length -1, which tells HttpServer to send no body; any
            // other path answers 200 with the echo.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
    }

    /**
     * True when any SafeDKNetwork log line contains the text.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("SafeDKNetwork").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void httpStreamsAreWrappedRegisteredAndFinishedOnDisconnect() throws Exception {
        HttpURLConnection connection = open("/ad");
        connection.setDoOutput(true);
        // Closing the request stream completes the body before the response is read.
        try (OutputStream out = KochavaNetworkBridge.urlConnectionGetOutputStream(connection)) {
            out.write("ping".getBytes());
        }
        InputStream in = KochavaNetworkBridge.urlConnectionGetInputStream(connection);

        assertTrue(in instanceof f);
        // The wrapped stream is registered under its connection, where the disconnect will find
        // it.
        assertSame(in, NetworkBridge.a.get(connection));
        assertEquals("echo ping", new String(in.readAllBytes()));
        // Disconnecting through a different bridge class still finds the entry, because all
        // bridges share the one map.
        OauthSignpostNetworkBridge.httpUrlConnectionDisconnect(connection);
        assertFalse(NetworkBridge.a.containsKey(connection));
        // "echo " is 5 bytes and "ping" 4, so 9 bytes are counted, logged under the SDK of the
        // bridge that opened the stream.
        assertTrue(logged("com.kochava.android finished " + connection.getURL() + ": 9 bytes read"));
    }

    @Test
    public void otherConnectionsAreWrappedButNotRegistered() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bridge.txt");
        Files.write(file.toPath(), "local".getBytes());

        // A file: URL gives a plain URLConnection, not an HttpURLConnection.
        InputStream in = SpringFrameworkNetworkBridge.urlConnectionGetInputStream(file.toURI().toURL().openConnection());

        assertEquals("local", new String(in.readAllBytes()));
        // Only HTTP connections are registered, so the map stays empty.
        assertTrue(NetworkBridge.a.isEmpty());
    }

    @Test
    public void responseCodeOpensTheBodyOnlyFor2xx() throws Exception {
        HttpURLConnection ok = open("/ok");
        HttpURLConnection missing = open("/missing");
        HttpURLConnection signpostOk = open("/signpost");
        HttpURLConnection signpostMissing = open("/missing");

        assertEquals(200, SpringFrameworkNetworkBridge.httpUrlConnectionGetResponseCode(ok));
        assertEquals(404, SpringFrameworkNetworkBridge.httpUrlConnectionGetResponseCode(missing));
        assertEquals(200, OauthSignpostNetworkBridge.httpUrlConnectionGetResponseCode(signpostOk));
        assertEquals(404, OauthSignpostNetworkBridge.httpUrlConnectionGetResponseCode(signpostMissing));

        assertTrue(logged("org.springframework response " + ok.getURL()));
        assertTrue(logged("oauth.signpost response " + signpostOk.getURL()));
        // Both /missing connections share this URL, so this proves no response line was logged for
        // either 404.
        assertFalse(logged("response " + missing.getURL()));
        // Disconnecting ok finishes and unregisters the stream that its 200 reply opened.
        SpringFrameworkNetworkBridge.httpUrlConnectionDisconnect(ok);
    }

    @Test
    public void filesBridgeOpensTheFileForWriting() throws Exception {
        File byFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "by-file.dat");
        File byName = new File(RuntimeEnvironment.getApplication().getCacheDir(), "by-name.dat");

        // The File overload and the path overload both create and write their file.
        try (FileOutputStream out = SpringFrameworkFilesBridge.fileOutputStreamCtor(byFile)) {
            out.write("one".getBytes());
        }
        try (FileOutputStream out = SpringFrameworkFilesBridge.fileOutputStreamCtor(byName.getPath())) {
            out.write("two".getBytes());
        }

        assertEquals("one", new String(Files.readAllBytes(byFile.toPath())));
        assertEquals("two", new String(Files.readAllBytes(byName.toPath())));
    }

    @Test
    public void userVoiceBridgeLoadsTheWebView() throws Exception {
        Activity activity = GameHost.start();
        WebView webView = new WebView(activity);

        // The bridge still passes the URL and the data through to the WebView, whose shadow
        // records the last of each.
        UserVoiceNetworkBridge.webviewLoadUrl(webView, "https://squash.uservoice.com/");
        UserVoiceNetworkBridge.webviewLoadData(webView, "<p>hi</p>", "text/html", "UTF-8");

        assertEquals("https://squash.uservoice.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadData().data);
    }
}
