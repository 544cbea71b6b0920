/*
 * Bridges a Unity game to the UserVoice feedback SDK through static methods that use
 * UnityPlayer.currentActivity. Initialize parses a JSON string into a UserVoice Config, identifies
 * the user, and merges the caller's custom fields with device details from GetAppName,
 * GetAppVersion and GetDeviceModelName. It then hands the finished config to UserVoice.init. Each
 * Show method opens one UserVoice screen on the same activity, and Log writes every message at
 * debug level under the "Unity" tag.
 */
package com.ralvidor.hearts.libuservoice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UserVoiceAPI {
   
    /**
     * Each optional setting is read only when its key is present and not JSON null, so an absent
     * key leaves the Config default in place. Site, key and the identity strings are trimmed; the
     * secret is passed as given.
     */
    static public void Initialize(String data) {
         
         // The payload carries the API secret and user details, so it is not logged.
         Log("UserVoice json received");
         // Any failure lands in the catch below, which logs only the exception message and skips
         // UserVoice.init. Examples are malformed JSON or a forumId that is not a number.
         try {
             JSONObject json = new JSONObject(data);
             String site = json.isNull("site") ? null : json.getString("site").trim();
             String key = json.isNull("key") ? null : json.getString("key").trim();
             String secret = json.isNull("secret") ? null : json.getString("secret");
             Config config = new Config(site, key, secret);
             if(!json.isNull("forumId")) config.setForumId(json.getInt("forumId"));
             if(!json.isNull("topicId")) config.setTopicId(json.getInt("topicId"));
             if(!json.isNull("showForum")) config.setShowForum(json.getBoolean("showForum"));
             if(!json.isNull("showPostIdea")) config.setShowPostIdea(json.getBoolean("showPostIdea"));
             if(!json.isNull("showContactUs")) config.setShowContactUs(json.getBoolean("showContactUs"));
             if(!json.isNull("showKnowledgeBase")) config.setShowKnowledgeBase(json.getBoolean("showKnowledgeBase"));      
             // guid, name and email each become null when missing, so identifyUser runs even for a
             // payload that has none of them.
             config.identifyUser((json.isNull("guid") ? null : json.getString("guid").trim()), 
                                 (json.isNull("name") ?null :  json.getString("name").trim()),                                                                 
                                 (json.isNull("email") ?null :  json.getString("email").trim()));

            // Each custom field is read with getString and stored under its own key, in a map
            // presized to the number of keys.
            if(!json.isNull("customFields")){
                 JSONObject customFields = json.getJSONObject("customFields");
                 Iterator<String> keys = customFields.keys();
                 Map<String,String> fields = new HashMap<String,String>(customFields.length());              
                 while(keys.hasNext() ) {
                     String fieldKey = keys.next();
                     fields.put(fieldKey, customFields.getString(fieldKey));
                 }
                 config.setCustomFields(fields);
             }
             // These five values are computed on every call, even when the caller already supplied
             // the matching custom field.
             String appName = GetAppName();

             String osVersion = Build.VERSION.RELEASE;

             String appVersion = GetAppVersion();

             String model = GetDeviceModelName();

             String language = Locale.getDefault().getDisplayLanguage();        

             // Fill in device details the caller did not supply itself.
             if (config.getCustomFields() == null) 
             {
                 // When the payload had no customFields object, this gives the defaults below a
                 // map to write into.
                 config.setCustomFields(new HashMap<String, String>());
             }

             // Caller-supplied entries win: if customFields held "app_name" or "language":"fr",
             // that value stays and the computed one is dropped.
             if (!config.getCustomFields().containsKey("app_name")) 
             {
                config.getCustomFields().put("app_name", appName);
             }

             if (!config.getCustomFields().containsKey("os_version")) 
             {
                config.getCustomFields().put("os_version", osVersion);
             }

             if (!config.getCustomFields().containsKey("device")) 
             {
                config.getCustomFields().put("device", model);
             }

             if (!config.getCustomFields().containsKey("app_version")) 
             {
                config.getCustomFields().put("app_version", appVersion);
             }

             if (!config.getCustomFields().containsKey("language")) 
             {
                // getDisplayLanguage names the language in the default locale, e.g. "English" on
                // an English-speaking device.
                config.getCustomFields().put("language", language);
             }
    
             Log("Start init uservoice");
             UserVoice.init(config, UnityPlayer.currentActivity);
           
         }
         catch (Exception ex) {
             Log(ex.getMessage());
         }
    }

    /**
     * Looks up the label of this app's own package. It returns an empty string if that package
     * name cannot be found.
     */
    private static String GetAppName () {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        final PackageManager packageManager = context.getPackageManager();

        ApplicationInfo appInfo;

        try {
            appInfo = packageManager.getApplicationInfo(
                                                        context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return "";
        }


        return String.valueOf(appInfo != null ? packageManager
                                         .getApplicationLabel(appInfo) : "Unknown");
    }

    /**
     * Returns versionName of the running package, or an empty string if the lookup throws
     * NameNotFoundException.
     */
    public static String GetAppVersion() {

        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        PackageInfo pInfo;

        try {
            pInfo = context.getPackageManager().getPackageInfo(
                                                               context.getPackageName(), 0);

        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return "";
        }


        return pInfo.versionName;
    }


    /**
     * Avoids repeating the maker: with manufacturer "Maker", model "Maker One" returns "Maker One"
     * and model "One" also gives "Maker One". The check is case-sensitive, so manufacturer "maker"
     * with model "Maker One" yields "maker Maker One".
     */
    public static String GetDeviceModelName () {
        final String manufacturer = Build.MANUFACTURER;

        final String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
       
    /**
     * Each Show method passes UnityPlayer.currentActivity to one UserVoice launch call and catches
     * nothing, so any exception from the launch reaches the caller.
     */
    static public void ShowUserVoice () {
         UserVoice.launchUserVoice(UnityPlayer.currentActivity);
    }
    
    static public void ShowUserVoiceForum () {
         UserVoice.launchForum(UnityPlayer.currentActivity);
    }  
    
    static public void ShowUserVoiceContactUsForm () {
         UserVoice.launchContactUs(UnityPlayer.currentActivity);
    }  
    
    static public void ShowUserVoiceNewIdea () {
         UserVoice.launchPostIdea(UnityPlayer.currentActivity);
    }  
    
    /**
     * Every line gets the "UserVoiceAPI-" prefix, e.g. "UserVoiceAPI-Start init uservoice", so it
     * can be picked out among other "Unity" debug output.
     */
    static public void Log(String message) {
         Log.d("Unity",  "UserVoiceAPI-" + message);
    }
}
