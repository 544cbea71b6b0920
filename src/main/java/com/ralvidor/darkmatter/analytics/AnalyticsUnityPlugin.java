/*
 * Holds a lazily created shared instance and starts Flurry analytics with its logging disabled,
 * bound to the DarkMatter activity and the supplied API key.
 */
package com.ralvidor.darkmatter.analytics;

import com.flurry.android.FlurryAgent;
import com.ralvidor.darkmatter.DarkMatter;

public class AnalyticsUnityPlugin {
    private static AnalyticsUnityPlugin sInstance;

    public static AnalyticsUnityPlugin instance() {
        if (sInstance == null) {
            sInstance = new AnalyticsUnityPlugin();
        }

        return sInstance;
    }

    public static void initializeFlurry(String apiKey) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(DarkMatter.getInstance().getActivity(), apiKey);
    }
}
