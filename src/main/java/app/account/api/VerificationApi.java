/*
 * Requests, checks and fetches verification material for one scene, and stamps the sceneCode given
 * at construction onto every request. acquireCode and acquireCaptcha check the network and post
 * plain JSON over OkHttp with no session. verifyCode instead creates a session and records a
 * time-based verifyId on both the request and the session. It then wraps the request with
 * CommReq.generateReq and sends it through HttpSender. All three methods also set the client id.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;

import java.util.HashMap;
import java.util.Map;

import app.net.http.HttpClientProvider;
import app.net.http.HttpRequest;
import app.net.http.HttpSender;
import app.net.http.ResponseCallback;
import app.auth.sdk.SdkHolder;
import app.net.error.NetworkErrorHandler;
import app.util.SdkUtils;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class VerificationApi {
    /**
     * The field is public and mutable, and each method reads it at call time, so a change after
     * construction applies to later calls.
     */
    public String sceneCode;

    /**
     * Nothing checks sceneCode, so a null is simply copied into each request.
     */
    public VerificationApi(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    //acquire verification code
    public <T> void acquireCode(Context context, AcquireCodeReq requestParams, ResponseCallback<T> callback) {
        // Overwrites any scene code and client id the caller set on requestParams, which therefore
        // must not be null.
        requestParams.setSceneCode(this.sceneCode);
        requestParams.setClientId("YOUR_CLIENT_ID");
        String serviceName = "/sdk/verification/acquire-code";
        // A null context or no active network info leaves this false, so no request is sent.
        boolean isNetWorkValid = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                isNetWorkValid = info.isAvailable();
            }
        }
        if (!isNetWorkValid) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNetworkUnavailable();
            }
            NetworkErrorHandler.handle(context);
        } else {
            final MediaType mediaType = HttpRequest.mediaType;
            String url = SdkUtils.buildUrl(serviceName);
            try {
                Request.Builder builder = new Request.Builder().url(url);
                Gson gs;
                String jsonContent = "";
                if (requestParams != null) {
                    gs = new Gson();
                    jsonContent = gs.toJson(requestParams);
                }
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + jsonContent);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                // The call is queued, and the callback receives the reply asynchronously.
                call.enqueue(callback);
            } catch (Exception e) {
                // Failures are only logged, and the callback is not told.
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }

    //verify verification code
    public <T> void verifyCode(Context context, VerifyCodeReq requestParams, ResponseCallback<T> callback) throws Exception{
        requestParams.setSceneCode(this.sceneCode);
        requestParams.setClientId("YOUR_CLIENT_ID");
        // The id is the current time in milliseconds written as a decimal string, so a clock
        // reading of 1234 ms gives "1234". Two calls in the same millisecond get the same id.
        String verifyId = String.valueOf(System.currentTimeMillis());
        requestParams.setVerifyId(verifyId);
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        // The id is read back from the request, so the session and the request carry the same
        // value. newSession must return non-null for this write to succeed.
        callback.session.verifyId = requestParams.getVerifyId();
        // Must come after both verifyId writes, so the request handed to generateReq already
        // carries the id.
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        HttpSender sender = new HttpSender(context);
        // Both branches post the wrapped request, and only the path depends on needCrypt.
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/sdk/verification/verify-code-crypt", encryptParams, callback);
        } else {
            sender.send("/sdk/verification/verify-code", encryptParams, callback);
        }
    }

    //acquire captcha
    public <T> void acquireCaptcha(Context context, ResponseCallback<T> callback) {
        // The body holds just two keys, sceneCode and clientId, and Gson's default settings leave
        // out a null sceneCode.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("sceneCode", this.sceneCode);
        requestParams.put("clientId", "YOUR_CLIENT_ID");
        String serviceName = "/sdk/verification/acquire-captcha";
        boolean isNetWorkValid = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                isNetWorkValid = info.isAvailable();
            }
        }
        // When offline, a BaseActivity caller and NetworkErrorHandler are told, and the callback
        // is never invoked.
        if (!isNetWorkValid) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNetworkUnavailable();
            }
            NetworkErrorHandler.handle(context);
        } else {
            final MediaType mediaType = HttpRequest.mediaType;
            String url = SdkUtils.buildUrl(serviceName);
            try {
                Request.Builder builder = new Request.Builder().url(url);
                Gson gs;
                String jsonContent = "";
                if (requestParams != null) {
                    gs = new Gson();
                    jsonContent = gs.toJson(requestParams);
                }
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + jsonContent);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                // The call is queued, and the reply arrives on the callback asynchronously.
                call.enqueue(callback);
            } catch (Exception e) {
                // Failures are only logged, and the callback is not told.
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }
}
