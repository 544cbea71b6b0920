/*
 * Stands in for the Spring Framework library's network calls: input and output streams, the
 * response code and disconnect. Streams and successful response bodies pass through
 * CreativeInfoManager.a tagged "org.springframework" with the URL. An HTTP input stream of type f
 * is stored in NetworkBridge.a under its connection. httpUrlConnectionDisconnect takes it out
 * again and calls a() on it before closing the connection.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SpringFrameworkNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d("SpringFrameworkNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SpringFrameworkNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        // Headers are read before getInputStream and are passed along with the body stream.
        Map<String, List<String>> responseHeadersMap = urlConnection.getHeaderFields();
        InputStream in = urlConnection.getInputStream();
        InputStream stream = CreativeInfoManager.a("org.springframework", url, in, responseHeadersMap);
        // Only HTTP connections whose wrapped stream is an f are registered. Other connections or
        // stream types get the wrapped stream back with no entry in NetworkBridge.a, and a later
        // disconnect finds nothing to call a() on.
        if( urlConnection instanceof HttpURLConnection && stream instanceof f ) {
            Logger.d("SafeDKNetwork","following HttpURLConnection:" + urlConnection + " and stream: " + stream);
            f curStream = (f) stream;

            // Remember the stream so it can be finished when the connection is disconnected.
            NetworkBridge.a.put((HttpURLConnection) urlConnection,curStream);
            curStream.a((HttpURLConnection)urlConnection);
        }
        return stream;
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection urlConnection) throws IOException {
        Logger.d("SpringFrameworkNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SpringFrameworkNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        // The real output stream is opened before the URL is read, so a connection failure
        // surfaces as an IOException here.
        OutputStream out = urlConnection.getOutputStream();
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork","urlConnectionGetOutputStream url=" + url);
        return CreativeInfoManager.a("org.springframework", url, out);
    }


    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {
        Logger.d("SpringFrameworkNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SpringFrameworkNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = httpUrlConnection.getResponseCode();
        // Codes outside 200 to 299 are returned untouched; e.g. 500 skips the body, while 201 has
        // its body stream opened and passed on.
        if(responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            return responseCode;
        }
        String url = httpUrlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);
        InputStream in = httpUrlConnection.getInputStream();
        Map<String, List<String>> responseHeadersMap = httpUrlConnection.getHeaderFields();

        CreativeInfoManager.a("org.springframework", url, in, responseHeadersMap);
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection httpUrlConnection) {
        Logger.d("SpringFrameworkNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SpringFrameworkNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // Cleanup failures are swallowed so that httpUrlConnection.disconnect() always runs.
            f ramStream = NetworkBridge.a.remove(httpUrlConnection);
            if (ramStream != null)
                ramStream.a();
        }catch(Throwable t){}
        httpUrlConnection.disconnect();
    }

}
