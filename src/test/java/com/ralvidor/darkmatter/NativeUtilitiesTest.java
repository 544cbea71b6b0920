/*
 * Checks NativeUtilities against a local JSON record written through GameHost. The record's
 * ralvidorID is reported only when its fileVersion is accepted. Saving a new id rewrites an older
 * record but leaves a newer one unchanged byte for byte. Version orders strings by their numeric
 * parts. The last test reads app and device details, with the manufacturer and model set through
 * ShadowBuild.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest {

    /**
     * Restarts the host, writes a record whose id is "R-" plus the version, and only then
     * initializes, so initialize sees that record; the id read back is null when the record was
     * not taken.
     */
    private static String readRecordWith(String fileVersion) throws Exception {
        GameHost.start();
        GameHost.localRecord("{\"fileVersion\":\"" + fileVersion + "\",\"userInfo\":{\"ralvidorID\":\"R-" + fileVersion + "\"}}");
        NativeUtilities.initialize();
        return NativeUtilities.getProperty("ralvidorID");
    }

    @Test
    public void localRecordIsReadOnlyBetweenItsVersionBounds() throws Exception {
        assertEquals("R-1.0.1", readRecordWith("1.0.1"));
        assertEquals("R-1.9.9", readRecordWith("1.9.9"));
        // 0.0.0 falls below the accepted range and 2.0.0 above it, while 1.0.1 and 1.9.9 are both
        // read.
        assertNull(readRecordWith("0.0.0"));
        assertNull(readRecordWith("2.0.0"));
    }

    @Test
    public void olderRecordIsOverwrittenAndNewerOneKept() throws Exception {
        readRecordWith("1.0.0");
        // The 1.0.0 record is replaced on save: afterwards the file carries version 1.0.1 and the
        // new id.
        NativeUtilities.saveRalvidorID("R-new");
        assertEquals("R-new", NativeUtilities.getProperty("ralvidorID"));
        assertTrue(new String(Files.readAllBytes(GameHost.localRecord(null).toPath())).contains("\"1.0.1\""));

        // 1.10.0 counts as newer than 1.9.9 by its numeric parts, so saving leaves this record and
        // its id alone.
        readRecordWith("1.10.0");
        File record = GameHost.localRecord(null);
        String before = new String(Files.readAllBytes(record.toPath()));
        NativeUtilities.saveRalvidorID("R-new");
        assertEquals("R-1.10.0", NativeUtilities.getProperty("ralvidorID"));
        assertEquals(before, new String(Files.readAllBytes(record.toPath())));
    }

    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as numbers, not text: 10 > 9 although "10" sorts before "9" as a string;
        // missing trailing parts count as 0, so "1.0" equals "1.0.0", and "2" beats "1.9.9" on its
        // first part.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.9")) > 0);
        assertTrue(new Version("1.0.1").compareTo(new Version("1.0.2")) < 0);
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertTrue(new Version("2").compareTo(new Version("1.9.9")) > 0);
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        GameHost.start();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel");

        assertEquals("1.0", NativeUtilities.getGameVersion());
        assertEquals("Squash", NativeUtilities.getApplicationName());
        assertEquals(android.os.Build.VERSION.RELEASE, NativeUtilities.getDeviceOS());
        // The device string joins manufacturer and model with one space.
        assertEquals("Google Pixel", NativeUtilities.getDeviceString());
        assertEquals("English", NativeUtilities.getLanguage());
        // Each byte becomes two lowercase hex digits, so -1, 10 and 0 give ff, 0a and 00.
        assertEquals("ff0a00", NativeUtilities.byteArrayToHex(new byte[] {-1, 10, 0}));
    }
}
