/*
 * Stands in for the Kochava library's URLConnection stream calls. Each stream is passed through
 * CreativeInfoManager.a, tagged "com.kochava.android" with the request URL, before the library
 * receives it. For an HTTP connection whose wrapped input stream is an f, the stream is stored in
 * NetworkBridge.a under the connection and linked to it with a(connection).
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

public class KochavaNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d("KochavaNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KochavaNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        // Header fields are read before getInputStream and go with the stream to
        // CreativeInfoManager.a.
        Map<String, List<String>> responseHeadersMap = urlConnection.getHeaderFields();
        InputStream in = urlConnection.getInputStream();
        InputStream stream = CreativeInfoManager.a("com.kochava.android", url, in, responseHeadersMap);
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
        Logger.d("KochavaNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KochavaNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        // The real stream is opened first, so an IOException from the connection propagates before
        // any URL is logged or wrapped.
        OutputStream realStream = urlConnection.getOutputStream();
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork","urlConnectionGetOutputStream url=" + url);
        return CreativeInfoManager.a("com.kochava.android", url, realStream );
    }
}
