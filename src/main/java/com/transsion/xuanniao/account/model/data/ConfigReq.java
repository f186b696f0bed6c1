/*
 * Builds a request holding this device's id and language, both read through SdkUtils from the
 * context passed to generateReq, which returns a new instance on each call.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;

import app.util.SdkUtils;

public class ConfigReq {
    public String deviceId;
    public String language;

    public static ConfigReq generateReq(Context context) {
        ConfigReq req = new ConfigReq();
        req.deviceId = SdkUtils.getDeviceId(context);
        req.language = SdkUtils.getLanguage(context);
        return req;
    }
}
