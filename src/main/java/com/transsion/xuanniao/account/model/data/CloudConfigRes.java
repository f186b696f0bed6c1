package com.transsion.xuanniao.account.model.data;

import android.content.Context;

import app.storage.PreferencesManager;

public class CloudConfigRes {
    public boolean captureOpen;

    /**
     * The captcha switch of the last cloud config stored.
     */
    public static boolean captureOpen(Context context) {
        return PreferencesManager.getInstance(context).prefs.getBoolean("capture_open", false);
    }
}
