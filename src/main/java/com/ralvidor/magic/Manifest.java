/*
 * Keeps an app-wide tree of configuration values that comes from a locally cached copy, is
 * refreshed by POSTing to a manifest server, and is read through getValue. Initialize loads the
 * cached copy and takes the server URL and refresh interval from it. It then registers this object
 * as a delegate, sends one check at once, and starts a 100 ms scheduler that calls update. Each
 * check runs on its own thread and posts identifiers and the saved hash. When the reply carries a
 * new manifest, the check replaces the map and hash, saves both and calls every delegate.
 * _checkingForUpdate keeps checks from overlapping, and Initialize(boolean) switches network
 * checks off.
 */
package com.ralvidor.magic;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Manifest implements ManifestDelegate, IInitializable
{
	/**
	 * These two URLs are the only ones accepted; updateValuesFromManifest replaces any other
	 * configured url with one of them, QA in debug builds.
	 */
	private final String DEFAULT_QA_MANIFEST_URL = "https://manifest-qa.gameserver.example/v4/manifests";
	private final String DEFAULT_PROD_MANIFEST_URL = "https://manifest.gameserver.example/v4/manifests";

	// Manifest update interval in seconds.
	private final int DEFAULT_UPDATE_INTERVAL = 0;

	// Time between update checks
	private final int UPDATE_LOOP_TIME = 100; 

	// Keys for manifest file retrieved from server.
	private final String TIMESTAMP_MF_KEY = "timestamp";
	/**
	 * handleResponse requires timestamp and new_manifest, and also manifest and manifest_hash when
	 * new_manifest is true.
	 */
	private final String NEW_MANIFEST_MF_KEY = "new_manifest";
	private final String MANIFEST_MF_KEY = "manifest";
	private final String MANIFEST_HASH_MF_KEY = "manifest_hash";
	private final String MID_MF_KEY = "mid";
	private final String PID_MF_KEY = "pid";

	/**
	 * loadManifest reads the cache file only when this preference exists.
	 */
	private final String MANIFEST_HASH_PREFS_KEY = "Ralvidor.Libraries.Magic.Manifest.Hash";

	private final static String MANIFEST_SAVEFILE = "magic_manifest.dat";
	private final static Charset MANIFEST_FILE_CHARSET = Charset.forName("UTF-8");
	private final static Charset POST_CHARSET = Charset.forName("US-ASCII");

	/**
	 * Created lazily by getInstance and handed to Magic on first creation.
	 */
	private static Manifest _instance = null;
	private String _manifestURL;
	private int _updateInterval = DEFAULT_UPDATE_INTERVAL;
	private long _timeOfNextUpdate;
	private boolean _initialized;
	private boolean updatesEnabled = true;
	/**
	 * volatile because checkForUpdate sets it and the background updateRoutine thread clears it.
	 */
	private volatile boolean _checkingForUpdate;
	/**
	 * static so that a repeated Initialize can shut down the previous loop before it starts a new
	 * one.
	 */
	private static ScheduledExecutorService scheduler = null;

	/**
	 * A HashSet, so adding the same delegate twice has no effect; Initialize adds this instance.
	 */
	private Set<ManifestDelegate> _delegates = new HashSet<ManifestDelegate>();

	/**
	 * Sent as saved_hash on every check; it is set from the server reply or the saved preference,
	 * and emptied by externallySetManifest.
	 */
	private String _localManifestHash;
	/**
	 * Starts as an empty map, so hasManifest is false and getValue returns defaults until a
	 * manifest arrives; volatile because the background thread swaps in a whole new map.
	 */
	private volatile Map<String, Object> _localManifest = JSONHelper.MakeMap(Object.class, new JSONObject());

	protected Manifest()
	{
		// exists to defeat instantiation.
	}

	public static Manifest getInstance()
	{
		if (_instance == null)
		{
			_instance = new Manifest();
			Magic.setManifest(_instance);
		}
		return _instance;
	}

	public boolean IsInitialized() {
		return _initialized;
	}

	public boolean hasManifest() {
		return (_localManifest != null && !_localManifest.isEmpty());
	}

	public void Initialize()
	{
		// The cached manifest must load before updateValuesFromManifest so the URL and interval
		// come from it rather than the defaults.
		loadManifest();
		updateValuesFromManifest(this);

		this.addDelegate(this);

		updateTimeOfNextUpdate();

		// First update call.  Will go out immediately and check for an update.
		checkForUpdate();

		_initialized = true;

		/*
		 * Start code loop
		 */
		Runnable updateLoop = new Runnable() {
			@Override
			public void run() {

				update();
			}
		};
		
		// Shutting down the old scheduler stops two loops from calling update after a second
		// Initialize.
		if(scheduler != null)
		{
			scheduler.shutdown();
		}
		
		scheduler = Executors.newScheduledThreadPool(1);
		// The first tick comes after 100 ms, then one every 100 ms on a single thread.
		scheduler.scheduleAtFixedRate(updateLoop, UPDATE_LOOP_TIME, UPDATE_LOOP_TIME, TimeUnit.MILLISECONDS);
	}

	/*
	 * Marks the manifest as initialized without enabling server updates.
	 */
	public void Initialize(boolean isBridged)
	{
		// Nothing here sets updatesEnabled back to true, so checkForUpdate does nothing
		// afterwards; no manifest is loaded, so getValue gives defaults until
		// externallySetManifest.
		updatesEnabled = false;
		_initialized = true;
	}

	public void update()
	{
		// Example: with an interval of 60, a check starts once more than 60000 ms have passed
		// since the last rescheduling.
		if(_initialized && _updateInterval > 0 && System.currentTimeMillis() > _timeOfNextUpdate) {
			checkForUpdate();
		}			
	}

	public void onPause()
	{
		onApplicationPause(true);
	}

	public void onResume()
	{
		onApplicationPause(false);
	}

	public void onApplicationPause(boolean pauseStatus)
	{
		// if not paused, checkForUpdate.
		if(_initialized && !pauseStatus)
		{
			// A resume checks at once whatever the interval, still subject to the in-progress
			// flag.
			checkForUpdate();
		}
	}

	/**
	 * Returns a value from the game's manifest file.
	 * 
	 * @param clazz			The class in which the return value should be cast to
	 * @param defaultValue	The value to return if one from the manifest file cannot be found
	 * @param keys			An array of keys relating to properties in a tree structure
	 * 
	 * @return				The manifest value based on clazz type, or the default value if the
	 * 						value was not able to be found in the manifest.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> clazz, T defaultValue, String... keys)
	{
		T convertedObject = null;

		try
		{
			Map<String, Object> tier = _localManifest;
			// Every key but the last selects a nested map. A missing level gives null and then a
			// NullPointerException, so the default is returned; an empty keys array fails at index
			// -1 the same way.
			for (int i = 0; i < keys.length - 1; i++)
			{
				tier = (Map<String, Object>) tier.get(keys[i]);
			}

			if(clazz.equals(JSONObject.class))
			{
				// JSONObject requests get the node re-serialized by JSONHelper.DumpJSON.
				convertedObject = (T) JSONHelper.DumpJSON(tier.get(keys[keys.length - 1]));
			}
			else if (clazz.equals(String.class))
			{
				// A missing node falls through to the default instead of becoming "null".
				convertedObject = tier.get(keys[keys.length - 1]) == null ? null : (T) String.valueOf(tier.get(keys[keys.length - 1]));
			}
			else if ((clazz.equals(Boolean.class) ||
					  clazz.equals(Short.class) ||
					  clazz.equals(Integer.class) ||
					  clazz.equals(Long.class) ||
					  clazz.equals(Float.class) ||
					  clazz.equals(Double.class) ||
					  clazz.equals(Byte.class) ||
					  clazz.isEnum()) &&
					  tier.get(keys[keys.length - 1]) != null &&
					  tier.get(keys[keys.length - 1]).getClass().equals(String.class))
			{
				// Text stored for boolean, numeric or enum types is parsed through that type's
				// static valueOf(String); for example "30" asked for as Integer gives 30, and
				// unparsable text throws and gives the default.
				convertedObject = (T) clazz.getDeclaredMethod("valueOf", String.class).invoke(null, tier.get(keys[keys.length - 1]));
			}
			else
			{
				// A stored value of another class, such as a Double asked for as Integer, throws
				// ClassCastException and so gives the default.
				convertedObject = clazz.cast(tier.get(keys[keys.length - 1]));
			}
		}
		catch (Exception e)
		{
			convertedObject = defaultValue;
		}

		// A null result becomes the default; null is returned only when the default is null too.
		if (convertedObject == null && defaultValue != null) {
			Magic.Log(Log.INFO, "Mainifest.getValue", "did not find manifest node returning default.", null);

			convertedObject = defaultValue;
		}

		return convertedObject;
	}

	/**
	 * Attempts to update the local manifest file with the game server. If the server returns a new
	 * manifest, this method will save the manifest locally and notify all delegates interested in
	 * manifest updates.
	 */
	public synchronized void checkForUpdate()
	{
		// Only start a check if none is in progress and updates are enabled.
		if(!_checkingForUpdate && updatesEnabled) {

			Magic.Log(Log.DEBUG, "Manifest.checkForUpdate", "", null);
			// The flag is set under this method's lock and cleared when updateRoutine ends, so one
			// request runs at a time; extra calls only push the next scheduled time back.
			_checkingForUpdate = true;
			final Thread updateThread = new Thread(new Runnable() {
				public void run() {
					updateRoutine();
				}
			});
			updateThread.start();
		}

		updateTimeOfNextUpdate();
	}

	public void addDelegate(ManifestDelegate delegate)
	{
		_delegates.add(delegate);
	}

	public void removeDelegate(ManifestDelegate delegate)
	{
		_delegates.remove(delegate);
	}

	private void updateTimeOfNextUpdate()
	{
		Magic.Log(Log.DEBUG, "Manifest.updateTimeOfNextUpdate", "", null);
		if (_updateInterval > 0)
		{
			// Time of next update will only be set if there is an update interval.
			_timeOfNextUpdate = System.currentTimeMillis() + _updateInterval * 1000;
		}
	}

	private void updateRoutine() {
		Magic.Log(Log.DEBUG, "Manifest.updateRoutine", "", null);
		Map<String, Object> requestData = constructRequestData();
		String postDataString = JSONHelper.Dump(requestData, false, true);
		// The body is ASCII-encoded, and Content-Length counts its bytes, not its characters.
		byte[] postData = postDataString.getBytes(POST_CHARSET);

		String error = null;
		int responseCode = 0;

		// Setup our connection and send the package.
		HttpURLConnection con = null;
		try {
			URL url = new URL(_manifestURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Content-Length", Integer.toString(postData.length));
			con.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.write(postData);
			wr.flush();
			wr.close();

			// Get our result.
			responseCode = con.getResponseCode();  
		}
		catch (Exception e) {
			error = e.toString();
			e.printStackTrace();
		}

		// con stays null only when URL creation or openConnection throws.
		if (con != null) {

			if (error != null && !error.isEmpty()) {
				Magic.Log(Log.ERROR, "Manifest.updateRoutine", "Unable to post manifest update: " + error + "\n" + _manifestURL + "\n" + "HTTP Code:" + responseCode + "\n" + postDataString, null);
			}
			else {
				// handle the response from the manifest server.
				String response = "";
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuffer responseBuffer = new StringBuffer();
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						responseBuffer.append(inputLine);
					}
					in.close();

					response = responseBuffer.toString().trim();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				MutableBoolean outNewManifest = new MutableBoolean(false);
				// handleResponse has already swapped in the new map and hash; saving persists
				// them, and notifying reruns updateValuesFromManifest on this object, among
				// others.
				boolean success = handleResponse(response, outNewManifest);
				boolean newManifest = outNewManifest.boolValue;
				if (success) {
					if (newManifest) {
						saveManifest();
						notifyListeners();
					}
				}
				else {
					Magic.Log(Log.ERROR, "Manifest.updateRoutine", "Unable to handle response: " + response, null);
				}
			}
			con.disconnect();
		}

		// Cleared on the paths above so a later check can start.
		_checkingForUpdate = false;
	}

	@SuppressWarnings("unchecked")
	private boolean handleResponse(String response, MutableBoolean newManifest) {
		Magic.Log(Log.DEBUG, "Manifest.handleResponse", "", null);
		boolean retval = true;
		// Reset so the caller sees false on every failure path.
		newManifest.boolValue = false;

		Map<String, Object> responseJson = null;

		if (response != null && !response.isEmpty())
		{
			try
			{
				JSONObject os = new JSONObject(response);
				responseJson = JSONHelper.MakeMap(Object.class, os);
			}
			catch (JSONException e)
			{
				Magic.Log(Log.ERROR, "Manifest", "Failed to JSON parse the response.\n" + response, null);
			}
		}

		if (responseJson == null) {
			retval = false;
			newManifest.boolValue = false;
		}
		else {
			// Everything that should be here...  If not then something went wrong.
			if (!(responseJson.containsKey(TIMESTAMP_MF_KEY) &&
					responseJson.containsKey(NEW_MANIFEST_MF_KEY) &&
					( !(Boolean)responseJson.get(NEW_MANIFEST_MF_KEY) ||
							( responseJson.containsKey(MANIFEST_MF_KEY) &&
									responseJson.containsKey(MANIFEST_HASH_MF_KEY)
									)
							)
					)) {
				retval = false;
			}
			else {

				newManifest.boolValue = (Boolean)responseJson.get(NEW_MANIFEST_MF_KEY);

				if (newManifest.boolValue) {
					_localManifestHash = (String)responseJson.get(MANIFEST_HASH_MF_KEY);
					// Replaces the whole map rather than merging, so keys added by
					// externallySetManifest are lost.
					_localManifest = (Map<String, Object>)responseJson.get(MANIFEST_MF_KEY);
				}

				// pid is optional; a non-empty one is applied even when no new manifest came.
				if (responseJson.containsKey(PID_MF_KEY)) {
					String platformID = (String)responseJson.get(PID_MF_KEY);
					if(platformID != null && !platformID.isEmpty()) {
						Magic.setPlatformID(platformID);
					}
				}
			}
		}

		return retval;
	}

	private Map<String, Object> constructRequestData() {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("token", Magic.getGameToken());
		requestData.put("ver", Magic.getGameVersion());
		requestData.put("did", Magic.getDeviceID());
		requestData.put("mid", Magic.getRalvidorID());
		requestData.put("api", "1.3.1");
		// null on a first run with nothing saved.
		requestData.put("saved_hash", _localManifestHash);

		return requestData;
	}

	private void loadManifest()
	{
		Magic.Log(Log.DEBUG, "Manifest.loadManifest", "", null);

		// local variables because they need to be non null to be considered valid.
		String localHash = null;
		Map<String, Object> localManifest = null;

		// The hash preference and a parsable file are both needed; otherwise the fields keep their
		// current values.
		if(PlayerPrefs.HasKey(MANIFEST_HASH_PREFS_KEY)) {
			localHash = PlayerPrefs.GetString(MANIFEST_HASH_PREFS_KEY);

			JSONObject savedJson = null;

			Magic.Log(Log.DEBUG, "Manifest.loadManifest", " attempting to load previously saved manifest file.", null);

			byte[] data = AndroidFileUtilities.getBytesFromCacheFile(MANIFEST_SAVEFILE);
			if(data == null){
				Magic.Log(Log.INFO, "Manifest.loadManifest", "No locally saved mafiest.", null);
			}
			else
			{
				try{
					Magic.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest json string.", null);
					String jsonString = new String(data, MANIFEST_FILE_CHARSET);
					savedJson = new JSONObject(jsonString);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			if (savedJson != null) {
				Magic.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest hashmap.", null);

				localManifest = JSONHelper.MakeMap(Object.class, savedJson);

			}
		}

		if(localManifest != null) {
			_localManifestHash = localHash;
			_localManifest = localManifest;
		}
	}

	private void saveManifest()
	{
		Magic.Log(Log.DEBUG, "Manifest.saveManifest", "", null);

		// The hash is written even when the file write below is skipped or fails.
		PlayerPrefs.SetString(MANIFEST_HASH_PREFS_KEY, _localManifestHash);

		if(_localManifest != null && AndroidFileUtilities.isExternalStorageWritable()) {
			String jsonManifest = JSONHelper.Dump(_localManifest);

			byte[] byteData = jsonManifest.getBytes(MANIFEST_FILE_CHARSET);

			if(byteData != null){

				Magic.Log(Log.DEBUG, "Manifest.saveManifest", " attepmting manifest file write.", null);

				boolean success = AndroidFileUtilities.writeBytesToCacheFile(MANIFEST_SAVEFILE, byteData);

				if(!success){
					Magic.Log(Log.WARN, "Manifest.saveManifest", "Failed to save to Manifest file.", null);
				}
			}
		}
	}

	/**
	 * Carries handleResponse's second result, whether a new manifest arrived, back to the caller.
	 */
	private class MutableBoolean {
		public boolean boolValue;

		public MutableBoolean(boolean initialValue) {
			boolValue = initialValue;
		}
	}

	private void notifyListeners()
	{
		Magic.Log(Log.DEBUG, "Manifest.notifyListeners", "", null);

		// Delegates must not add or remove delegates inside the callback; changing the HashSet
		// during this loop throws ConcurrentModificationException.
		for (ManifestDelegate delegate : _delegates)
		{
			delegate.updateValuesFromManifest(this);
		}
	}

	@Override
	public void updateValuesFromManifest(Manifest manifest)
	{		
		Magic.Log(Log.DEBUG, "Manifest.updateValuesFromManifest:", "", null);

		String defaultManifestURL = Magic.isDebugBuild() ? DEFAULT_QA_MANIFEST_URL : DEFAULT_PROD_MANIFEST_URL;
		_manifestURL = manifest.getValue(String.class, defaultManifestURL, "Manifest", "url");

		// The manifest can only choose between the two built-in URLs.
		if (!_manifestURL.equals(DEFAULT_QA_MANIFEST_URL) &&
				!_manifestURL.equals(DEFAULT_PROD_MANIFEST_URL))
		{
			Magic.Log(Log.WARN, "Manifest", "Failed to set manifest URL to: " + _manifestURL, null);

			_manifestURL = Magic.isDebugBuild() ? DEFAULT_QA_MANIFEST_URL : DEFAULT_PROD_MANIFEST_URL;
		}

		// A missing value restores 0, which turns periodic checks off again.
		_updateInterval = manifest.getValue(Integer.class, DEFAULT_UPDATE_INTERVAL, "Manifest", "update_interval");

		updateTimeOfNextUpdate();
	}

	/**
	 * Allows a client to merge a custom manifest into the local manifest and notify all delegates.
	 * 
	 * @param externalManifest	The manifest as a JSON string
	 */
	public void externallySetManifest(String externalManifest)
	{		
		Magic.Log(Log.DEBUG, "Manifest.externallySetManifest adding - ", externalManifest, null);

		JSONObject test = null;

		try{
			Magic.Log(Log.DEBUG, "Manifest.externallySetManifest", " create json file from string.", null);

			test = new JSONObject(externalManifest);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		if(test != null)
		{
			// An empty hash is sent as saved_hash on the next server check.
			_localManifestHash = "";
			try{
				// Top-level keys overwrite whole nodes. For example,
				// {"Manifest":{"update_interval":60}} replaces the entire "Manifest" node, so url
				// falls back to the default.
				_localManifest.putAll(JSONHelper.MakeMap(Object.class, test));
			}
			catch(Exception e){
				String error = e.toString();
				e.printStackTrace();

				Magic.Log(Log.ERROR, "Manifest.externallySetManifest", "error : " + error, null);
			}

			// The merged manifest is not written to the cache file; only delegates are told.
			notifyListeners();
		}
	}
}
