/*
 * Stands in for the UserVoice SDK's WebView load calls. Each call logs the request, passes it with
 * the tag "com.uservoice.uservoicesdk" to reporting calls, then performs the real load.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.i;
import com.safedk.android.utils.Logger;

public class UserVoiceNetworkBridge {

    public static void webviewLoadUrl(WebView webView, String url) {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");

        Logger.d("SafeDKNetwork","webviewLoadUrl. url: " + url);
        // Both reporting calls run before webView.loadUrl, so they receive the URL before the page
        // starts loading.
        NetworkBridge.logWebviewLoadURLRequest("com.uservoice.uservoicesdk", webView, url);
        i.a("com.uservoice.uservoicesdk", webView, url);
        webView.loadUrl(url);
    }

    public static void webviewLoadData(WebView webView, String data, String mimeType, String encoding) {
        Logger.d("UserVoiceNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/UserVoiceNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork","webviewLoadData: " + data);
        // For loadData the content itself, not a URL, goes to CreativeInfoManager.a and i.a, with
        // webView.toString() as the second argument here.
        CreativeInfoManager.a("com.uservoice.uservoicesdk", data, webView.toString(),"com.uservoice.uservoicesdk");
        i.a("com.uservoice.uservoicesdk", webView, data);
        webView.loadData(data, mimeType, encoding);
    }
}
