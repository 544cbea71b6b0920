/*
 * Checks that PlayerPrefs drops writes and answers with defaults (null, 0, false) until initialize
 * has run. Afterwards strings, ints and booleans round-trip, DeleteKey removes one key and
 * DeleteAll removes all of them.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerPrefsTest {

    @Test
    public void defaultsBeforeInitializeAndWritesIgnored() throws Exception {
        GameHost.start();
        PlayerPrefs.SetString("name", "Ann");
        PlayerPrefs.SetInt("coins", 5);

        assertNull(PlayerPrefs.GetString("name"));
        assertEquals(0, PlayerPrefs.GetInt("coins"));
        assertFalse(PlayerPrefs.GetBoolean("sound"));
        assertFalse(PlayerPrefs.HasKey("name"));

        // Writes made before initialize are not kept for later: the key is still absent once
        // initialized.
        PlayerPrefs.initialize();
        assertFalse(PlayerPrefs.HasKey("name"));
    }

    @Test
    public void storesStringsIntsAndBooleans() throws Exception {
        GameHost.start();
        PlayerPrefs.initialize();
        PlayerPrefs.SetString("name", "Ann");
        PlayerPrefs.SetInt("coins", 5);
        PlayerPrefs.SetBoolean("sound", true);

        assertEquals("Ann", PlayerPrefs.GetString("name"));
        assertEquals(5, PlayerPrefs.GetInt("coins"));
        assertTrue(PlayerPrefs.GetBoolean("sound"));

        PlayerPrefs.DeleteKey("name");
        assertFalse(PlayerPrefs.HasKey("name"));
        assertTrue(PlayerPrefs.HasKey("coins"));
        PlayerPrefs.DeleteAll();
        assertFalse(PlayerPrefs.HasKey("coins"));
        // After DeleteAll a boolean read falls back to false, the same default as an unknown key.
        assertFalse(PlayerPrefs.GetBoolean("sound"));
    }
}
