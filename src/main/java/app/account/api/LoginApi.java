/*
 * Sends the verification-code login and the logout request. loginByCode sets the client id on the
 * caller's LoginByCodeReq, then, if a network is active, posts it as JSON through the OkHttp
 * client and enqueues the callback. logout uses the same network check but passes a null parameter
 * map to HttpRequest.send. Neither method creates a session or wraps its request with CommReq.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.LoginByCodeReq;

import java.util.Map;

import app.net.http.HttpClientProvider;
import app.net.http.HttpRequest;
import app.net.http.ResponseCallback;
import app.net.error.NetworkErrorHandler;
import app.util.SdkUtils;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LoginApi {
    public <T> void loginByCode(Context context, LoginByCodeReq requestParams, ResponseCallback<T> callback) throws Exception{
        // requestParams must not be null, because setClientId is called on it before any other
        // check.
        requestParams.setClientId("YOUR_CLIENT_ID");
        boolean isNetWorkValid = false;
        String serviceName = "/sdk/login/login-by-verificationcode";
        // A null context or no active network info leaves the flag false and sends control to the
        // offline branch.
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
                // the body carries the verification code, so only the url is logged
                Log.d("NetWorkProxy", "requestParams: " + url);
                RequestBody body = RequestBody.create(mediaType, jsonContent);
                builder.post(body);
                OkHttpClient client = HttpClientProvider.getClient(context);
                final Call call = client.newCall(builder.build());
                // The callback receives the reply asynchronously, and this method returns as soon
                // as the call is queued.
                call.enqueue(callback);
            } catch (Exception e) {
                // Build or enqueue failures are only logged, and the callback is not invoked.
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        }
    }

    public <T> void logout(Context context, ResponseCallback<T> callback) {
        String serviceName = "/sdk/login/logout";
        // logout sends no parameters; how a null map is encoded is left to HttpRequest.send.
        Map<String, Object> requestParams = null;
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
            // Unlike loginByCode, HttpRequest builds and sends this request, rather than it being
            // assembled here directly with OkHttp.
            HttpRequest request = new HttpRequest();
            String url = SdkUtils.buildUrl(serviceName);
            request.send(context, url, requestParams, callback);
        }
    }
}
