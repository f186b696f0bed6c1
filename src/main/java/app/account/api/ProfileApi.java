/*
 * Handles account profile calls: reading the profile, requesting an avatar upload URL, updating
 * the profile, and binding a phone or email. Three of these methods open a fresh session on the
 * callback, wrap their parameters with CommReq.generateReq, and let HttpSender post to a path
 * chosen by needCrypt. generateAvatarUrl works differently: it checks the network itself and posts
 * a plain extension and byteCount map as JSON over OkHttp, with no session and no wrapping.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.BindReq;
import com.transsion.xuanniao.account.model.data.CommReq;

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

public class ProfileApi {
    /**
     * With needCrypt, the wrapped request from CommReq.generateReq goes to the -crypt path.
     * Otherwise the bare map with its single fixed "sign" entry is posted.
     */
    public <T> void getProfile(Context context, ResponseCallback<T> callback) throws Exception{
        HttpSender sender = new HttpSender(context);
        // The session goes onto the callback before generateReq uses it, so the reply handler
        // holds the same session the request was wrapped with.
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sign", "sign");
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/sdk/account/get-profile-crypt", encryptParams, callback);
        } else {
            sender.send("/sdk/account/get-profile", requestParams, callback);
        }
    }

    /**
     * byteCount is boxed, so a null goes into the map unchanged. With Gson's default settings a
     * null map value is left out, so that key would be absent from the body.
     */
    public <T> void generateAvatarUrl(Context context, String extension, Long byteCount, ResponseCallback<T> callback) {
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("extension", extension);
        requestParams.put("byteCount", byteCount);
        String serviceName = "/sdk/account/generate-avatar-url";
        // A null context or no active network keeps this false, so the offline branch runs and
        // nothing is posted.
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
                String jsonContent = "";
                // No null check is needed before serialising, because the map was created in this
                // method and is never null.
                Gson gs = new Gson();
                jsonContent = gs.toJson(requestParams);
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + jsonContent);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                // The call is queued asynchronously, and the callback gets the reply.
                call.enqueue(callback);
            } catch (Exception e) {
                // Failures are only logged, and the callback is not told.
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * requestParams can be any object that generateReq accepts, and it is only ever posted in its
     * wrapped form.
     */
    public <T> void updateProfile(Context context, Object requestParams, ResponseCallback<T> callback) throws Exception{
        HttpSender sender = new HttpSender(context);
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        // Both branches send the wrapped request; needCrypt only picks the path.
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/sdk/account/update-profile-crypt", encryptParams, callback);
        } else {
            sender.send("/sdk/account/update-profile", encryptParams, callback);
        }
    }

    /**
     * Works exactly like updateProfile, with the BindReq as the payload that gets wrapped.
     */
    public <T> void bindPhoneEmail(Context context, BindReq requestParams, ResponseCallback<T> callback) throws Exception{
        HttpSender sender = new HttpSender(context);
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/sdk/account/bind-phone-email-crypt", encryptParams, callback);
        } else {
            sender.send("/sdk/account/bind-phone-email", encryptParams, callback);
        }
    }
}
