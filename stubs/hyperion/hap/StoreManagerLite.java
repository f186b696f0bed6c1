package hyperion.hap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the host's key-value store, kept in SharedPreferences.
 */
public class StoreManagerLite implements IStoreManager {
    public static final Companion Companion = new Companion();

    private final SharedPreferences prefs;

    private StoreManagerLite(Context context) {
        prefs = context.getSharedPreferences("store_manager_lite", Context.MODE_PRIVATE);
    }

    public static class Companion {
        public StoreManagerLite getInstance(Context context) {
            return new StoreManagerLite(context.getApplicationContext());
        }
    }

    @Override
    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
