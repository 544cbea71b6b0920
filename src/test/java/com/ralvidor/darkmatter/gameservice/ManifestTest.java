/*
 * Checks the manifest singleton. getValue walks nested keys of the JSON and either converts the
 * leaf to the asked type or falls back to the default. The expiry period read from the manifest
 * decides when the manifest has elapsed. The server time is estimated from timestamps kept in
 * PlayerPrefs under the PREFS prefix, which the tests set directly before restarting or resetting
 * so the singleton rereads them. An invalidated manifest is gone after a restart.
 */
package com.ralvidor.darkmatter.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvidor.darkmatter.GameHost;
import com.ralvidor.darkmatter.PlayerPrefs;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private static final String PREFS = "Ralvidor.Libraries.DarkMatter.Manifest.";
    private static final String EXPIRY = PREFS + "manifestExpiryTimestamp";

    /**
     * Starts the host and game, loads the JSON into the singleton unless it is null, and returns
     * the singleton.
     */
    private static manifest started(String json) throws Exception {
        GameHost.start();
        GameHost.initGame(true);
        if (json != null) {
            manifest.getInstance().externallySetManifest(json);
        }
        return manifest.getInstance();
    }

    @Test
    public void getValueWalksNestedKeysAndConvertsTypes() throws Exception {
        manifest mf = started("{\"shop\":{\"price\":\"12\",\"open\":\"true\",\"name\":\"x\",\"deal\":{\"a\":\"b\"}},\"level\":5}");

        // The string "12" becomes 12 and "true" becomes TRUE, while the number 5 reads as "5" or
        // as 5L.
        assertEquals(Integer.valueOf(12), mf.getValue(Integer.class, 0, "shop", "price"));
        assertEquals(Boolean.TRUE, mf.getValue(Boolean.class, false, "shop", "open"));
        assertEquals("5", mf.getValue(String.class, null, "level"));
        assertEquals(Long.valueOf(5), mf.getValue(Long.class, 1L, "level"));
        assertEquals("b", mf.getValue(JSONObject.class, null, "shop", "deal").getString("a"));
    }

    @Test
    public void getValueFallsBackToTheDefault() throws Exception {
        manifest mf = started("{\"shop\":{\"name\":\"x\"},\"level\":5}");

        assertEquals("none", mf.getValue(String.class, "none", "shop", "missing"));
        assertNull(mf.getValue(String.class, null, "missing", "name"));
        // level is the number 5, not an object, so walking into it for name gives the default;
        // likewise "x" cannot become an Integer, so 9 comes back.
        assertEquals("none", mf.getValue(String.class, "none", "level", "name"));
        assertEquals(Integer.valueOf(9), mf.getValue(Integer.class, 9, "shop", "name"));
        // With no keys given, the default comes back.
        assertEquals("none", mf.getValue(String.class, "none"));
    }

    @Test
    public void expiryPeriodComesFromTheManifest() throws Exception {
        manifest mf = started("{\"manifest\":{\"expiryPeriod\":0}}");
        assertFalse(mf.hasManifestExpiryElapsed());
        // Applying the manifest's expiryPeriod of 0 and dropping the stored expiry makes
        // preInitialize report the period elapsed; just after the manifest was set, it was not.
        mf.updateValuesFromManifest(mf);
        PlayerPrefs.DeleteKey(EXPIRY);
        mf.preInitialize();
        assertTrue(mf.hasManifestExpiryElapsed());

        GameHost.restartGame();
        PlayerPrefs.DeleteKey(EXPIRY);
        manifest.getInstance().preInitialize();
        assertTrue(manifest.getInstance().hasManifestExpiryElapsed());

        // An expiry stored 60000 ms in the past counts as elapsed for a freshly reset instance.
        PlayerPrefs.SetString(EXPIRY, Long.toString(new Date().getTime() - 60000));
        manifest.reset();
        manifest.getInstance().preInitialize();
        assertTrue(manifest.getInstance().hasManifestExpiryElapsed());
    }

    @Test
    public void serverTimeIsEstimatedFromTheLastCheck() throws Exception {
        started(null);
        // With no last check stored, no server time can be estimated.
        assertNull(manifest.getInstance().getCurrentServerTimestamp());

        PlayerPrefs.SetString(PREFS + "timeOfLastCheck", Long.toString(new Date().getTime() - 60000));
        PlayerPrefs.SetString(PREFS + "lastServerTimestamp", "1000000");
        GameHost.restartGame();
        // A last check 60000 ms ago with a server time of 1000000 ms then gives 1000000 + 60000 =
        // 1060000; the upper bound leaves 10 s for the test itself to run.
        long estimate = manifest.getInstance().getCurrentServerTimestamp().getTime();
        assertTrue(estimate >= 1060000 && estimate < 1070000);

        // A last check in the future gives no estimate at all.
        PlayerPrefs.SetString(PREFS + "timeOfLastCheck", Long.toString(new Date().getTime() + 60000));
        GameHost.restartGame();
        assertNull(manifest.getInstance().getCurrentServerTimestamp());
    }

    @Test
    public void invalidatedManifestIsNotReadAfterARestart() throws Exception {
        manifest mf = started("{\"greeting\":\"hi\"}");
        // Invalidating leaves the loaded values readable in this instance; the manifest is missing
        // only after a restart.
        mf.invalidateManifest();
        assertEquals("hi", mf.getValue(String.class, null, "greeting"));

        GameHost.restartGame();
        assertFalse(manifest.getInstance().hasManifest());

        manifest.getInstance().externallySetManifest("{\"greeting\":\"hi\"}");
        // A manifest set after invalidation is not there either once the singleton is reset.
        manifest.reset();
        assertFalse(manifest.getInstance().hasManifest());
    }
}
