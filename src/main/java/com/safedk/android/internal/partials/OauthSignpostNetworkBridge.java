/*
 * Stands in for the oauth.signpost library's network calls: opening the input stream, reading the
 * response code and disconnecting. Input streams go with URL and headers to CreativeInfoManager.a
 * under the "oauth.signpost" tag. An HTTP stream of type f is stored in NetworkBridge.a keyed by
 * its connection. httpUrlConnectionDisconnect removes that entry and calls its a() before the real
 * disconnect, so the two methods pair up per connection.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class OauthSignpostNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d("OauthSignpostNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/OauthSignpostNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        // Headers are read before the input stream is opened, then both are handed on together.
        Map<String, List<String>> responseHeadersMap = urlConnection.getHeaderFields();
        InputStream in = urlConnection.getInputStream();
        InputStream stream = CreativeInfoManager.a("oauth.signpost", url, in, responseHeadersMap);
        if( urlConnection instanceof HttpURLConnection && stream instanceof f ) {
            Logger.d("SafeDKNetwork","following HttpURLConnection:" + urlConnection + " and stream: " + stream);
            f curStream = (f) stream;

            // Remember the stream so it can be finished when the connection is disconnected.
            NetworkBridge.a.put((HttpURLConnection) urlConnection,curStream);
            curStream.a((HttpURLConnection)urlConnection);
        }
        return stream;
    }

    /**
     * The response body is handed to CreativeInfoManager.a only for codes 200 to 299; a 302 or 404
     * returns at once. The value returned is always the connection's own code.
     */
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {
        Logger.d("OauthSignpostNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/OauthSignpostNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = httpUrlConnection.getResponseCode();
        if(responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            return responseCode;
        }
        String url = httpUrlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);
        // For a 2xx response the body stream is opened here, during the response-code read, rather
        // than waiting for the library to ask for it.
        InputStream in = httpUrlConnection.getInputStream();
        Map<String, List<String>> responseHeadersMap = httpUrlConnection.getHeaderFields();

        CreativeInfoManager.a("oauth.signpost", url, in, responseHeadersMap);
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection httpUrlConnection) {
        Logger.d("OauthSignpostNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/OauthSignpostNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // Removing the entry means a later lookup for this connection finds nothing. Any error
            // in this cleanup is swallowed so disconnect() below still runs.
            f ramStream = NetworkBridge.a.remove(httpUrlConnection);
            if (ramStream != null)
                ramStream.a();
        }catch(Throwable t){}
        httpUrlConnection.disconnect();
    }
}
