/*
 * A single shared instance reads and writes strings in a private SharedPreferences file named
 * after the app_name string resource.
 */
package com.dalnetra.mp3cutter.splashexit.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetra.mp3cutter.R;

public class PrefsHelper {
    private static PrefsHelper instance;
    private static Context _context;
    public static String appName;

    /**
     * Every call replaces the shared context and re-reads the app name, even when the instance
     * already exists. All holders then use the most recent caller's context.
     */
    public static PrefsHelper getInstance(Context context) {
        _context = context;
        appName = _context.getString(R.string.app_name);
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    public String getString(String key){
        String value="";
        // Gives "" both when no context has been set and when the key is absent.
        if (_context!=null) {
            SharedPreferences prefs = _context.getSharedPreferences(appName, Context.MODE_PRIVATE);
            value = prefs.getString(key, "");
        }
        return value;
    }

    public void putString(String key,String value){
        SharedPreferences prefs = _context.getSharedPreferences(appName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString(key,value);
        // commit writes synchronously, so the caller waits until the value is stored.
        editor.commit();
    }
}
