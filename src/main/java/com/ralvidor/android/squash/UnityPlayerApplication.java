/*
 * Application class built on the multidex base, and onCreate only calls the superclass.
 */
package com.ralvidor.android.squash;

import androidx.multidex.MultiDexApplication;

public class UnityPlayerApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
