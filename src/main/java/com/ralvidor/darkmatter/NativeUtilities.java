/*
 * Keeps a small versioned JSON record on external storage that holds a per-user ID inside a
 * userInfo object. It also reports device, locale, app-version and proxy details. initialize()
 * must run first: it loads the record into the shared static localRecord, then starts a background
 * task that hashes the advertising ID for getDeviceID(). Reads go through getProperty, which
 * checks the record's fileVersion before looking into userInfo. Writes go through saveProperty,
 * which rebuilds the record and hands it to saveData.
 */
package com.ralvidor.darkmatter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.json.JSONObject;

public class NativeUtilities
{
	/**
	 * Length in bytes that MD5Bytes forces every digest to; MD5 itself yields 16 bytes.
	 */
	private static final int HASH_SIZE = 16;
	
	private static final String LOCALRECORD_FILE = "LocalRecord.dat";
	/**
	 * The record is read and written in this directory as UTF-8 JSON text, with true passed
	 * alongside the name to AndroidFileUtilities.
	 */
	private static final String LOCALRECORD_DIRECTORY = "/Android/data/com.ralvidor.darkmatter/files/";
	private static final Charset LOCALRECORD_CHARSET = Charset.forName("UTF-8");
	/**
	 * Format version stamped into every record that saveProperty writes; the MAX and MIN constants
	 * below bound the versions getProperty accepts, with both ends excluded.
	 */
	private static final String DARKMATTERSHAREDLOCALRECORDVERSION = "1.0.1";
	private static final String DARKMATTERSHAREDLOCALRECORDMAXVERSION = "2.0.0";
	private static final String DARKMATTERSHAREDLOCALRECORDMINVERSION = "0.0.0";
	private static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
	
	 private static String[] PERMISSIONS_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	//LocalRecord JSON root.
	private static JSONObject localRecord = null;
	
	private static final String USERINFO_KEY = "userInfo";
	private static final String VERSION_KEY = "fileVersion";
	private static final String MID_KEY = "ralvidorID";
	
	/**
	 * Hashed advertising ID; empty until the background task finishes, and it stays empty if the
	 * lookup fails or ad tracking is limited.
	 */
	private static String _advertisingID;
	static{
		_advertisingID = "";
	}
	
	/**
	 * Loading is synchronous, so stored properties are readable once this returns, while
	 * getDeviceID may still return an empty string.
	 */
	public static void initialize()
	{
		loadData();
		
		new GetGoogleAdIDTask().execute();
	}
	
