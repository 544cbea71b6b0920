/*
 * Tests the static entry points Unity calls. init sets up the core on its first call only and
 * loads the saved record, advertising id and manifest. externallySetManifest merges manifests and
 * must survive a restart. The device queries cover emulator, bundle version, device ID, country
 * and proxy. The advertising id is put in Settings.Secure before init because the device ID comes
 * from it, and it is empty when the id is missing or tracking is limited.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.ralvidor.darkmatter.gameservice.manifest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DarkMatterUnityPluginTest {
    static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    /**
     * The device ID the plug-in is expected to return when the advertising id is AD_ID.
     */
    static final String AD_ID_MD5 = "5756ae9022b2ea1e47d84fead75220c8";

    @Test
    public void initSetsUpTheCoreOnceAndLoadsTheSavedState() throws Exception {
        Activity activity = GameHost.start();
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", AD_ID);
        GameHost.localRecord("{\"fileVersion\":\"1.0.1\",\"userInfo\":{\"ralvidorID\":\"R-9\"}}");

        GameHost.initGame(false);
        // This second init with other arguments changes nothing: the game ID, token and debug flag
        // from the first call stay.
        DarkMatterUnityPlugin.init("other", "other-token", true);

        DarkMatter core = DarkMatter.getInstance();
        assertTrue(core.isInitialized());
        assertSame(activity, core.getActivity());
        assertEquals("squash", core.getGameID());
        assertEquals("game-token", core.getGameToken());
        assertFalse(core.isDebugBuild());
        // The core reports exactly one SDK version, its own.
        assertEquals(Collections.singletonList(DarkMatter.SDK_VERSION), core.getSDKVersions());
        assertEquals("1.0", core.getGameVersion());
        assertEquals("R-9", NativeUtilities.getProperty("ralvidorID"));
        assertEquals(AD_ID_MD5, core.getDeviceID());
        assertTrue(manifest.getInstance().isInitialized());
        PlayerPrefs.SetInt("coins", 3);
        assertEquals(3, PlayerPrefs.GetInt("coins"));
    }

    @Test
    public void externallySetManifestIsMergedSavedAndReadAfterARestart() throws Exception {
        GameHost.start();
        GameHost.initGame(true);

        DarkMatterUnityPlugin.externallySetManifest("{\"store\":{\"sale\":\"true\"},\"greeting\":\"hi\"}");
        // Later manifests merge into earlier ones: greeting is replaced, store.sale stays, and the
        // malformed one is ignored.
        DarkMatterUnityPlugin.externallySetManifest("{\"greeting\":\"hello\"}");
        DarkMatterUnityPlugin.externallySetManifest("{broken");
        GameHost.restartGame();

        // The stored string true is read back as Boolean.TRUE.
        assertEquals(Boolean.TRUE, manifest.getInstance().getValue(Boolean.class, false, "store", "sale"));
        assertEquals("hello", manifest.getInstance().getValue(String.class, null, "greeting"));
    }

    @Test
    public void deviceInfoForUnity() throws Exception {
        Activity activity = GameHost.start();
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", AD_ID);
        GameHost.initGame(true);

        assertFalse(DarkMatterUnityPlugin.isSimulator());
        // Setting an emulator build product makes isSimulator return true.
        ShadowBuild.setProduct("sdk_gphone_x86");
        assertTrue(DarkMatterUnityPlugin.isSimulator());
        // The bundle version is the version code as a string, while getGameVersion gives the
        // version name 1.0.
        assertEquals("1", DarkMatterUnityPlugin.getBundleVersion());
        assertEquals(AD_ID_MD5, DarkMatterUnityPlugin.getDeviceID());
        assertEquals("US", DarkMatterUnityPlugin.getCountryCode());
        assertNull(DarkMatterUnityPlugin.getDeviceProxyUri());
        System.setProperty("http.proxyHost", "localhost");
        try {
            assertNull(DarkMatterUnityPlugin.getDeviceProxyUri());
            System.setProperty("http.proxyPort", "8080");
            assertEquals("http://localhost:8080", DarkMatterUnityPlugin.getDeviceProxyUri());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void deviceIdIsEmptyWithoutAnAdvertisingIdOrWhenTrackingIsLimited() throws Exception {
        Activity activity = GameHost.start();
        GameHost.initGame(true);
        // Without an advertising id the result is an empty string, not null.
        assertEquals("", DarkMatterUnityPlugin.getDeviceID());

        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", AD_ID);
        // Tracking limited by limit_ad_tracking=1 also gives an empty ID; restartGame makes init
        // read the settings again.
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        GameHost.restartGame();
        assertEquals("", DarkMatterUnityPlugin.getDeviceID());
    }
}
