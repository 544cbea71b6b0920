/*
 * Checks that NativeLib sees a package only once the package manager knows it. Before the shadow
 * installs a PackageInfo named com.ralvidor.phase10, isP10ProInstalled is false. Afterwards it and
 * hasInstalled for that name are true, while an unknown name stays false.
 */
package com.ralvidor.android.passportrummy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.ralvidor.darkmatter.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

    @Test
    public void onlyAnInstalledPackageCounts() throws Exception {
        Activity activity = GameHost.start();
        assertFalse(NativeLib.isP10ProInstalled());

        PackageInfo phase10 = new PackageInfo();
        phase10.packageName = "com.ralvidor.phase10";
        // The shadow package manager holds this PackageInfo from now on, so only the calls below
        // this line see it.
        shadowOf(activity.getPackageManager()).installPackage(phase10);

        assertTrue(NativeLib.isP10ProInstalled());
        assertTrue(NativeLib.hasInstalled("com.ralvidor.phase10"));
        assertFalse(NativeLib.hasInstalled("com.example.missing"));
    }
}
