package com.ralvidor.darkmatter.gameservice;

import android.util.Log;

import com.ralvidor.darkmatter.AndroidFileUtilities;
import com.ralvidor.darkmatter.DarkMatter;
import com.ralvidor.darkmatter.JSONHelper;
import com.ralvidor.darkmatter.PlayerPrefs;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton holding the manifest map loaded from the cache file, plus the prefs that track server
 * time, last check and on-device expiry.
 */
public class manifest {
    /**
     * Keys used inside the manifest data
     */
    private static final String TIMESTAMP_MF_KEY = "timestamp";
    private static final String PID_MF_KEY = "pid";
    private static final String MID_MF_KEY = "mid";
    private static final String MANIFEST_MF_KEY = "manifest";
    private static final String USERTYPES_MF_KEY = "usertypes";
    private static final String NEW_MANIFEST_MF_KEY = "new_manifest";
    private static final String MANIFEST_HASH_MF_KEY = "manifest_hash";
    private static final String MANIFEST_MF_EXPIRY_PERIOD_KEY = "expiryPeriod";

    private static final String MANIFEST_BASE_GET_URL = "/manifest/";
    private static final String MANIFEST_HAS_NEW_URL = "hasnew/";

    /**
     * Key of PlayerPref keeping the last timestamp received from the server
     */
    private static final String LAST_SERVER_TIME_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.lastServerTimestamp";
    /**
     * Key of PlayerPref keeping the local time when the Manifest was last checked
     */
    private static final String LAST_CHECK_TIME_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.timeOfLastCheck";
    /**
     * date time that the stored manifest expires
     */
    private static final String MANIFEST_EXPIRY_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.manifestExpiryTimestamp";
    /**
     * key for manifest hash
     */
    private static final String MANIFEST_HASH_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.Hash";
    /**
     * Name of local save file
     */
    private static final String MANIFEST_SAVEFILE = "darkmatter_manifest.dat";
    /**
     * charset used to read/write the manifest file
     */
    private static final Charset MANIFEST_FILE_CHARSET = Charset.forName("UTF-8");

    /**
     * Used to define millisecond to second conversion
     */
    private static final int MILLIS_PER_SECOND = 1000;

    private static final String QA_MF_KEY = "qa";
    private static final long MANIFEST_EXPIRY_PERIOD_DEFAULT = 60 * 60 * 24 * 7; //Seconds in a week
    private static final String CHECK_FOR_UPDATE_NEW_MANIFEST = "The manifest has been updated";
    private static final String CHECK_FOR_UPDATE_NO_UPDATE_REQUIRED = "No manifest update required";
    /**
     * Static instance
     */
    private static manifest _instance = null;
    /**
     * Last time we received a timestamp from the server, maps to the _timeOfLastCheck.
     * Used to get a rough estimation of the current server date, NOT accurate!
     */
    private Date _lastServerTimestamp = null;
    /**
     * Time of last check for Manifest file
     */
    private Date _timeOfLastCheck = null;
    private Date _manifestExpiryTime = null;
    private long _manifestExpiryPeriod = MANIFEST_EXPIRY_PERIOD_DEFAULT;
    /**
     * Local copy of last saved Manifest - may not have changed
     */
    private Map<String, Object> _localManifest = null;
    /**
     * Simple Hash value for local manifest
     */
    private String _localManifestHash;

    /**
     * True once initialize() has been called
     */
    private boolean _initialized = false;
    private boolean _checkingForUpdate;


    /**
     * Private to not allow creation (only way to make instance is through getInstance)
     */
    private manifest() {
        // Start with an empty map so getValue and hasManifest work before anything is loaded;
        // hasManifest stays false until a manifest is loaded or set.
        _localManifest = JSONHelper.MakeMap(Object.class, new JSONObject());
    }

    /**
     * Allow access to singleton
     *
     * @return global instance of this class
     */
    public static manifest getInstance() {
        // Created lazily. After reset() the next call builds a fresh instance with an empty
        // manifest and nothing loaded from prefs.
        if (null == _instance) {
            _instance = new manifest();
        }

        return _instance;
    }

    public static void reset() {
        _instance = null;

    }

