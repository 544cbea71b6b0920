package com.ralvidor.darkmatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Wraps the activity's private SharedPreferences. Until initialize runs, reads return defaults and
 * writes are ignored.
 */
public class PlayerPrefs {
	
	private static SharedPreferences mPrefs;
	
	/**
	 * PlayerPrefs - Players locally saved preferences.
	 */
	
	public static void initialize()
	{		
		// getPreferences uses a file named after the activity class, so a different activity class
		// would see a separate store.
		mPrefs = DarkMatter.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);		
	}

	/**
	 * Returns true if there is any value stored with the given key
	 * @param key
	 * @return
	 */
	public static boolean HasKey(String key)
	{
		if(mPrefs != null)
		{		
			return mPrefs.contains(key);
		}
		
		return false;
	}
	
	/**
	 * Deletes key in PlayerPrefs
	 * @param key
	 */
	public static void DeleteKey(String key)
	{
		if(mPrefs != null)
		{		
			Editor mEditor =  mPrefs.edit();
			mEditor.remove(key);
			// apply updates memory immediately and writes to disk asynchronously, with no failure
			// reported.
			mEditor.apply();
		}
	}
	
	/**
	 * Returns string with the given key from PlayerPrefs
	 * @param key
	 * @return
	 */
	public static String GetString(String key)
	{
		if(mPrefs != null)
		{
			return mPrefs.getString(key,null);
		}
		
		return null;
	}
	
	/**
	 * Sets string with the given key value in PlayerPrefs
	 * @param key
	 * @param value
	 */
	public static void SetString(String key, String value)
	{
		if(mPrefs != null)
		{		
			Editor mEditor =  mPrefs.edit();
			mEditor.putString(key, value);
			mEditor.apply();
		}

	}
	
	/**
	 * Returns integer with the given key from PlayerPrefs
	 * @param key
	 * @return
	 */
	public static int GetInt(String key)
	{
		if(mPrefs != null)
		{
			// A missing key and a stored 0 both return 0; use HasKey to tell them apart.
			return mPrefs.getInt(key,0);
		}
		
		return 0;
	}
	
	/**
	 * Returns boolean with the given key from PlayerPrefs
	 * @param key
	 * @return
	 */
	public static boolean GetBoolean(String key)
	{
		if(mPrefs != null)
		{
			return mPrefs.getBoolean(key,false);
		}
		
		return false;
	}
	
	/**
	 * Sets integer with the given key value in PlayerPrefs
	 * @param key
	 * @param value
	 */
	public static void SetInt(String key, int value)
	{
		if(mPrefs != null)
		{		
			Editor mEditor =  mPrefs.edit();
			mEditor.putInt(key, value);
			mEditor.apply();
		}
	}
	
	/**
	 * Sets boolean with the given key value in PlayerPrefs
	 * @param key
	 * @param value
	 */
	public static void SetBoolean(String key, boolean value)
	{
		if(mPrefs != null)
		{		
			Editor mEditor =  mPrefs.edit();
			mEditor.putBoolean(key, value);
			mEditor.apply();
		}
	}
	
	/**
	 * Deletes all keys in playerprefs
	 */
	public static void DeleteAll()
	{
		if(mPrefs != null)
		{	
			Editor mEditor =  mPrefs.edit();
			mEditor.clear();
			mEditor.apply();
		}
	}
}
