/*
 * Forwards the device's Firebase push token to a Unity game object as JSON of the form {"token":
 * "..."} through the "_onTokenEvent" message. init records the target object name, marks the
 * plugin ready and sends the token at once if notifications are enabled. onNewToken resends
 * whenever Firebase issues a new token. All state lives on the static instance(), which
 * Android-created service objects share.
 */
package com.ralvidor.darkmatter.push;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralvidor.darkmatter.DarkMatter;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class PushUnityPlugin extends FirebaseMessagingService {
    private static String TAG = "PushUnityPlugin";

    private static PushUnityPlugin sInstance = null;
    /**
     * Volatile so that values written by init are seen by the thread that delivers onNewToken.
     */
    private volatile String mObjectName = "";
    private String key_token = "token";
    private volatile boolean initialized = false;

    public static synchronized PushUnityPlugin instance() {
        if (sInstance == null) {
            sInstance = new PushUnityPlugin();
        }
        return sInstance;
    }

    public static void init(String objectName) {
        instance().mObjectName = objectName;
        instance().initialized = true;
        NotificationManagerCompat manager = NotificationManagerCompat.from(DarkMatter.getInstance().getActivity());
        if (manager.areNotificationsEnabled()) {
            instance().getAndSendToken();
            Log.v(TAG, "Init:Notifications enabled checking token.");
        } else {
            Log.v(TAG, "Init:Notifications disabled.");
        }
    }

    public void getAndSendToken() {
        // Reads instance() rather than this, since the service object Android creates never has
        // init's fields set; until init runs, nothing is sent.
        if (!instance().initialized || TextUtils.isEmpty(instance().mObjectName)) {
            return;
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        JSONObject payload = new JSONObject();
        // Keeps "{}" as the payload if put fails, so Unity still gets a message.
        String json = payload.toString();
        try {
            // A null token is sent as an empty string.
            payload.put(key_token, token != null ? token : "");
            json = payload.toString();
            Log.v(TAG, "token received");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        UnityPlayer.UnitySendMessage(instance().mObjectName, "_onTokenEvent", json);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", "new token received");
        getAndSendToken();
    }
}
