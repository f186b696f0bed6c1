/*
 * Handles the token response that Auth2ResponseCallback requests after a successful authorize, and
 * closes the PalmAuthActivity2 with the outcome. A transport failure, a non-200 status, a body
 * without access_token or a parse error calls finishWithError with 40104. A good response puts a
 * Bundle on the activity's authRequest and finishes the activity. The Bundle holds the raw token
 * JSON and, when SdkHolder holds user info, a user profile and a linked id. Success and transport
 * failure are tracked through AthenaCust.
 */
package app.auth.ui;

import app.auth.sdk.SdkHolder;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.athenacust.AthenaCust;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用于处理 Token 获取结果。
 */
public class Auth2TokenCallback implements Callback {

    /**
     * The activity stays referenced until OkHttp delivers the token response, because the callback
     * holds it for the whole call.
     */
    public final PalmAuthActivity2 activity;
    
    public Auth2TokenCallback(PalmAuthActivity2 activity) {
        this.activity = activity;
    }

    /**
     * Called on an OkHttp worker thread for errors before any response arrives. The failure is
     * tracked under sdk_auth_scope_result, while success uses sdk_auth_result.
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
        Log.d("com.palm.id.log", Log.getStackTraceString(e));
        PalmAuthActivity2.finishWithError(this.activity, 40104, e.getMessage());
        
        Bundle trackParams = new Bundle();
        trackParams.putString("appid", activity.authRequest.getAuthParam().getAppid());
        trackParams.putString("version", "1.0.0.4");
        trackParams.putString("result", "failure");
        new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(trackParams, null).submit();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // A non-JSON body or any other exception reaches the outer catch, which finishes the
        // activity with 40104 and the exception's message.
        try {
            // The body can be read only once; content is reused unchanged as token_info.
            String content = response.body().string();
            // The non-200 path and the missing-token path finish the activity without a tracking
            // event.
            if (response.code() != 200) {
                PalmAuthActivity2.finishWithError(this.activity, 40104, "token data error");
                return;
            }
            JSONObject json = new JSONObject(content);
            // A 200 body without access_token finishes the activity as a non-200 code does.
            if (!json.has("access_token")) {
                PalmAuthActivity2.finishWithError(this.activity, 40104, "token data error");
                return;
            }
            
            // When no user info is held, the result carries only token_info.
            AccountRes userInfo = SdkHolder.Singleton.INSTANCE.getUserInfo();
            
            Bundle result = new Bundle();
            // An exception while building the profile is only logged. The activity still finishes,
            // and its result lacks every key not yet put, including token_info.
            try {
                if (userInfo != null) {
                    json = new JSONObject()
                            .put("nickName", userInfo.nickname)
                            .put("userName", userInfo.username)
                            .put("avatarUrl", userInfo.avatarUrl);
                    result.putString("user_info", json.toString());
                    // linked_id is the decimal string of the hash code of xuanniaoId, not the id
                    // itself.
                    result.putString("linked_id", String.valueOf(userInfo.xuanniaoId.hashCode()));
                }
                result.putString("token_info", content);
            } catch (Exception e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
            }
            
            Bundle trackParams = new Bundle();
            trackParams.putString("appid", activity.authRequest.getAuthParam().getAppid());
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
