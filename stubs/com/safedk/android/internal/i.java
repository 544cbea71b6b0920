// Stand-in for the SafeDK runtime's WebView tracker: logs what an SDK loads into a WebView.
package com.safedk.android.internal;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class i {
    public static void a(String sdk, WebView webView, String content) {
        Logger.d("SafeDKWebView", sdk + " loads into " + webView + ": " + content);
    }
}
