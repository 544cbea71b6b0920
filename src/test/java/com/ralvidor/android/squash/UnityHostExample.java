/*
 * Runs the plug-ins end to end in one Robolectric test, in the order a game uses them. First it
 * fakes the device: storage granted and mounted, an advertising id, an installed package, inline
 * AsyncTask work and a started activity in UnityPlayer.currentActivity. Then it calls
 * DarkMatterUnityPlugin.init, and after that the jobs that query the core, prefs, manifest, files,
 * push, analytics, feedback and the network and file bridges. It asserts nothing; a job only fails
 * where a lookup such as get(0) throws on an empty log. The last job starts a loopback HTTP server
 * so the network bridges reach a real endpoint.
 */
package com.ralvidor.android.squash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import com.ralvidor.android.passportrummy.NativeLib;
import com.ralvidor.darkmatter.AndroidFileUtilities;
import com.ralvidor.darkmatter.DarkMatter;
import com.ralvidor.darkmatter.DarkMatterUnityPlugin;
import com.ralvidor.darkmatter.JSONHelper;
import com.ralvidor.darkmatter.NativeUtilities;
import com.ralvidor.darkmatter.PlayerPrefs;
import com.ralvidor.darkmatter.analytics.AnalyticsUnityPlugin;
import com.ralvidor.darkmatter.gameservice.manifest;
import com.ralvidor.darkmatter.push.PushUnityPlugin;
import com.ralvidor.hearts.libuservoice.UserVoiceAPI;
import com.safedk.android.internal.partials.KochavaNetworkBridge;
import com.safedk.android.internal.partials.OauthSignpostNetworkBridge;
import com.safedk.android.internal.partials.SpringFrameworkFilesBridge;
import com.safedk.android.internal.partials.SpringFrameworkNetworkBridge;
import com.safedk.android.internal.partials.UserVoiceNetworkBridge;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the Unity host's part: the device, the engine's activity and the game scripts' calls into
 * the plug-ins, in the order a game makes them. Prints one line per job.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The device: storage, an advertising id, an installed game, and the engine's activity.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // External access needs both permissions granted and the state mounted;
        // AndroidFileUtilitiesTest shows that with either missing, the shared local record is
        // neither read nor written.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The plug-in reads the advertising id from Settings.Secure under advertising_id. With it
        // set, getDeviceID returns a non-empty value; without it, getDeviceID returns an empty
        // string.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.ralvidor.phase10";
        // This installed package is why job 14 prints phase10=true.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // AsyncTask work now runs on the calling thread, so background work started by init ends
        // before the call returns. Results posted back to the main looper still need the idle
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The activity stored here is the one the plug-ins start activities from; job 13 reads the
        // next intent started on it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // UnityPlayerApplicationTest expects this class to be UnityPlayerApplication.
        print(1, "app start", app.getClass().getName());

        DarkMatterUnityPlugin.init("squash", "game-token", true);
        // Runs what init posted to the main looper, as GameHost.initGame does, so the core reads
        // as initialized in the line printed next.
        shadowOf(Looper.getMainLooper()).idle();
        DarkMatter core = DarkMatter.getInstance();
        print(2, "DarkMatterUnityPlugin.init", "initialized=" + core.isInitialized() + " game=" + core.getGameID()
                + " token=" + core.getGameToken() + " debug=" + core.isDebugBuild() + " sdks=" + core.getSDKVersions()
                + " deviceID=" + core.getDeviceID());

        // The first manifest is valid JSON and is kept. The second is not JSON;
        // DarkMatterUnityPluginTest expects such input to be ignored, so greeting stays hello.
        DarkMatterUnityPlugin.externallySetManifest("{\"manifest\":{\"expiryPeriod\":\"3600\"},\"greeting\":\"hello\",\"level\":\"7\"}");
        DarkMatterUnityPlugin.externallySetManifest("{not json");
        // Resetting manifest and DarkMatter drops the in-memory state as a restart would. The
        // second init then reads back the saved manifest, which is why job 3 can print
        // greeting=hello.
        manifest.reset();
        DarkMatter.reset();
        DarkMatterUnityPlugin.init("squash", "game-token", true);
        print(3, "externallySetManifest, after a restart", "greeting="
                + manifest.getInstance().getValue(String.class, null, "greeting"));

        // getDeviceProxyUri is null unless both the http.proxyHost and http.proxyPort system
        // properties are set. isSimulator turns true for an emulator build product such as
        // sdk_gphone_x86.
        print(4, "device info", "simulator=" + DarkMatterUnityPlugin.isSimulator() + " bundleVersion="
                + DarkMatterUnityPlugin.getBundleVersion() + " deviceID=" + DarkMatterUnityPlugin.getDeviceID()
                + " country=" + DarkMatterUnityPlugin.getCountryCode() + " proxy=" + DarkMatterUnityPlugin.getDeviceProxyUri());

        core = DarkMatter.getInstance();
        // setRalvidorID also stores the ID in PlayerPrefs and in the shared local record, as
        // DarkMatterTest shows, and job 7 reads it back from that record.
        core.setRalvidorID("R-1234");
        core.setUserID("player-1");
        // The line is logged under DarkMatter.native plus the given tag, here
        // DarkMatter.native.example. A debug build logs down to DEBUG, so this WARN line is kept.
        DarkMatter.Log(Log.WARN, "example", "a warning from the game", null);
        print(5, "DarkMatter core", "ralvidorID=" + core.getRalvidorID() + " userID=" + core.getUserID()
                + " gameToken=" + core.getGameToken() + " log=" + ShadowLog.getLogsForTag("DarkMatter.native.example").get(0).msg);

        PlayerPrefs.SetInt("coins", 250);
        PlayerPrefs.SetBoolean("sound", true);
        // HasKey on DarkMatter.PREFSKEY_USERID shows whether the setUserID call in job 5 reached
        // the prefs.
        print(6, "PlayerPrefs", "coins=" + PlayerPrefs.GetInt("coins") + " sound=" + PlayerPrefs.GetBoolean("sound")
                + " hasUserID=" + PlayerPrefs.HasKey(DarkMatter.PREFSKEY_USERID));

        print(7, "NativeUtilities", "record ralvidorID=" + NativeUtilities.getProperty("ralvidorID") + " version="
                + NativeUtilities.getGameVersion() + " name=" + NativeUtilities.getApplicationName() + " os="
                + NativeUtilities.getDeviceOS() + " device=" + NativeUtilities.getDeviceString() + " language="
                + NativeUtilities.getLanguage() + " hex=" + NativeUtilities.byteArrayToHex(new byte[] {-1, 10}));

        // With true the file goes below external storage at the given path, and with false below
        // the app's internal storage. Writes at or over DEFAULT_MAX_FILE_SIZE are refused.
        AndroidFileUtilities.writeBytesToFile("save.dat", "/Squash/", true, "external".getBytes());
        AndroidFileUtilities.writeBytesToFile("save.dat", "saves", false, "internal".getBytes());
        AndroidFileUtilities.writeBytesToCacheFile("cache.dat", "cached".getBytes());
        print(8, "AndroidFileUtilities", new String(AndroidFileUtilities.getBytesFromFile("save.dat", "/Squash/", true))
                + " " + new String(AndroidFileUtilities.getBytesFromFile("save.dat", "saves", false)) + " "
                + new String(AndroidFileUtilities.getBytesFromCacheFile("cache.dat")) + " deleted="
                + AndroidFileUtilities.deleteCacheFile("cache.dat"));

        // MakeMap over Object turns the nested array and object into a list and a map and keeps
        // the JSON null as a null value. Dump keeps that null, while Dump(made, false, true) drops
        // it. Numbers come back out as strings.
        Map<String, Object> made = JSONHelper.MakeMap(Object.class, new org.json.JSONObject("{\"a\":[1,{\"b\":null}]}"));
        print(9, "JSONHelper", "MakeMap=" + made + " Dump=" + JSONHelper.Dump(made) + " Dump without nulls="
                + JSONHelper.Dump(made, false, true));

        manifest mf = manifest.getInstance();
        // getValue follows the keys as a path into the manifest and asks for the leaf as the given
        // type; the second argument is the default. Here the stored string "7" is asked for as an
        // Integer and manifest.expiryPeriod as a Long.
        print(10, "DarkMatter manifest", "level=" + mf.getValue(Integer.class, 0, "level") + " expiryPeriod="
                + mf.getValue(Long.class, 0L, "manifest", "expiryPeriod") + " missing=" + mf.getValue(String.class, "default", "nope")
                + " expired=" + mf.hasManifestExpiryElapsed() + " serverTime=" + mf.getCurrentServerTimestamp());

        // Takes the name of the receiving Unity object; the service is then built the way Android
        // would start it.
        PushUnityPlugin.init("PushReceiver");
        // Finds the service this package registers for the Firebase messaging action, so the test
        // uses the class the app declares instead of naming it.
        ResolveInfo messaging = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
        // Robolectric builds and creates the service, running onCreate, before onNewToken is
        // called on it.
        PushUnityPlugin service = (PushUnityPlugin) Robolectric.buildService(
                Class.forName(messaging.serviceInfo.name).asSubclass(PushUnityPlugin.class)).create().get();
        service.onNewToken("token-from-push-server");
        // Joins every message logged under the Unity tag, in order, to show what the plug-in
        // passed on for the engine.
        print(11, "PushUnityPlugin", ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.joining(" then ")));

        AnalyticsUnityPlugin.initializeFlurry("FLURRY-KEY");
        print(12, "Flurry", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);

        // Initialize takes all its settings as one JSON string: site, key, secret, forum id, email
        // and custom fields.
        UserVoiceAPI.Initialize("{\"site\":\"squash.uservoice.com\",\"key\":\"k\",\"secret\":\"s\",\"forumId\":12,"
                + "\"email\":\"player@example.com\",\"customFields\":{\"level\":5}}");
        // Showing the form starts an activity from UnityPlayer.currentActivity, and job 13 prints
        // that intent's data string.
        UserVoiceAPI.ShowUserVoiceContactUsForm();
        print(13, "UserVoice", shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getDataString());

        print(14, "NativeLib", "phase10=" + NativeLib.isP10ProInstalled() + " missing=" + NativeLib.hasInstalled("com.example.missing"));

        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("served " + exchange.getRequestMethod()).getBytes();
            // The request body is drained before the reply so that the POST from the first
            // connection completes.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Passing the body length sends a fixed Content-Length, which the client reads to the
            // end with readAllBytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ad");
        HttpURLConnection kochava = (HttpURLConnection) url.openConnection();
        // With doOutput set, opening the output stream turns the request into a POST, so the
        // handler answers served POST.
        kochava.setDoOutput(true);
        // Each bridge call wraps the matching HttpURLConnection or stream call. Try-with-resources
        // closes the request body before the response is read.
        try (OutputStream out = KochavaNetworkBridge.urlConnectionGetOutputStream(kochava)) {
            out.write("event".getBytes());
        }
        InputStream in = KochavaNetworkBridge.urlConnectionGetInputStream(kochava);
        String kochavaBody = new String(in.readAllBytes());
        OauthSignpostNetworkBridge.httpUrlConnectionDisconnect(kochava);
        // A second connection with no output stays a GET; only its response code is read, and 200
        // is expected.
        HttpURLConnection spring = (HttpURLConnection) url.openConnection();
        int code = SpringFrameworkNetworkBridge.httpUrlConnectionGetResponseCode(spring);
        SpringFrameworkNetworkBridge.httpUrlConnectionDisconnect(spring);
        // stop(0) closes at once; both connections have already been read and disconnected.
        server.stop(0);
        // The files bridge wraps the FileOutputStream constructor, and the printed length of 6
        // bytes shows that "spring" was written.
        File springFile = new File(app.getCacheDir(), "spring.dat");
        try (OutputStream out = SpringFrameworkFilesBridge.fileOutputStreamCtor(springFile)) {
            out.write("spring".getBytes());
        }
        WebView webView = new WebView(UnityPlayer.currentActivity);
        UserVoiceNetworkBridge.webviewLoadUrl(webView, "https://squash.uservoice.com/");
        print(15, "SafeDK bridges", "kochava=" + kochavaBody + " springCode=" + code + " springFile=" + springFile.length()
                + " bytes webView=" + shadowOf(webView).getLastLoadedUrl() + " finished="
                + ShadowLog.getLogsForTag("SafeDKNetwork").stream().filter(l -> l.msg.contains("finished")).findFirst().get().msg);
    }

    /**
     * Prints one line per job as the job number, its name and the result, for reading the run from
     * standard output.
     */
    private static void print(int job, String name, String result) {
        System.out.println("job " + job + " " + name + ": " + result);
    }
}
