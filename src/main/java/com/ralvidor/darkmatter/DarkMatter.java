package com.ralvidor.darkmatter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The DarkMatter core - should be initialized so that Ralvidor systems can be
 * used to their max potential
 */
public class DarkMatter
{
    private static final String DARKMATTER_LOG_TAG = "DarkMatter.native.";

    public static final String SDK_VERSION = "DarkMatter::4.1.0.0";

    /**
     * Created on the first getInstance call and replaced by reset.
     */
    private static DarkMatter _instance;

    private boolean _initialized;
    private String _gameID;
    private String _devToken;
    private String _prodToken;
    private boolean _isDebugBuild;
    /**
     * Static, so it outlives reset. initialize sets it to DEBUG or ERROR.
     */
    private static int _logLevel = Log.VERBOSE;
    private List<String> _sdkVersions = new ArrayList<String>();
    private Activity _mainActivity;

    private boolean _checkedCachedMID;
    private String _ralvidorID = null;
    private String _userID = null;
    private String _deviceID = null;
    private String _platformID;
    private String _gameVersion;

    public static final String PREFSKEY_MAGMICID = "Ralvidor.Libraries.DarkMatter.Analytics.RalvidorID";
    public static final String PREFSKEY_USERID = "Ralvidor.Libraries.DarkMatter.UserID";
    public static final String PREFSKEY_SEND_ANALYTICS = "Ralvidor.Libraries.SendAnalytics";

    /** Check if we're initialized */
    public boolean isInitialized() { return _initialized; }

    /** Check if the build is a debug build or production build */
    public boolean isDebugBuild(){
        return _isDebugBuild;
    }

    /** Get the list of SDK versions */
    public List<String> getSDKVersions(){
        // Returns the internal list itself, so changes made by callers affect it.
        return _sdkVersions;
    }

    /** Get the main Activity */
    public Activity getActivity() { return _mainActivity; }

    /**
     * Get the current instance of the DarkMatter Core
     * @return - the instance of the DarkMatter Core
     */
    public static DarkMatter getInstance()
    {
        if(_instance == null)
        {
            _instance = new DarkMatter();
        }

        return _instance;
    }

    /**
     * Keeps only the main activity. The ID, tokens, SDK list and the initialized flag start over,
     * so initialize must run again.
     */
    public static void reset() {
        Activity activity = getInstance()._mainActivity;
        _instance = new DarkMatter();
        _instance.preInitialize(activity);
    }

    public String getRalvidorID(){
        // The cached lookup runs at most once per instance. If it ends with null, only setRalvidorID
        // or reset changes the result.
        if (NativeUtilities.isNullOrEmpty(_ralvidorID) && !_checkedCachedMID) {
            _checkedCachedMID = true;

            if(PlayerPrefs.HasKey(PREFSKEY_MAGMICID)) {

                _ralvidorID = PlayerPrefs.GetString(PREFSKEY_MAGMICID);

                // Ralvidor ID was not saved in prefs, so try NativeUtilities
                if (NativeUtilities.isNullOrEmpty(_ralvidorID)) {
                    _ralvidorID = NativeUtilities.getRalvidorID();
                    // if it's still empty, make it null so we can try again
                    if (NativeUtilities.isNullOrEmpty(_ralvidorID)) {
                        _ralvidorID = null;
                    }
                }
            } else
            {
                // With no saved key, whatever NativeUtilities returns is stored to both places
                // right away.
                setRalvidorID(NativeUtilities.getRalvidorID());
            }
        }

        return _ralvidorID;
    }

    public void setRalvidorID(String mid)
    {
        _ralvidorID = mid;

        // Writes the value to both NativeUtilities and PlayerPrefs, so the two stay in step.
        NativeUtilities.saveRalvidorID(_ralvidorID);
        PlayerPrefs.SetString(PREFSKEY_MAGMICID, _ralvidorID);
    }

