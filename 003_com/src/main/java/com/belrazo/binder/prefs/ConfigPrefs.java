/*
 * Saves and reads string and int settings by key, looking up the preferences object afresh on
 * every call rather than caching it. Writers and readers share only the file name and key, so a
 * value stored with putInt must be read back with getInt, since SharedPreferences throws on a type
 * mismatch.
 */
package com.belrazo.binder.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ApplicationDelegate;

/**
 * Static helpers over the private "belrazo_cfg" preferences file. Writes use commit(), which blocks
 * the caller until stored. If no preferences object is available, writes are silently skipped.
 */
public class ConfigPrefs {

    public static void removePref(String strKey) {
        SharedPreferences pref = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (null == pref)
            return;
        
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(strKey);
        editor.commit();
    }
    
    public static void putString(String strKey, String strValue) {
        SharedPreferences pref = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (null == pref)
            return;
        
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(strKey,strValue);
        editor.commit();
    }
    
    public static void putInt(String strKey, int iValue) {
        SharedPreferences pref = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (null == pref)
            return;
        
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strKey,iValue);
        editor.commit();
    }
    
    public static String getString(String strKey, String strValueDefault) {
        SharedPreferences pref = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (null != pref)
            return pref.getString(strKey, strValueDefault);
        
        // Without a preferences object this returns null, not the caller's default.
        return null;
    }
    
    public static int getInt(String strKey, int iValueDefault) {
        SharedPreferences pref = ApplicationDelegate.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (null != pref)
            return pref.getInt(strKey,iValueDefault);
        
        // Likewise returns 0 here whatever default was passed, so a missing store reads the same
        // as a stored 0.
        return 0;//error
    }
}
