/*
 * Wraps request params together with the session's ids and the device id, all of which generateReq
 * fills in.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;

import app.auth.sdk.AuthSession;
import app.util.SdkUtils;

/**
 * A request's params wrapped with its session.
 */
public class CommReq {
    public String sessionId;
    public String verifyId;
    public String deviceId;
    public Object data;

    public static CommReq generateReq(Context context, AuthSession session, Object params) {
        CommReq req = new CommReq();
        // The session's fields are read directly, so passing a null session throws here.
        req.sessionId = session.sessionId;
        req.verifyId = session.verifyId;
        req.deviceId = SdkUtils.getDeviceId(context);
        req.data = params;
        return req;
    }
}
