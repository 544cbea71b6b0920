// Stand-in for the UserVoice SDK: each launch opens that page of the configured site in a viewer; nothing opens before init.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

/**
 * Every launch method builds an https address on the configured site and passes it to an
 * ACTION_VIEW intent, unlike the UserVoice SDK, whose launch methods open the SDK's own in-app
 * screens.
 */
public class UserVoice {
    private static Config sConfig;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        if (!initialized()) return;
        StringBuilder sections = new StringBuilder();
        if (sConfig.showForum) sections.append("forum,");
        if (sConfig.showPostIdea) sections.append("idea,");
        if (sConfig.showContactUs) sections.append("contact,");
        if (sConfig.showKnowledgeBase) sections.append("kb,");
        open(context, site().appendQueryParameter("forum", String.valueOf(sConfig.forumId))
                .appendQueryParameter("topic", String.valueOf(sConfig.topicId))
                .appendQueryParameter("show", sections.toString()));
    }

    public static void launchForum(Context context) {
        if (!initialized()) return;
        open(context, forum());
    }

    public static void launchContactUs(Context context) {
        if (!initialized()) return;
        Uri.Builder page = user(site().appendPath("contact"));
        if (sConfig.getCustomFields() != null) {
            for (Map.Entry<String, String> field : sConfig.getCustomFields().entrySet()) {
                page.appendQueryParameter("custom_fields[" + field.getKey() + "]", field.getValue());
            }
        }
        open(context, page);
    }

    public static void launchPostIdea(Context context) {
        if (!initialized()) return;
        open(context, user(forum().appendPath("ideas").appendPath("new")));
    }

    private static boolean initialized() {
        if (sConfig == null) {
            Log.w("UserVoice", "UserVoice.init has not been called");
        }
        return sConfig != null;
    }

    private static Uri.Builder site() {
        return new Uri.Builder().scheme("https").authority(sConfig.site).path("/");
    }

    private static Uri.Builder forum() {
        return site().appendPath("forums").appendPath(String.valueOf(sConfig.forumId));
    }

    private static Uri.Builder user(Uri.Builder page) {
        if (sConfig.guid != null) page.appendQueryParameter("guid", sConfig.guid);
        if (sConfig.name != null) page.appendQueryParameter("name", sConfig.name);
        if (sConfig.email != null) page.appendQueryParameter("email", sConfig.email);
        return page;
    }

    private static void open(Context context, Uri.Builder page) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
    }
}
