/*
 * Reads the default shared preferences through one shared instance, with typed fallbacks for keys
 * that were never written.
 */
package utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.yw.yuntrackxin.App;

/**
 * The app's preferences: the login (LoginName, LoginPwd, LoginMode, MapType) and the chosen device
 * (SelectDeviceID, DeviceSN).
 */
public class AppPrefs {

    private static AppPrefs instance;

    /**
     * Synchronized, so two threads calling at once can't create two instances.
     */
    public static synchronized AppPrefs getInstance() {
        if (instance == null)
            instance = new AppPrefs();
        return instance;
    }

    public String getString(String key) {
        // A missing key reads as an empty string; getInt reads it as 0.
        return preferences().getString(key, "");
    }

    public int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    private SharedPreferences preferences() {
        // Looked up on each call, so values committed elsewhere are seen at once.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }
}
