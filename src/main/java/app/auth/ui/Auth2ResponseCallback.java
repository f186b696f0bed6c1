/*
 * Interprets the response to the authorize request for a PalmAuthActivity2 and either finishes the
 * activity or moves the flow on. An error code in the body ends the activity, except a first
 * 40055, which marks a refresh as attempted and asks the activity to refresh its token. A state
 * that differs from the one in the PalmAuthParam, or a missing code, ends the activity with 40104.
 * With a valid code, a param that requests a token sends the code to requestToken with an
 * Auth2TokenCallback; otherwise the code and open_id are returned directly in the result Bundle.
 */
package app.auth.ui;

import app.auth.sdk.SdkHolder;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用于处理 Auth2 Code 获取结果。
 */
public class Auth2ResponseCallback implements Callback {

    /**
     * Supplies the state to match and the isReqToken switch. The token request itself takes its
     * base parameters from activity.authRequest instead.
     */
    public final PalmAuthParam authParam;
    public final PalmAuthActivity2 activity;
    
    public Auth2ResponseCallback(PalmAuthActivity2 activity, PalmAuthParam param) {
        this.activity = activity;
        this.authParam = param;
    }

    /**
     * Runs on an OkHttp worker thread. A transport failure is tracked under sdk_auth_result, the
     * same event used for success, with no errcode.
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
        Log.d("com.palm.id.log", Log.getStackTraceString(e));
        PalmAuthActivity2.finishWithError(this.activity, 40104, e.getMessage());
        
        Bundle trackParams = new Bundle();
        trackParams.putString("appid", activity.authRequest.getAuthParam().getAppid());
        trackParams.putString("version", "1.0.0.4");
        trackParams.putString("result", "failure");
        new AthenaCust("sdk_auth_result", 7710).trackCommon(trackParams, null).submit();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // A body that is not JSON, or one without state, throws into the outer catch, which
        // finishes the activity with 40104 and the exception's message.
        try {
            String content = response.body().string();
            JSONObject json = new JSONObject(content);
            // errorCode takes precedence: if it is above 0, the activity finishes with
            // error_description. Otherwise a positive numeric code is read along with message; an
            // authorization code is a string, even when it holds only digits.
            int errCode = json.optInt("errorCode", 0);
            if (errCode > 0 || (json.opt("code") instanceof Number && json.optInt("code") > 0)) {
                if (errCode > 0) {
                    PalmAuthActivity2.finishWithError(this.activity, errCode, json.optString("error_description"));
                } else {
                    errCode = json.optInt("code");
                    String message = json.optString("message");
                    // The refresh is tried only once per activity. The first 40055 sets
                    // refreshAttempted and calls refreshToken without finishing the activity; a
                    // later 40055 finishes it with code 40055 and the message.
                    if (errCode == 40055 && !this.activity.refreshAttempted) {
                        PalmAuthActivity2.setRefreshAttempted(this.activity, true);
                        PalmAuthActivity2.refreshToken(this.activity);
                    } else {
                        PalmAuthActivity2.finishWithError(this.activity, errCode, message);
                    }
                }
                
                // Every error branch is tracked as a failure together with its code, including the
                // 40055 case that goes on to refresh. For example,
                // {"errorCode":5,"error_description":"x"} finishes the activity with 5 and "x" and
                // is tracked with errcode 5.
                Bundle trackParams = new Bundle();
                trackParams.putString("appid", this.activity.authRequest.getAuthParam().getAppid());
                trackParams.putString("version", "1.0.0.4");
                trackParams.putString("result", "failure");
                trackParams.putInt("errcode", errCode);
                new AthenaCust("sdk_auth_result", 7710).trackCommon(trackParams, null).submit();
                return;
            }
            
            // getString throws when state is absent, which leads to the outer catch. A state that
            // is present but different finishes the activity with "state data error".
            if (!TextUtils.equals(json.getString("state"), this.authParam.getState())) {
                PalmAuthActivity2.finishWithError(this.activity, 40104, "state data error");
                return;
            }
            
            // Without code, the activity finishes with 40104.
            if (!json.has("code")) {
                PalmAuthActivity2.finishWithError(this.activity, 40104, "code data error");
                return;
            }
            
            // The activity stays open on this branch; Auth2TokenCallback finishes it when the
            // token response arrives.
            if (this.authParam.isReqToken()) {
                // exchange the authorization code for a token
                String authCode = json.getString("code");
                // code and grant_type are added to the map from toMap. A null header map is passed
                // because requestToken never reads head.
                Map map = this.activity.authRequest.getAuthParam().toMap();
                map.put("code", authCode);
                map.put("grant_type", "authorization_code");
                this.activity.oauthPresenter.requestToken(null, map, new Auth2TokenCallback(this.activity));
                return;
            }
            
            // Without a token exchange, token_info holds {auth_code, open_id} instead of a token.
            // optString makes open_id an empty string when the body lacks it.
            Bundle result = new Bundle();
            // An exception here is only logged, and the result still goes out with whatever keys
            // were put before the exception.
            try {
                AccountRes userInfo = SdkHolder.Singleton.INSTANCE.getUserInfo();
                if (userInfo != null) {
                    JSONObject user = new JSONObject()
                            .put("nickName", userInfo.nickname)
                            .put("userName", userInfo.username)
                            .put("avatarUrl", userInfo.avatarUrl);
                    result.putString("user_info", user.toString());
                    // linked_id is the decimal string of the hash code of xuanniaoId, not the id
                    // itself.
                    result.putString("linked_id", String.valueOf(userInfo.xuanniaoId.hashCode()));
                }
                result.putString("token_info", new JSONObject()
                        .put("auth_code", json.getString("code"))
                        .put("open_id", json.optString("open_id"))
                        .toString());
            } catch (Exception e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
            }
            
            Bundle trackParams = new Bundle();
            trackParams.putString("appid", this.activity.authRequest.getAuthParam().getAppid());
            trackParams.putString("version", "1.0.0.4");
            trackParams.putString("result", "success");
            new AthenaCust("sdk_auth_result", 7710).trackCommon(trackParams, null).submit();
            
            // The Bundle is set on authRequest before finish() closes the activity.
            this.activity.authRequest.setResult(result);
            
            this.activity.finish();
        } catch (Exception e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            PalmAuthActivity2.finishWithError(this.activity, 40104, e.getMessage());
        }
    }
}
