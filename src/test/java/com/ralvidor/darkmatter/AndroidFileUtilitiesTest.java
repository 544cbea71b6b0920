/*
 * Tests the file helpers the plug-ins save through, which write and read whole byte arrays. Files
 * go below external storage at a given path, in a named internal folder, or in the cache. Each
 * test begins with GameHost.start, which grants and mounts storage, so external access works until
 * a test takes it away. The size limit is checked for writes and reads. Storage state and
 * permissions are checked against both the helpers and the local record that NativeUtilities keeps
 * on external storage.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileUtilitiesTest {
    /**
     * Five bytes, so a read limit of DATA.length is exactly the file's size.
     */
    private static final byte[] DATA = "saved".getBytes();

    @Test
    public void writesAndReadsExternalInternalAndCacheFiles() throws Exception {
        GameHost.start();

        assertTrue(AndroidFileUtilities.writeBytesToFile("save.dat", "/Squash/", true, DATA));
        assertTrue(AndroidFileUtilities.writeBytesToFile("save.dat", "saves", false, "internal".getBytes()));
        assertTrue(AndroidFileUtilities.writeBytesToCacheFile("cache.dat", DATA));

        assertArrayEquals(DATA, AndroidFileUtilities.getBytesFromFile("save.dat", "/Squash/", true));
        assertArrayEquals("internal".getBytes(), AndroidFileUtilities.getBytesFromFile("save.dat", "saves", false));
        assertArrayEquals(DATA, AndroidFileUtilities.getBytesFromCacheFile("cache.dat"));
        // A delete returns true once, then false because the file is gone, and also false for an
        // empty name.
        assertTrue(AndroidFileUtilities.deleteCacheFile("cache.dat"));
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("cache.dat"));
        assertFalse(AndroidFileUtilities.deleteCacheFile("cache.dat"));
        assertFalse(AndroidFileUtilities.deleteCacheFile(""));
    }

    @Test
    public void filesAtOrOverTheLimitAreNeitherWrittenNorRead() throws Exception {
        GameHost.start();
        // An array exactly DEFAULT_MAX_FILE_SIZE long is refused, so a write must be strictly
        // smaller than the limit.
        byte[] tenMegabytes = new byte[AndroidFileUtilities.DEFAULT_MAX_FILE_SIZE];

        assertFalse(AndroidFileUtilities.writeBytesToFile("big.dat", "/Squash/", true, tenMegabytes));
        assertFalse(AndroidFileUtilities.writeBytesToCacheFile("big.dat", tenMegabytes));

        AndroidFileUtilities.writeBytesToFile("save.dat", "/Squash/", true, DATA);
        AndroidFileUtilities.writeBytesToCacheFile("save.dat", DATA);
        // With a limit of 5 and a 5-byte file the read returns null, and with 6 it returns the
        // data, so a file must be smaller than the limit to be read.
        assertNull(AndroidFileUtilities.getBytesFromFile("save.dat", "/Squash/", true, DATA.length));
        assertNull(AndroidFileUtilities.getBytesFromCacheFile("save.dat", DATA.length));
        assertArrayEquals(DATA, AndroidFileUtilities.getBytesFromFile("save.dat", "/Squash/", true, DATA.length + 1));
    }

    @Test
    public void withoutPermissionOrMountedStorageTheRecordIsNeitherReadNorWritten() throws Exception {
        GameHost.start();
        // The record holds R-1, so the last step can show that the denied save leaves it
        // unchanged.
        GameHost.localRecord("{\"fileVersion\":\"1.0.1\",\"userInfo\":{\"ralvidorID\":\"R-1\"}}");

        // Read-only media counts as readable but not writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(AndroidFileUtilities.isExternalStorageReadable());
        assertFalse(AndroidFileUtilities.isExternalStorageWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, initialize does not load the record, so the ralvidorID property
        // stays null.
        NativeUtilities.initialize();
        assertNull(NativeUtilities.getProperty("ralvidorID"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted but permission is denied, so reads are refused and saveRalvidorID
        // leaves R-1 in the file instead of writing R-2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(AndroidFileUtilities.isExternalStorageReadable());
        NativeUtilities.saveRalvidorID("R-2");
        assertTrue(new String(java.nio.file.Files.readAllBytes(GameHost.localRecord(null).toPath())).contains("R-1"));
    }
}
