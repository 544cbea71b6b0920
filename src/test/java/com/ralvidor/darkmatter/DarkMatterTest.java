/*
 * Tests the DarkMatter core singleton. It covers how the ralvidor ID moves between PlayerPrefs and
 * the shared local record, what reset keeps and clears, which game token a build type selects, and
 * how log levels are mapped and filtered. GameHost.start gives each test fresh static state.
 * restartGame drops the in-memory core and manifest and calls init again while leaving prefs and
 * files, which is how a new launch or a second game is imitated.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.util.Log;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DarkMatterTest {

    @Test
    public void ralvidorIdIsKeptInPlayerPrefsAndTheSharedLocalRecord() throws Exception {
        GameHost.start();
        GameHost.initGame(true);

        DarkMatter.getInstance().setRalvidorID("R-1");
        assertEquals("R-1", PlayerPrefs.GetString(DarkMatter.PREFSKEY_MAGMICID));
        // The record is UTF-8 JSON with fileVersion 1.0.1 and the ID under userInfo.ralvidorID.
        JSONObject record = new JSONObject(new String(Files.readAllBytes(GameHost.localRecord(null).toPath()), "UTF-8"));
        assertEquals("1.0.1", record.getString("fileVersion"));
        assertEquals("R-1", record.getJSONObject("userInfo").getString("ralvidorID"));

        // Another game on the device has no prefs yet: it takes the ID from the record and keeps it.
        PlayerPrefs.DeleteAll();
        GameHost.restartGame();
        assertEquals("R-1", DarkMatter.getInstance().getRalvidorID());
        assertEquals("R-1", PlayerPrefs.GetString(DarkMatter.PREFSKEY_MAGMICID));
    }

    @Test
    public void ralvidorIdLookupRunsOncePerInstance() throws Exception {
        GameHost.start();
        GameHost.initGame(true);
        // No record exists yet, so the lookup finds no ID.
        assertNull(DarkMatter.getInstance().getRalvidorID());

        GameHost.localRecord("{\"fileVersion\":\"1.0.1\",\"userInfo\":{\"ralvidorID\":\"R-5\"}}");
        // Writing the record and re-initializing NativeUtilities does not change the core's
        // answer; the core only looks again once restartGame makes a new instance.
        NativeUtilities.initialize();
        assertNull(DarkMatter.getInstance().getRalvidorID());

        GameHost.restartGame();
        assertEquals("R-5", DarkMatter.getInstance().getRalvidorID());
    }

    @Test
    public void userIdAndGameTokenByBuildTypeAndReset() throws Exception {
        Activity activity = GameHost.start();
        GameHost.initGame(true);
        DarkMatter core = DarkMatter.getInstance();
        core.setUserID("player-1");

        // reset clears the initialized flag, game ID and token, but the activity from
        // preInitialize and the user ID set above are still there afterwards.
        DarkMatter.reset();
        core = DarkMatter.getInstance();
        assertFalse(core.isInitialized());
        assertSame(activity, core.getActivity());
        assertNull(core.getGameID());
        assertNull(core.getGameToken());
        assertEquals("player-1", core.getUserID());

        // Only the debug flag changes between these two calls, and it picks the token: true gives
        // dev and false gives prod.
        core.initialize("squash", "dev", "prod", "2.0", true);
        assertEquals("dev", core.getGameToken());
        core.initialize("squash", "dev", "prod", "2.0", false);
        assertEquals("prod", core.getGameToken());
    }

    @Test
    public void logLevelsMapToAndroidLogLevels() throws Exception {
        GameHost.start();
        // Level 0 maps to VERBOSE and ASSERT to ERROR. 42 is not a level, so nothing goes under
        // the caller's tag and an ERROR goes to DarkMatter.native.Log instead. That leaves 4
        // entries for core from 5 calls.
        DarkMatter.Log(0, "core", "zero", null);
        DarkMatter.Log(Log.INFO, "core", "info", null);
        DarkMatter.Log(Log.WARN, "core", "warn", null);
        DarkMatter.Log(Log.ASSERT, "core", "assert", null);
        DarkMatter.Log(42, "core", "unknown", null);

        assertEquals(4, ShadowLog.getLogsForTag("DarkMatter.native.core").size());
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("DarkMatter.native.core").get(0).type);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("DarkMatter.native.core").get(1).type);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("DarkMatter.native.core").get(2).type);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DarkMatter.native.core").get(3).type);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DarkMatter.native.Log").get(0).type);
    }

    @Test
    public void buildTypeSetsTheLowestLevelLogged() throws Exception {
        GameHost.start();
        // A release build logs only ERROR, so warn is dropped. Initializing again as debug lowers
        // the threshold to DEBUG, so debug is logged but 0, which logs as VERBOSE, is still
        // dropped.
        GameHost.initGame(false);
        DarkMatter.Log(Log.WARN, "game", "warn", null);
        DarkMatter.Log(Log.ERROR, "game", "error", null);
        DarkMatter.getInstance().initialize("squash", "dev", "prod", "2.0", true);
        DarkMatter.Log(0, "game", "verbose", null);
        DarkMatter.Log(Log.DEBUG, "game", "debug", null);

        assertEquals(Arrays.asList("error", "debug"),
                ShadowLog.getLogsForTag("DarkMatter.native.game").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
