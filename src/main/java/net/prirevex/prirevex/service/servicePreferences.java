/*
 * Wraps SharedPreferences for string, int and boolean values, with each call naming the
 * preferences file and the key. Files are opened in MODE_PRIVATE. Writes use apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a read right after
 * a save sees the new value.
 */
package net.prirevex.prirevex.service;

import android.content.Context;
import android.content.SharedPreferences;

public class servicePreferences
{
    public static String getStringPrefs(Context mContext, String nameFile, String keyPrefs, String defaultValue)
    {
        SharedPreferences getPrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent; a key stored with another type makes
        // getString throw ClassCastException.
        return getPrefs.getString(keyPrefs, defaultValue);
    }

    public static void saveStringPrefs(Context mContext, String nameFile, String keyPrefs, String valuePrefs)
    {
        SharedPreferences.Editor savePrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE).edit();
        savePrefs.putString(keyPrefs, valuePrefs).apply();
    }

    public static int getIntPrefs(Context mContext, String nameFile, String keyPrefs, int defaultValue)
    {
        SharedPreferences getPrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE);
        return getPrefs.getInt(keyPrefs, defaultValue);
    }

    public static void saveIntPrefs(Context mContext, String nameFile, String keyPrefs, int valuePrefs)
    {
        SharedPreferences.Editor savePrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE).edit();
        savePrefs.putInt(keyPrefs, valuePrefs).apply();
    }

    public static boolean getBooleanPrefs(Context mContext, String nameFile, String keyPrefs, boolean defaultValue)
    {
        SharedPreferences getPrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE);
        return getPrefs.getBoolean(keyPrefs, defaultValue);
    }

    public static void saveBooleanPrefs(Context mContext, String nameFile, String keyPrefs, boolean valuePrefs)
    {
        SharedPreferences.Editor savePrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE).edit();
        savePrefs.putBoolean(keyPrefs, valuePrefs).apply();
    }

    public static void deleteSinglePrefs(Context mContext, String nameFile, String keyPrefs)
    {
        SharedPreferences savePrefs = mContext.getSharedPreferences(nameFile, Context.MODE_PRIVATE);
        // Removing a key that is not present leaves the file unchanged.
        savePrefs.edit().remove(keyPrefs).apply();
    }
}
