/*
 * Checks what PushUnityPlugin sends to the Unity game object named at init: the current push token
 * at init, and each new token that the messaging service receives. The service is built from the
 * app manifest the way Android would start it. Messages sent to Unity are read back from the log,
 * where UnityPlayer.UnitySendMessage writes them as object.method(message).
 */
package com.ralvidor.darkmatter.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralvidor.darkmatter.GameHost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushUnityPluginTest {

    /** The messaging service as Android creates it for the manifest's MESSAGING_EVENT filter. */
    private static PushUnityPlugin messagingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Finds the service that the app declares for Firebase's MESSAGING_EVENT action in its own
        // package; get(0) fails if none is declared.
        ResolveInfo info = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
        // Builds the declared class through Robolectric so that onCreate runs; asSubclass fails
        // unless the class extends PushUnityPlugin.
        return (PushUnityPlugin) Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(PushUnityPlugin.class)).create().get();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void tokenIsSentToUnityAtInitAndWhenANewOneArrives() throws Exception {
        GameHost.start();
        GameHost.initGame(true);

        PushUnityPlugin.init("PushReceiver");
        // Before any token was issued, the init message carries an empty token; the new token
        // follows as a second message.
        messagingService().onNewToken("token-1");

        assertEquals(List.of("PushReceiver._onTokenEvent({\"token\":\"\"})",
                "PushReceiver._onTokenEvent({\"token\":\"token-1\"})"), unityMessages());
    }

    @Test
    public void withNotificationsOffInitSendsNothing() throws Exception {
        GameHost.start();
        GameHost.initGame(true);
        Application app = RuntimeEnvironment.getApplication();
        // With notifications off, init sends no token, yet a token that arrives later still
        // reaches Unity.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        PushUnityPlugin.init("PushReceiver");
        assertEquals(List.of(), unityMessages());

        messagingService().onNewToken("token-2");
        assertEquals(List.of("PushReceiver._onTokenEvent({\"token\":\"token-2\"})"), unityMessages());
    }
}
