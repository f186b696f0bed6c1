/*
 * Posts the cloud configuration request as JSON, using the OkHttp client from HttpClientProvider
 * and a URL from SdkUtils.buildUrl; ConfigReq.generateReq builds the request from the context. The
 * active network is checked before anything is sent. With no network, a BaseActivity caller and
 * NetworkErrorHandler are told instead, and no request goes out. The reply reaches the callback
 * asynchronously through enqueue.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.ConfigReq;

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

public class CloudConfigApi {
    public <T> void getCloudConfig(Context context, ResponseCallback<T> callback) {
        ConfigReq requestParams = ConfigReq.generateReq(context);
        String serviceName = "/app/cloud/config";

        // Stays false for a null context or when there is no active network info, so both cases
        // take the offline branch.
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
                // When the request is null, the body is an empty string rather than the text Gson
                // would produce for null.
                if (requestParams != null) {
                    gs = new Gson();
                    jsonContent = gs.toJson(requestParams);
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
