// Stand-in for the Flurry analytics agent: starts a session for an API key on a context and reports it in the Android log.
package com.flurry.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class FlurryAgent {
    public static class Builder {
        private boolean mLogEnabled = true;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (context == null || TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("Flurry needs a context and an API key");
            }
            Log.i("FlurryAgent", "Session started for " + apiKey + " on " + context.getClass().getName()
                    + ", log " + (mLogEnabled ? "on" : "off"));
        }
    }
}