    public String getUserID() {
        // Prefs are read again on every call while the cached value is empty.
        if (NativeUtilities.isNullOrEmpty(_userID) && PlayerPrefs.HasKey(PREFSKEY_USERID)) {
            _userID = PlayerPrefs.GetString(PREFSKEY_USERID);
        }

        return _userID;
    }

    public void setUserID(String uid)
    {
        _userID = uid;

        PlayerPrefs.SetString(PREFSKEY_USERID, _userID);
    }


    public String getDeviceID() {
        // Queried again on each call until a non-empty value comes back.
        if (NativeUtilities.isNullOrEmpty(_deviceID)) {
            _deviceID = NativeUtilities.getDeviceID();
        }

        return _deviceID;
    }

    public String getGameVersion() {
        return _gameVersion;
    }


    /** Get the platform ID */
    public String getPlatformID()
    {
        return _platformID;
    }
    public void setPlatformID(String data)
    {
        _platformID = data;
    }


    public String getGameID(){
        return _gameID;
    }
    public void setGameID(String data)
    {
        _gameID = data;
    }

    /** Get the game token used for setting up the environment */
    public String getGameToken()
    {
        // Picks a token by the flag set in initialize. Before initialize, both tokens are null.
        return _isDebugBuild ? _devToken : _prodToken;
    }

    public void preInitialize(Activity activity)
    {
        _mainActivity = activity;
    }
    /**
     * Prepare the DarkMatter Core for use
     * @param gameID - the id of the game as given by ralvidor
     */
    public void initialize(String gameID, String devToken, String prodToken, boolean debugBuild)
    {
        // The game version comes from NativeUtilities when the caller does not supply one.
        initialize(gameID, devToken, prodToken, NativeUtilities.getGameVersion(), debugBuild);
    }

    public void initialize(String gameID, String devToken, String prodToken, String gameVersion, boolean debugBuild)
    {
        Log(Log.DEBUG, "core", "initialize", null);

        _gameID = gameID;
        _devToken = devToken;
        _prodToken = prodToken;
        _gameVersion = gameVersion;
        _isDebugBuild = debugBuild;
        // Debug builds keep DEBUG and above; other builds keep only ERROR.
        _logLevel = debugBuild ? Log.DEBUG : Log.ERROR;

        // Appends every time, so calling initialize twice lists SDK_VERSION twice.
        addSDKVersion(SDK_VERSION);

        PlayerPrefs.initialize();
        NativeUtilities.initialize();
        // Set last, so isInitialized is true only after both subsystems initialized without
        // throwing.
        _initialized = true;
    }

    /** add the SDK version to the list */
    public void addSDKVersion(String version)
    {
        _sdkVersions.add(version);
    }

    public static void Log(int logLevel, String domain, String stringData, Throwable exceptionData)
    {
        // Level 0 is treated as VERBOSE and ASSERT as ERROR. The tag is the prefix plus domain,
        // for example "DarkMatter.native.core". Known levels below the one initialize set are dropped.
        int level = logLevel == 0 ? Log.VERBOSE : logLevel;
        if(level >= Log.VERBOSE && level < _logLevel) {
            return;
        }

        if(logLevel == 0 || logLevel == Log.VERBOSE) {
            Log.v(DARKMATTER_LOG_TAG + domain, stringData, exceptionData);
        } else if(logLevel == Log.DEBUG) {
            Log.d(DARKMATTER_LOG_TAG + domain, stringData, exceptionData);
        } else if(logLevel == Log.INFO) {
            Log.i(DARKMATTER_LOG_TAG + domain, stringData, exceptionData);
        } else if(logLevel == Log.WARN) {
            Log.w(DARKMATTER_LOG_TAG + domain, stringData, exceptionData);
        } else if(logLevel == Log.ERROR || logLevel == Log.ASSERT) {
            Log.e(DARKMATTER_LOG_TAG + domain, stringData, exceptionData);
        } else {
            // An unknown level drops the message and logs this error instead.
            Log.e(DARKMATTER_LOG_TAG + "Log", "Error - unsupported log level.");
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always reports the result as not handled.
        return false;
    }
}