	private static class GetGoogleAdIDTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// getAdvertisingIdInfo blocks on a Play services connection, which is why it runs in
			// doInBackground and not on the main thread.
			Activity mainActivity =  DarkMatter.getInstance().getActivity();
		    String id = "";
		    AdvertisingIdClient.Info adInfo = null;
		    try 
		    {
		        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());
		    } catch (IOException e) {
		        // Unrecoverable error connecting to Google Play services.
		       
		    	e.printStackTrace();
		    
		    } catch (GooglePlayServicesNotAvailableException e) {
		        // Google Play services is not available entirely.
		    	
		    	e.printStackTrace();
		    } catch (GooglePlayServicesRepairableException e) 
		    {
				e.printStackTrace();
			}

		    // Every caught failure above leaves adInfo null; that case and the limit-ad-tracking
		    // opt-out both yield an empty ID instead of a hash.
		    if ( adInfo != null && !adInfo.isLimitAdTrackingEnabled() ) 
		    {
		         id = adInfo.getId();
		    	 id = MD5(id);
		    }
		    
			return id;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground returns, so the field changes only once
			// the result is ready.
			_advertisingID = result;
		}
	}
	
	/**
	 * Fills localRecord only when storage is readable and the file yields bytes; a parse error is
	 * logged and leaves localRecord as it was, which is null at first start.
	 */
	private static void loadData()
	{
		//ensure external storage is available
		if(AndroidFileUtilities.isExternalStorageReadable())
		{
			byte[] rawData = AndroidFileUtilities.getBytesFromFile(LOCALRECORD_FILE,LOCALRECORD_DIRECTORY,true);
			
			if (rawData != null)
			{
				try 
				{
					String jsonStr = new String(rawData,LOCALRECORD_CHARSET);
					
					localRecord = new JSONObject(jsonStr);
				} 
				catch (Exception e) 
				{
					DarkMatter.Log(Log.ERROR,
		 					"DarkMatter.NativeUtilities", "loadData Error", e);
				}
			}
		}
	}
	
	/**
	 * Does nothing when storage is not writable or no record exists yet.
	 */
	private static void saveData()
	{
		//ensure external storage is available
		if(AndroidFileUtilities.isExternalStorageWritable())
		{
			byte[] rawBytes = null;
			
			if(localRecord != null)
			{
				rawBytes = localRecord.toString().getBytes(LOCALRECORD_CHARSET);
			}
			
			if(rawBytes != null)
			{	
				AndroidFileUtilities.writeBytesToFile(LOCALRECORD_FILE,LOCALRECORD_DIRECTORY,true,rawBytes);	
			}
		}
	}
	
	 static public String getRalvidorID() 
	 {
		 return getProperty(MID_KEY);
	 }

	 static public String getProperty(String key) 
	 {
		 String retdata = null;
		 
		 // A record without fileVersion is ignored entirely and the method returns null.
		 if(localRecord != null && localRecord.has(VERSION_KEY))
		 {
			 String version = localRecord.optString(VERSION_KEY,"0");
			 
			 Version currVersion = new Version(version);
			 Version minVersion = new Version(DARKMATTERSHAREDLOCALRECORDMINVERSION);
			 Version maxVersion = new Version(DARKMATTERSHAREDLOCALRECORDMAXVERSION);
			 
			 // Compared with Version.compareTo; only a version strictly between the min and max
			 // constants lets userInfo be read.
			 if((currVersion.compareTo(minVersion) > 0) && (currVersion.compareTo(maxVersion) < 0))
			 {
				 JSONObject userInfo;
				 // The assignment inside the condition fetches userInfo once and then tests it for
				 // the key.
				 if(localRecord.has(USERINFO_KEY) && (userInfo = localRecord.optJSONObject(USERINFO_KEY)).has(key))
				 {
					 retdata = userInfo.optString(key,null);
				 }
			 }
			 
		}
		 
		// Missing and empty values both come back as null; for example, a stored "" reads as null.
		return (isNullOrEmpty(retdata) ? null : retdata);
	 }
	 
	 static public void saveRalvidorID(String id) 
	 {
		 saveProperty(MID_KEY,id);
	 }
	 
	 static private void saveProperty(String key,String value) 
	 {
		 // A record written by a newer format version is left untouched
		 boolean shouldSaveData = true;
		 if(localRecord != null && localRecord.has(VERSION_KEY))
		 {
			 String version = localRecord.optString(VERSION_KEY,"0");
			 
			 Version currVersion = new Version(version);
			 Version minVersion = new Version(DARKMATTERSHAREDLOCALRECORDVERSION);
			 // Saving goes ahead when there is no record, no fileVersion, or a stored version not
			 // above the current format version.
			 if(minVersion.compareTo(currVersion) < 0)
			 {
				 shouldSaveData = false;
			 }
		 }
		 
		 if(shouldSaveData)
		 {
			 //***Write file***
			 try 
			 {
				 // A fresh record is built on every save, so it holds only the key just saved;
				 // other userInfo entries and fields from the loaded record are dropped.
				 localRecord = new JSONObject();
				
				 JSONObject userInfo = new JSONObject();
				 userInfo.put(key,value);
				 
				 localRecord.put(VERSION_KEY,DARKMATTERSHAREDLOCALRECORDVERSION);
				 localRecord.put(USERINFO_KEY,userInfo);
				 
				 // saveData may return without writing, and JSON errors are swallowed here, so the
				 // caller cannot tell whether the value reached storage.
				 saveData();
			 } 
			 catch (Exception e) 
			 {
				//Failed to save file to public external storage
			 }	
		 }
	 }
	  
	static public String getDeviceID()
	{
		return _advertisingID;
	}
	
	static public String getDeviceOS()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	static public String getDeviceString()
	{
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}
	
	static public String getCountryCode()
	{
		if (DarkMatter.getInstance().getActivity() != null)
        {
            return DarkMatter.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
        }
        
        return "";
	}
	
	static public String getLanguage()
	{
		if (DarkMatter.getInstance().getActivity() != null)
        {
            return DarkMatter.getInstance().getActivity().getResources().getConfiguration().locale.getDisplayLanguage();
        }
        
        return "";
	}
	
	static public boolean isSimulator()
	{
		// Matches any product name that contains sdk; for example, sdk_gphone_x86 gives true.
		return  (android.os.Build.PRODUCT.matches(".*_?sdk_?.*"));
	}

	static public String getGameVersion() 
	{
		// Returns this package's versionName, or an empty string when there is no activity or the
		// package lookup throws.
		if (DarkMatter.getInstance().getActivity() != null)
        {
			try
			{	
				return DarkMatter.getInstance().getActivity().getPackageManager().getPackageInfo(DarkMatter.getInstance().getActivity().getPackageName(), 0).versionName;
			}
			catch (Exception e)
			{
			}
        }
        
        return "";
	}
	
	static public String getBundleVersion() 
	{
		if (DarkMatter.getInstance().getActivity() != null)
        {
			try
			{	
				// versionCode is returned as a decimal string, with the same empty-string
				// fallbacks as getGameVersion.
				return String.valueOf(DarkMatter.getInstance().getActivity().getPackageManager().getPackageInfo(DarkMatter.getInstance().getActivity().getPackageName(), 0).versionCode);
			}
			catch (Exception e)
			{
			}
        }
        
        return "";
	}

	static public String getApplicationName() {
	    final Context context =  DarkMatter.getInstance().getActivity().getApplicationContext();
	    final ApplicationInfo applicationInfo = context.getApplicationInfo();
	    final int stringId = applicationInfo.labelRes;
	    // A labelRes of 0 means the label is not a string resource, so the plain nonLocalizedLabel
	    // is used instead.
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
	
	static public String getHTTPProxyHost() {
		// Reads JVM system properties; the result is null when the property is unset.
		return System.getProperty("http.proxyHost");
	}
	
	static public String getHTTPProxyPort() {
		return System.getProperty("http.proxyPort");
	}
	
	/**
	 * Hex-encodes the digest with two lowercase digits per byte, giving 32 characters. For
	 * example, byte -1 masks to 255 and becomes ff, and byte 10 becomes a, padded to 0a. Returns
	 * an empty string when hashing fails.
	 */
	private static String MD5(String p)
	{
		byte[] digest = MD5Bytes(p);
		if(digest != null)
		{
			StringBuilder hexString = new StringBuilder();
	        for (byte r :digest) 
	        {
	        	String hex = Integer.toHexString(0xFF & r);
	            while(hex.length() < 2){
	            	hex = "0" + hex;
	            }
	            hexString.append(hex);
	        }
	        
	        return hexString.toString();
		}
		
		return "";
	}
	
	/**
	 * Same lowercase two-digit encoding as MD5; %02x prints a negative byte as its unsigned value,
	 * so -1 gives ff.
	 */
	public static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b));
	   return sb.toString();
	}
	
	private static byte[] MD5Bytes(String p)
	{
		// getBytes uses the platform default charset, so the hash depends on that encoding.
		return MD5Bytes(p.getBytes());
	}
	
	private static byte[] MD5Bytes(byte[] p)
	{
        MessageDigest m = null;
		try 
		{
			m = MessageDigest.getInstance("MD5");
        	m.update(p);
        	byte[] digest = m.digest();
        	
        	// if digest.length == HASH_SIZE  then ok - original md5
            // if digest.length > HASH_SIZE  then also ok - truncates irrelevant bits from md5  
            // but if digest.length < HASH_SIZE then alloc HASH_SIZE bytes, copy data and pad with 0
            if (digest.length != HASH_SIZE) {
                byte[] tmp = new byte[HASH_SIZE];
                for( int i=0; i<tmp.length; i++){
                    if( i < digest.length ) {
                        tmp[i] = digest[i];
                    }else{
                        tmp[i] = (byte)0;
                    }
                }
                digest = tmp;
            }
            
            return digest;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * True for null or a zero-length string; whitespace alone still counts as content.
	 */
	public static boolean isNullOrEmpty(String v) {
		if (v == null) {
			return true;
		}
		if (v != null && v.isEmpty()) {
			return true;
		}
		return false;
	}
}
