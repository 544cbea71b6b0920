/*
 * Bridges calls from Unity into the DarkMatter and manifest singletons, and passes device queries
 * through to NativeUtilities. init and externallySetManifest store their arguments in static
 * fields, then post the real work to the Unity activity's UI thread, where the runnable reads
 * those fields when it runs.
 */
package com.ralvidor.darkmatter;

import com.ralvidor.darkmatter.gameservice.manifest;
import com.unity3d.player.UnityPlayer;

public class DarkMatterUnityPlugin {
    private static String mGameID = "";
    private static String mGameToken = "";
    private static boolean mIsDebugBuild = true;
    private static String mManifestJSON = "";

    /**
     * Does nothing once DarkMatter reports itself initialized. Otherwise DarkMatter is
     * pre-initialized with the activity and initialized before the manifest singleton starts.
     */
    public static void init(final String gameID, final String gameToken, final boolean debugBuild) {
        if (!DarkMatter.getInstance().isInitialized()) {
            mGameID = gameID;
            mGameToken = gameToken;
            mIsDebugBuild = debugBuild;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    DarkMatter.getInstance().preInitialize(UnityPlayer.currentActivity);
                    DarkMatter.getInstance().initialize(mGameID, mGameToken, mGameToken, mIsDebugBuild);
                    manifest.getInstance().preInitialize();
                    manifest.getInstance().initialize();
                }
            });
        }
    }

    public static void externallySetManifest(final String manifestJSON) {
        mManifestJSON = manifestJSON;
        // The runnable reads mManifestJSON only when it runs, so two calls made before either runs
        // both apply the later JSON.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                manifest instance = manifest.getInstance();
                if (instance != null) {
                    instance.externallySetManifest(mManifestJSON);
                }
            }
        });
    }

    public static boolean isSimulator() {
        return NativeUtilities.isSimulator();
    }

    public static String getBundleVersion() {
        return NativeUtilities.getBundleVersion();
    }

    public static String getDeviceID() {
        return NativeUtilities.getDeviceID();
    }

    public static String getCountryCode() {
        return NativeUtilities.getCountryCode();
    }

    public static String getDeviceProxyUri() {
        String proxyHost = NativeUtilities.getHTTPProxyHost();
        String proxyPort = NativeUtilities.getHTTPProxyPort();
        return (proxyHost != null && proxyPort != null) ? ("http://" + proxyHost + ":" + proxyPort) : null;
    }
}
