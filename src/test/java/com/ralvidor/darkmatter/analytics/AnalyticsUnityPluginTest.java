/*
 * Checks that initializeFlurry starts a Flurry session with the given key on the activity that
 * GameHost.initGame set up, with Flurry's own logging turned off.
 */
package com.ralvidor.darkmatter.analytics;

import static org.junit.Assert.assertEquals;

import com.ralvidor.darkmatter.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUnityPluginTest {

    @Test
    public void flurrySessionStartsOnTheDarkMatterActivityWithItsLoggingOff() throws Exception {
        GameHost.start();
        GameHost.initGame(true);

        AnalyticsUnityPlugin.initializeFlurry("FLURRY-KEY");

        // FlurryAgent.Builder logs "on" unless told otherwise, so "log off" shows that the plugin
        // disabled it.
        assertEquals("Session started for FLURRY-KEY on android.app.Activity, log off",
                ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
    }
}
