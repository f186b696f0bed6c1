package app.storage;

import android.content.SharedPreferences;

/**
 * open() starts an edit on editor; save() writes it.
 */
public class PreferenceEditor {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PreferenceEditor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void open() {
        editor = prefs.edit();
    }

    public void save() {
        editor.apply();
    }
}