    public boolean isInitialized() {
        return _initialized;
    }

    public boolean hasManifest() {
        return null != _localManifest && !_localManifest.isEmpty();

    }


    /**
     * @return True if checking for update
     */
    public boolean isCheckingForUpdate() {
        return _checkingForUpdate;
    }

    /**
     * @return Local time of last check
     */
    public Date getTimeOfLastCheck() {
        return _timeOfLastCheck;
    }

    /**
     * @return Time received back from last Manifest update server connection (if any), null otherwise
     */
    public Date getLastServerTimestamp() {
        return _lastServerTimestamp;
    }

    /**
     * @return Returns a Date containing the current server time or null if this has not yet been set
     */
    public Date getCurrentServerTimestamp() {
        // Estimates server time by adding local elapsed time to the last server stamp. Example:
        // server stamp 1,000,000 ms, checked at local 500,000 ms, now local 560,000 ms gives
        // 1,060,000 ms.
        if (null != _timeOfLastCheck && null != _lastServerTimestamp) {
            long timeSinceLastCheck = (new Date()).getTime() - _timeOfLastCheck.getTime();
            // A negative gap means the device clock moved back since the check, so no estimate is
            // given.
            if (timeSinceLastCheck < 0) {
                return null;//If you have changed the date in your device we should not be doing all this date time stuff!!!!
            }
            return new Date(_lastServerTimestamp.getTime() + timeSinceLastCheck);
        }

        return null;
    }

    /**
     * Loads the locally saved manifest
     */
    public void preInitialize() {
        loadManifest();
    }

    /**
     * method to init the class
     */
    public void initialize() {
        // Reads the expiry period from the loaded manifest, so preInitialize should run first or
        // the default week is kept.
        updateValuesFromManifest(this);
        _initialized = true;
    }


    public void invalidateManifest()
    {
        DarkMatter.Log(Log.WARN,"Manifest.invalidateManifest","", null);

        // The in-memory map is kept. With the hash pref gone, the next loadManifest skips the
        // saved file.
        _localManifestHash = null;
        PlayerPrefs.DeleteKey(MANIFEST_HASH_PREFS_KEY);
    }

    /**
     * Gets a value from the manifest
     *
     * @param mapNodes the node keys
     * @return the value from the manifest file
     */
    public <T> T getValue(Class<T> type, T defaultValue, String... mapNodes) {
        T manifestValue;

        try {

            // Walks every key but the last as a nested map. A missing key stops the walk and
            // yields the default. A non-map node throws and also falls back to the default. With
            // no keys at all, the index of -1 throws and the default is returned.
            Map mapNode = _localManifest;
            boolean requiredNodesPresent = true;
            for (int i = 0; i < (mapNodes.length - 1); i++) //this traverses down the nodes excluding the last
            {
                if (!mapNode.containsKey(mapNodes[i])) {
                    requiredNodesPresent = false;
                    break;
                } else {
                    mapNode = (Map) mapNode.get(mapNodes[i]);
                }
            }

            if (requiredNodesPresent && mapNode.containsKey(mapNodes[mapNodes.length - 1]) && mapNode.get(mapNodes[mapNodes.length - 1]) != null) {
                if (type.equals(JSONObject.class)) {
                    manifestValue = (T) JSONHelper.DumpJSON(mapNode.get(mapNodes[mapNodes.length - 1]));
                } else if (type.equals(String.class)) {
                    // Any stored value is turned into text, so a stored number 5 comes back as
                    // "5".
                    manifestValue = (T) String.valueOf(mapNode.get(mapNodes[mapNodes.length - 1]));
                } else if ((type.equals(Boolean.class)
                        || type.equals(Short.class)
                        || type.equals(Integer.class)
                        || type.equals(Long.class)
                        || type.equals(Float.class)
                        || type.equals(Double.class)
                        || type.equals(Byte.class)
                        || type.isEnum())
                        //attempt to cast the object into the correct types
                        && mapNode.get(mapNodes[mapNodes.length - 1]) != null
                        && (mapNode.get(mapNodes[mapNodes.length - 1]).getClass().equals(String.class)
                        || (Number.class.isAssignableFrom(type) && mapNode.get(mapNodes[mapNodes.length - 1]) instanceof Number))) {
                    // Strings, and numbers asked for as another number type, are parsed as text
                    // with the type's static valueOf, e.g. "12" or 12 for Long gives 12L. An
                    // unparseable value throws and the default is returned; Boolean.valueOf gives
                    // false for anything but "true".
                    manifestValue = (T) type.getDeclaredMethod("valueOf", String.class).invoke(null, String.valueOf(mapNode.get(mapNodes[mapNodes.length - 1])));
                } else {
                    // Stored values of another class throw here and end in the default.
                    manifestValue = type.cast(mapNode.get(mapNodes[mapNodes.length - 1]));
                }
            } else {
                manifestValue = null;
            }

        } catch (Exception ex) {
            DarkMatter.Log(Log.ERROR, "Manifest.getValue", "Exception when looking for value.", ex);
            manifestValue = defaultValue;

        }

        // A missing node with a null default returns null.
        if (null == manifestValue && defaultValue != null) {
            DarkMatter.Log(Log.INFO, "Manifest.getValue", "did not find manifest node returning default.", null);
            manifestValue = defaultValue;
        }

        return manifestValue;
    }

