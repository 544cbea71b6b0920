/*
 * Checks whether another app is installed, using the package manager of the Activity that Unity
 * currently holds. Both public checks pass a package name to one private lookup.
 */
package com.ralvidor.android.passportrummy;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class NativeLib {

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static  boolean isP10ProInstalled() {
        // currentActivity must be set before either check runs.
        Activity activity = UnityPlayer.currentActivity;
        PackageManager packageManager = activity.getPackageManager();
        return isPackageInstalled("com.ralvidor.phase10", packageManager);
    }

    public static  boolean hasInstalled(String bundleID) {
        Activity activity = UnityPlayer.currentActivity;
        PackageManager packageManager = activity.getPackageManager();
        return isPackageInstalled(bundleID, packageManager);
    }

}
