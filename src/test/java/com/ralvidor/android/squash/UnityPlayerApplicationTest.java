/*
 * Checks what Android starts from the packaged manifest and resources. The application must be a
 * UnityPlayerApplication that is also a MultiDexApplication, with package
 * com.ralvidor.android.squash, version name 1.0, version code 1 and the label Squash.
 */
package com.ralvidor.android.squash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.multidex.MultiDexApplication;

import com.ralvidor.android.config.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerApplicationTest {

    @Test
    public void androidStartsTheApplicationThatTheManifestNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);

        assertTrue(app instanceof UnityPlayerApplication);
        assertTrue(app instanceof MultiDexApplication);
        assertEquals("com.ralvidor.android.squash", app.getPackageName());
        assertEquals("1.0", info.versionName);
        assertEquals(1, info.versionCode);
        assertEquals("Squash", app.getApplicationInfo().loadLabel(pm).toString());
        // The app's C2D_MESSAGE permission must have signature protection, so only apps signed
        // with the same key can hold it.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).getProtection());
        // Resolving the entry name proves that network_security_config is packaged as an XML
        // resource.
        assertEquals("network_security_config", app.getResources().getResourceEntryName(R.xml.network_security_config));
    }
}
