/*
 * Turns params into an OkHttp request, either a JSON body for POST or a query string for GET, and
 * enqueues it on the shared client, with the ResponseCallback acting as the OkHttp callback.
 * onStart fires on the calling thread before the call is queued. The answer arrives later through
 * the callback's onResponse or onFailure.
 */
package app.net.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends one request to a full URL and hands the answer to the callback.
 */
public class HttpRequest {
    public static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * POSTs the params as JSON.
     */
    public <T> void send(Context context, String url, Object params, ResponseCallback<T> callback) {
        String json = new Gson().toJson(params);
        Log.d("NetWorkProxy", "requestParams: " + url);
        enqueue(context, new Request.Builder().url(url).post(RequestBody.create(mediaType, json)), callback);
    }

    /**
     * GETs the url with the params as its query.
     */
    public <T> void get(Context context, String url, Map<?, ?> params, ResponseCallback<T> callback) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                // String.valueOf turns a null key or value into the text "null" instead of
                // skipping it.
                uri.appendQueryParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        enqueue(context, new Request.Builder().url(uri.build().toString()).get(), callback);
    }

    private <T> void enqueue(Context context, Request.Builder builder, ResponseCallback<T> callback) {
        callback.onStart();
        HttpClientProvider.getClient(context).newCall(builder.build()).enqueue(callback);
    }
}
