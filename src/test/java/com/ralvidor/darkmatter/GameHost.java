/*
 * Sets the device and the plug-ins' static state to a fresh game start for each test. Call start
 * first: it grants and mounts storage, runs AsyncTask work inline, and clears cached prefs, the
 * record, the advertising id, the push instance, the log level, the Firebase token, UserVoice and
 * the manifest. It then builds an activity and hands it to a new core through preInitialize.
 * initGame and restartGame then imitate a launch, and localRecord places or locates the shared
 * record file.
 */
package com.ralvidor.darkmatter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralvidor.darkmatter.gameservice.manifest;
import com.ralvidor.darkmatter.push.PushUnityPlugin;
import com.unity3d.player.UnityPlayer;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for tests: a device with storage granted and mounted, the engine's activity, and
 * the plug-ins' static state as at a fresh start of the game.
 */
public final class GameHost {
    /**
     * The path lies below external storage, and the folder is named for the darkmatter package
     * rather than a game, which lets games on one device share the record.
     */
    public static final String LOCAL_RECORD = "/Android/data/com.ralvidor.darkmatter/files/LocalRecord.dat";

    private GameHost() {}

    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Private statics are set by reflection, so a renamed field makes start throw
        // NoSuchFieldException.
        setStatic(PlayerPrefs.class, "mPrefs", null);
        setStatic(NativeUtilities.class, "localRecord", null);
        setStatic(NativeUtilities.class, "_advertisingID", "");
        setStatic(PushUnityPlugin.class, "sInstance", null);
        // The log level starts at VERBOSE, so a test sees every level until init sets one from the
        // build type.
        setStatic(DarkMatter.class, "_logLevel", Log.VERBOSE);
        FirebaseInstanceId.getInstance().setToken(null);
        UserVoice.init(null, null);
        manifest.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // reset followed by preInitialize gives a fresh core that already holds the activity,
        // which a later reset keeps.
        DarkMatter.reset();
        DarkMatter.getInstance().preInitialize(activity);
        return activity;
    }

    /** The game's first call, with its results delivered on the main looper. */
    public static void initGame(boolean debugBuild) {
        DarkMatterUnityPlugin.init("squash", "game-token", debugBuild);
        // Running what init posted to the main looper means its results are in place when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh start of the game: the in-memory state is gone, prefs and files stay. */
    public static void restartGame() {
        manifest.reset();
        DarkMatter.reset();
        // A restarted game is always a debug build.
        initGame(true);
    }

    /**
     * Returns the record file after creating its folders. With non-null json it first overwrites
     * the file as UTF-8; with null it only returns the file so a test can read it.
     */
    public static File localRecord(String json) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + LOCAL_RECORD);
        file.getParentFile().mkdirs();
        if (json != null) {
            Files.write(file.toPath(), json.getBytes("UTF-8"));
        }
        return file;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
