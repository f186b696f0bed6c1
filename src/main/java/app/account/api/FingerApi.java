/*
 * Binds and unbinds a fingerprint for the account by posting a FingerReq as JSON over OkHttp,
 * after CommReq.generateReq wraps it with a fresh session. Both methods run the same steps in the
 * same order: open the session on the callback, wrap the request, check the active network, then
 * build and enqueue the call. When offline, a BaseActivity caller and NetworkErrorHandler are
 * notified and no request goes out. In that case the callback keeps its new session but this code
 * never invokes it.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.FingerReq;

import app.net.http.HttpClientProvider;
import app.net.http.HttpRequest;
import app.net.http.ResponseCallback;
import app.auth.sdk.SdkHolder;
import app.net.error.NetworkErrorHandler;
import app.util.SdkUtils;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Both calls always post to -crypt paths, whatever SdkHolder.Singleton.INSTANCE.needCrypt says.
 */
public class FingerApi {
    /**
     * The session is stored on the callback before generateReq receives it, so the callback that
     * handles the reply holds the same session object the request was wrapped with.
     */
    public <T> void bindFinger(Context context, FingerReq requestParams, ResponseCallback<T> callback) throws Exception{
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        String serviceName =  "/sdk/login/finger-bind-crypt";
        // False for a null context or when there is no active network info; otherwise isAvailable
        // decides.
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
                // Only the wrapped object is serialised, and requestParams reaches the body only
                // by way of generateReq.
                if (encryptParams != null) {
                    gs = new Gson();
                    jsonContent = gs.toJson(encryptParams);
                }
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + jsonContent);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                // enqueue returns at once, and the callback, as an OkHttp Callback, receives the
                // response or failure on an OkHttp worker thread.
                call.enqueue(callback);
            } catch (Exception e) {
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Mirrors bindFinger step for step except for the unbind path, so the two methods need to be
     * changed together.
     */
    public <T> void unbindFinger(Context context, FingerReq requestParams, ResponseCallback<T> callback) throws Exception{
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        String serviceName =  "/sdk/login/finger-unbind-crypt";
        boolean isNetWorkValid = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                isNetWorkValid = info.isAvailable();
            }
        }
        // Even offline, the session has already been created and the request wrapped, since both
        // happen before the network check.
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
                if (encryptParams != null) {
                    gs = new Gson();
                    jsonContent = gs.toJson(encryptParams);
                }
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + jsonContent);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                call.enqueue(callback);
            } catch (Exception e) {
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }
}
