/*
 * Turns the outcome of a token request into the result or exception of a PalmAuthRequest, with no
 * activity involved. A network failure, a non-200 status, a body without access_token or any parse
 * error sets exception 40104 on the request. A good response sets a Bundle holding the raw token
 * JSON and, when SdkHolder has user info, a small user profile and a linked id. Success and
 * transport failure are also sent as tracking events through AthenaCust.
 */
package app.auth.response;

import app.auth.sdk.SdkHolder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.api.PalmIntentService;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用于处理 Token 获取结果。
 */
public class AuthTokenCallback implements Callback {

    public final Context context;
    public final PalmAuthRequest request;

    public AuthTokenCallback(PalmIntentService service, PalmAuthRequest request, Context context) {
        this.request = request;
        this.context = context;
    }

    /**
     * Runs on an OkHttp worker thread when the call fails before any response arrives, for example
     * on a timeout. The failure is tracked under sdk_auth_scope_result, while success in
     * onResponse is tracked under sdk_auth_result.
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
        Log.d("com.palm.id.log", Log.getStackTraceString(e));
        request.setException(40104, e.getMessage());
        
        Bundle trackParams = new Bundle();
        trackParams.putString("appid", request.getAuthParam().getAppid());
        trackParams.putString("version", "1.0.0.4");
        trackParams.putString("result", "failure");
        new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(trackParams, null).submit();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // Any exception in this block, including a body that is not JSON, reaches the outer catch,
        // which sets exception 40104 with the exception's message.
        try {
            // string() reads the whole body once; content is kept and later returned unchanged as
            // token_info.
            String content = response.body().string();
            // The non-200 path and the missing-token path return without submitting a tracking
            // event.
            if (response.code() != 200) {
                request.setException(40104, "token data error");
                return;
            }
            JSONObject json = new JSONObject(content);
            // A 200 body without access_token sets the same exception as a non-200 code.
            if (!json.has("access_token")) {
                request.setException(40104, "token data error");
                return;
            }
            
            // When no user info is held, the result carries only token_info.
            AccountRes userInfo = SdkHolder.Singleton.INSTANCE.getUserInfo();
            
            Bundle result = new Bundle();
            // An exception while building the profile is only logged. The result still goes out
            // with whatever keys were put before the exception, so token_info is absent if
            // building user_info or linked_id throws.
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
            trackParams.putString("appid", request.getAuthParam().getAppid());
            trackParams.putString("version", "1.0.0.4");
            trackParams.putString("result", "success");
            new AthenaCust("sdk_auth_result", 7710).trackCommon(trackParams, null).submit();
            
            // The result is set only after the success event has been submitted.
            request.setResult(result);
        } catch (Exception e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            request.setException(40104, e.getMessage());
        }
    }
}
