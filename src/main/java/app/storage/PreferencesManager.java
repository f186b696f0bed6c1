/*
 * Wraps the "xn_account" preferences file. Setters stage changes on one editor, created on first
 * use, which commit() writes synchronously and then drops. getInstance returns a new object on
 * each call, so staged changes belong to that instance and are lost unless its own commit() is
 * called.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account module's preferences.
 */
public class PreferencesManager {
    public final SharedPreferences prefs;
    private SharedPreferences.Editor pending;

    public PreferencesManager(Context context) {
        prefs = context.getSharedPreferences("xn_account", Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        return new PreferencesManager(context);
    }

    public static PreferenceEditor getEditor(Context context) {
        return new PreferenceEditor(getInstance(context).prefs);
    }

    public void setRefreshFlag(boolean flag) {
        edit().putBoolean("refresh_flag", flag);
    }

    public void setLastRefreshTime(long time) {
        edit().putLong("last_refresh_time", time);
    }

    /**
     * Works even with nothing staged, because edit() creates an empty editor.
     */
    public void commit() {
        edit().commit();
        pending = null;
    }

    private SharedPreferences.Editor edit() {
        if (pending == null) {
            pending = prefs.edit();
        }
        return pending;
    }
}