    /**
     * load up manifest logic
     */
    private void loadManifest() {

        DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", "", null);
        String currentHash = null;
        Map jsonMap = null; // create a map from the file if we have one
        JSONObject jsonManifest = null;

        //  Check if we've managed to get a valid last check time in from server
        if (PlayerPrefs.HasKey(LAST_CHECK_TIME_PREFS_KEY)) {
            // Times are stored as millisecond strings.
            _timeOfLastCheck = new Date(Long.parseLong(PlayerPrefs.GetString(LAST_CHECK_TIME_PREFS_KEY)));
        }

        if (PlayerPrefs.HasKey(LAST_SERVER_TIME_PREFS_KEY)) {
            _lastServerTimestamp = new Date(Long.parseLong(PlayerPrefs.GetString(LAST_SERVER_TIME_PREFS_KEY)));
        }




        //  setup the manifests "on device" expiry timer value
        if (PlayerPrefs.HasKey(MANIFEST_EXPIRY_PREFS_KEY)) {
            // Expiry is read before the manifest. With no stored expiry a new one is set from the
            // current period, which here is still the default week because initialize() has not
            // yet read the manifest.
            _manifestExpiryTime = new Date(Long.parseLong(PlayerPrefs.GetString(MANIFEST_EXPIRY_PREFS_KEY)));
        } else {
            updateManifestExpiry();
        }



        //  Check if we already have an existing saved manifest, that we should potentially load in values from
        if (PlayerPrefs.HasKey(MANIFEST_HASH_PREFS_KEY)) {
            // The saved file is only read when a hash pref exists.
            currentHash = PlayerPrefs.GetString(MANIFEST_HASH_PREFS_KEY);
            DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " attempting to load previously saved manifest file.", null);
            byte[] manifestFileBytes = AndroidFileUtilities.getBytesFromCacheFile(MANIFEST_SAVEFILE);

            if (manifestFileBytes != null) {


                try {
                    DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest json string.", null);
                    String manifestString = new String(manifestFileBytes, MANIFEST_FILE_CHARSET);
                    jsonManifest = new JSONObject(manifestString);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an unreadable or invalid file the empty map and null hash from
                    // construction are kept.
                    jsonManifest = null;
                }

            } else {
                DarkMatter.Log(Log.INFO, "Manifest.loadManifest", "No locally saved mafiest.", null);
            }

            if (jsonManifest != null) {
                DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest hashmap.", null);
                jsonMap = JSONHelper.MakeMap(Object.class, jsonManifest);
            }
        }

