/*
 * Checks that UserVoiceAPI.Initialize turns a JSON config into UserVoice settings and that each
 * Show call opens the matching UserVoice web page, read from the data URI of the next activity
 * started. The config carries padded site and name values, numeric ids, a hidden forum and custom
 * fields, and Initialize adds device, OS, app version and language fields to them. Bad JSON is
 * expected only to be logged, with no page opened.
 */
package com.ralvidor.hearts.libuservoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import com.ralvidor.darkmatter.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserVoiceAPITest {
    private static final String CONFIG = "{\"site\":\" squash.uservoice.com \",\"key\":\"k\",\"secret\":\"s\","
            + "\"forumId\":12,\"topicId\":3,\"showForum\":false,\"guid\":\"g-1\",\"name\":\" Ann \",\"email\":\"ann@example.com\","
            + "\"customFields\":{\"app_name\":\"Squash Deluxe\",\"level\":5}}";

    /**
     * Runs the Show call, then takes the data URI of the activity it started;
     * getNextStartedActivity consumes that intent, so each call sees only its own page.
     */
    private static Uri opened(Activity activity, Runnable show) {
        show.run();
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void initializeHandsTheConfigWithDeviceDefaultsToUserVoice() throws Exception {
        Activity activity = GameHost.start();
        UserVoiceAPI.Initialize(CONFIG);

        Uri contact = opened(activity, UserVoiceAPI::ShowUserVoiceContactUsForm);
        assertEquals("https://squash.uservoice.com/contact", contact.buildUpon().clearQuery().build().toString());
        assertEquals("g-1", contact.getQueryParameter("guid"));
        // " Ann " arrives trimmed.
        assertEquals("Ann", contact.getQueryParameter("name"));
        assertEquals("ann@example.com", contact.getQueryParameter("email"));
        assertEquals("Squash Deluxe", contact.getQueryParameter("custom_fields[app_name]"));
        // The numeric field 5 is passed as the string "5".
        assertEquals("5", contact.getQueryParameter("custom_fields[level]"));
        // These four custom fields are not in CONFIG; they come from the device and the app.
        assertEquals(Build.VERSION.RELEASE, contact.getQueryParameter("custom_fields[os_version]"));
        assertEquals("robolectric", contact.getQueryParameter("custom_fields[device]"));
        assertEquals("1.0", contact.getQueryParameter("custom_fields[app_version]"));
        assertEquals("English", contact.getQueryParameter("custom_fields[language]"));
    }

    @Test
    public void eachShowOpensItsUserVoicePage() throws Exception {
        Activity activity = GameHost.start();
        UserVoiceAPI.Initialize(CONFIG);

        Uri portal = opened(activity, UserVoiceAPI::ShowUserVoice);
        assertEquals("/", portal.getPath());
        assertEquals("12", portal.getQueryParameter("forum"));
        assertEquals("3", portal.getQueryParameter("topic"));
        // showForum is false, so "forum" is left out of the list, and each shown item is followed
        // by a comma, the last one included.
        assertEquals("idea,contact,kb,", portal.getQueryParameter("show"));
        // The forum pages put forumId 12 in their path.
        assertEquals("/forums/12", opened(activity, UserVoiceAPI::ShowUserVoiceForum).getPath());
        assertEquals("/forums/12/ideas/new", opened(activity, UserVoiceAPI::ShowUserVoiceNewIdea).getPath());
    }

    @Test
    public void invalidConfigIsOnlyLogged() throws Exception {
        Activity activity = GameHost.start();
        UserVoiceAPI.Initialize("{\"site\":");
        UserVoiceAPI.ShowUserVoice();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The parse error reaches the second line logged under the Unity tag, prefixed with
        // "UserVoiceAPI-".
        assertTrue(ShadowLog.getLogsForTag("Unity").get(1).msg.startsWith("UserVoiceAPI-"));
    }
}
