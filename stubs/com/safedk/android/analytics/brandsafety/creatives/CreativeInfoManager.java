// Stand-in for the SafeDK runtime's creative tracker: wraps response streams for counting, hands other streams back as given.
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {
    public static InputStream a(String sdk, String url, InputStream in, Map<String, List<String>> headers) {
        Logger.d("SafeDKNetwork", sdk + " response " + url + " headers " + headers);
        return new f(sdk, url, in);
    }

    public static OutputStream a(String sdk, String url, OutputStream out) {
        Logger.d("SafeDKNetwork", sdk + " request body " + url);
        return out;
    }

    public static FileOutputStream a(String sdk, String path, FileOutputStream out) {
        Logger.d("SafeDKFiles", sdk + " writes " + path);
        return out;
    }

    public static void a(String sdk, String data, String webView, String packageName) {
        Logger.d("SafeDKWebView", sdk + " data for " + webView + " (" + packageName + "): " + data);
    }
}