        //  Check if we can set the local manifest set
        if (jsonMap != null) {
            // Hash and map change together, and only when the file parsed.
            _localManifestHash = currentHash;
            _localManifest = jsonMap;
        }
    }

    /**
     * Saves the manifest state to playerprefs and the manifest to the cache file
     */
    private void saveManifest() {
        DarkMatter.Log(Log.DEBUG, "Manifest.saveManifest", "", null);
        if (_lastServerTimestamp != null) {
            PlayerPrefs.SetString(LAST_SERVER_TIME_PREFS_KEY, Long.toString(_lastServerTimestamp.getTime()));
        }

        // The hash pref is always written, which lets the next loadManifest read the file.
        PlayerPrefs.SetString(MANIFEST_HASH_PREFS_KEY, _localManifestHash);

        // The file is only written for a non-empty manifest on writable external storage.
        // Otherwise the prefs are updated but the old file is left as it was.
        if (null != _localManifest && !_localManifest.isEmpty()) {
            if (AndroidFileUtilities.isExternalStorageWritable()) {
                byte[] manifestFileBytes = JSONHelper.Dump(_localManifest).getBytes(MANIFEST_FILE_CHARSET);

                if (manifestFileBytes != null) {
                    DarkMatter.Log(Log.DEBUG, "Manifest.saveManifest", " attempting manifest file write.", null);
                    boolean result = AndroidFileUtilities.writeBytesToCacheFile(MANIFEST_SAVEFILE, manifestFileBytes);

                    if (!result) {
                        DarkMatter.Log(Log.WARN, "Manifest.saveManifest", "Failed to save to Manifest file.", null);
                    }
                }
            }
        }
    }

    /**
     * Simply update's the timestamp value for latest successful manifest work load check - even if nothing changes
     */
    private void updateTimeOfLastCheck() {
        _timeOfLastCheck = new Date();
        PlayerPrefs.SetString(LAST_CHECK_TIME_PREFS_KEY, Long.toString(_timeOfLastCheck.getTime()));
    }

    private void updateManifestExpiry() {
        // the expiry period is in seconds, Date works in milliseconds
        _manifestExpiryTime = new Date((new Date()).getTime() + _manifestExpiryPeriod * MILLIS_PER_SECOND);
        PlayerPrefs.SetString(MANIFEST_EXPIRY_PREFS_KEY, Long.toString(_manifestExpiryTime.getTime()));
    }

    /**
     * tells manifest how to update its object properties from manifest
     *
     * @param manifestObject the manifest to read the values from
     */
    public void updateValuesFromManifest(manifest manifestObject) {
        DarkMatter.Log(Log.DEBUG, "Manifest.updateValuesFromManifest:", "", null);

        _manifestExpiryPeriod = manifestObject.getValue(Long.class, MANIFEST_EXPIRY_PERIOD_DEFAULT, MANIFEST_MF_KEY, MANIFEST_MF_EXPIRY_PERIOD_KEY);
    }

    /**
     * checks if the stored manifest expiry time has passed
     *
     * @return true / false
     */
    public boolean hasManifestExpiryElapsed() {
        // Reaching the exact expiry time counts as elapsed. With no expiry set this is false.
        return null != _manifestExpiryTime && new Date().getTime() - _manifestExpiryTime.getTime() >= 0;
    }

    /**
     * method used to set the manifest from an external json string
     *
     * @param manifest the manifest json string
     */
    public void externallySetManifest(String manifest) {
        DarkMatter.Log(Log.DEBUG, "Manifest.externallySetManifest adding - ", manifest, null);
        JSONObject jsonManifest;
        try {
            DarkMatter.Log(Log.DEBUG, "Manifest.externallySetManifest", " create json file from string.", null);
            jsonManifest = new JSONObject(manifest);
        } catch (Exception ex) {
            DarkMatter.Log(Log.ERROR, "Manifest.externallySetManifest", "error : " + ex.getMessage(), ex);
            jsonManifest = null;
        }

        if (jsonManifest != null) {
            // A non-null hash means saveManifest stores a hash pref, so the next loadManifest
            // reads this manifest back.
            _localManifestHash = ""; //for external manifest we set local as empty as this is always the wrong hash
            try {
                // Merges at the top level. Keys in the new manifest replace old ones and other
                // keys are kept. Invalid JSON leaves the manifest unchanged.
                _localManifest.putAll(JSONHelper.MakeMap(Object.class, jsonManifest));
                saveManifest();
            } catch (Exception ex) {
                DarkMatter.Log(Log.ERROR, "Manifest.externallySetManifest", "error : " + ex.getMessage(), ex);
            }
        }
    }

}
