package com.ralvidor.darkmatter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Util functions for writing files for Android
 */
public class AndroidFileUtilities
{
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. Checks reject sizes at or above this, so the largest
     * accepted file is 10,485,759 bytes.
     */
    public static final int DEFAULT_MAX_FILE_SIZE = 1024 * 1024 * 10;
    /**
     * Check if external storage is writable or not
     * @return Whether or not external storage is writable
     */
    public static boolean isExternalStorageWritable() {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageWritable", "", null);

        // Both the runtime permission and a mounted state are required. A read-only mount counts
        // as not writable.
        Activity act = DarkMatter.getInstance().getActivity();
        if(ActivityCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if external storage is readable or not
     */
    public static boolean isExternalStorageReadable() {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageReadable", "", null);
        Activity act = DarkMatter.getInstance().getActivity();

        if(ActivityCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
        {

            String state = Environment.getExternalStorageState();

            // Unlike the write check, a read-only mount is accepted here.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the full path to the external directory
     * @param directoryName - the directory
     * @return - the full path
     */
    public static String getExternalDirectory(String directoryName) {
        // Plain concatenation with no separator added, so directoryName must start with one. For
        // example, "/Game/" gives "<storage root>/Game/".
        return Environment.getExternalStorageDirectory() + directoryName;
    }

    /**
     * Get the file with the given name. Creates the folder if it doesn't exist
     *
     * @param fileName - the application filename (just the name of the file)
     * @param folderName - the name of the folder / app path directory
     * @param external - whether or not the file is external or internal to Android flow
     * @return - the full path File object
     */
    public static File getFile(String fileName, String folderName, boolean external)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getFile", "", null);

        File dir = null;
        File file = null;
        if(fileName != null && folderName != null)
        {
            if(external)
            {
                // External paths are also joined by concatenation, so folderName must end with a
                // separator. For example, "/Game/" plus "save.dat" gives "<root>/Game/save.dat".
                String strdirectory = getExternalDirectory(folderName);
                dir = new File(strdirectory);
                file = new File(strdirectory + fileName);
            }
            else
            {
                Activity activity = DarkMatter.getInstance().getActivity();
                if(activity != null)
                {
                    dir = new File(activity.getFilesDir(), folderName);
                    file = new File(dir, fileName);
                }
            }
        }

        // A failed mkdirs is only logged. The File is still returned, and a later open on it
        // fails.
        if(dir != null && !dir.exists()) {
            boolean folderCreated = dir.mkdirs();
            if(!folderCreated) {
                DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Directory not created", null);
            }
        }

        return file;
    }

    /**
     * Get the cache file for this app
     */
    public static File getCacheFile(String path)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getCacheFile", "", null);

        File result = null;
        Activity activity = DarkMatter.getInstance().getActivity();
        // A null or empty path, or a missing activity, yields null and an error log.
        if(path != null && !path.isEmpty() && activity != null) {
            result = new File(activity.getCacheDir(),path);
        }

        if(result == null) {
            DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Error retrieving cache file", null);
        }

        return result;
    }

    /**
     * Get the bytes from the given file
     * @param fileName - the name of the file
     * @param folderName - the folder
     * @param external - whether or not the file is external
     */
    public static byte[] getBytesFromFile(String fileName, String folderName, boolean external)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile", "", null);
        return getBytesFromFile(fileName, folderName, external, DEFAULT_MAX_FILE_SIZE);
    }

    /**
     * Get the bytes from the given file
     * @param fileName - the name of the file
     * @param folderName - the folder
     * @param external - whether or not the file is external
     */
    public static byte[] getBytesFromFile(String fileName, String folderName, boolean external, int maxSize)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.start", "", null);

        byte[] data = null;
        // Returns null if the file is missing, at or over maxSize, or unreadable. An empty file
        // gives a zero-length array.
        File file = getFile(fileName, folderName, external);

        if(file != null && file.exists())
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                int size = (int) file.length();

                // Checked before allocating, so an oversized file never gets a buffer.
                if(size >= maxSize)
                {
                    throw new IOException("File size >= 10 MB");
                }

                data = new byte[size];
                new DataInputStream(is).readFully(data); // read in all the data of the file
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Clears any partly filled buffer, so callers see either the whole result or null.
                data = null;
            }
            finally {
                // Close failures are only printed and do not change the returned data.
                if(is != null)
                {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.end", "", null);
        return data;
    }

    /**
     * Get the bytes from the given file
     * @param path - the path for the file
     */
    public static byte[] getBytesFromCacheFile(String path)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile", "", null);
        return getBytesFromCacheFile(path, DEFAULT_MAX_FILE_SIZE);
    }

    /**
     * Get the bytes from the given file
     * @param path - the path for the file
     */
    public static byte[] getBytesFromCacheFile(String path, int maxSize)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.start", "", null);

        byte[] data = null;
        // Same size and null rules as getBytesFromFile, but resolved under the app cache
        // directory.
        File file = getCacheFile(path);

        if(file != null && file.exists())
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                int size = (int) file.length();

                if(size >= maxSize)
                {
                    throw new IOException("File size >= 10 MB");
                }

                data = new byte[size];
                new DataInputStream(is).readFully(data); // read in all the data of the file
            }
            catch (IOException e)
            {
                e.printStackTrace();
                data = null;
            }
            finally {
                if(is != null)
                {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.end", "", null);
        return data;
    }


    /**
     * Write a file to disk
     * @param fileName - the filename of the file
     * @param folderName - the folder for the file
     * @param external - whether or not the file is external
     * @param bytes - the bytes for the file
     */
    public static boolean writeBytesToFile(String fileName, String folderName, boolean external, byte[] bytes)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.start", "", null);

        boolean success = false;

        OutputStream os = null;
        try
        {
            // overwrite the existing file, if any exists

            if(bytes.length >= DEFAULT_MAX_FILE_SIZE) {
                throw new IOException("File size >= 10 MB");
            }

            File file = getFile(fileName, folderName, external);
            // FileOutputStream truncates an existing file rather than appending to it.
            os = new FileOutputStream(file);
            os.write(bytes);
            success = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(os != null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.end", "", null);

        return success;
    }

    /**
     * Write a file to disk
     * @param path - the path for the file
     * @param bytes - the bytes for the file
     */
    public static boolean writeBytesToCacheFile(String path, byte[] bytes)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.start", "", null);

        boolean success = false;

        OutputStream os = null;
        // A null or empty path skips all work and returns false.
        if(path != null && !path.isEmpty()) {

            try {
                // overwrite the existing file, if any exists

                if (bytes.length >= DEFAULT_MAX_FILE_SIZE) {
                    throw new IOException("File size >= 10 MB");
                }
                File file = getCacheFile(path);

                if (file != null) {
                    os = new FileOutputStream(file);
                    os.write(bytes);
                    success = true;
                }
                else {
                    DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Cache file not created", null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.end", "", null);

        return success;
    }

    /**
     * Delete cache file
     *
     * @param path - the path for the file
     *
     * @return true if file was deleted, false otherwise
     */
    public static boolean deleteCacheFile(String path) {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.deleteFile : " + path, "", null);

        if(path != null && !path.isEmpty()) {
            File file = getCacheFile(path);

            if(file != null) {
                // A file that does not exist also yields false, because File.delete reports
                // nothing deleted.
                return file.delete();
            } else {
                DarkMatter.Log(Log.WARN, "AndroidFileUtilities.deleteFile - file:" + path + " does not exist.", "", null);
            }
        } else {
            DarkMatter.Log(Log.ERROR, "AndroidFileUtilities.deleteFile error - filename is null or empty.", "", null);
        }

        return false;
    }
}
