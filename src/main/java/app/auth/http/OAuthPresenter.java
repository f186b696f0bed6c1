/*
 * Builds and sends the HTTP GET requests of the authorization flow over one OkHttpClient with
 * 40-second connect and read timeouts. authorize asks for an authorization code at
 * /oauth/authorize, with its URL passed through GslbSdk.getDomain, and requestToken asks for a
 * token at /client/token. Both append the query string built by encodeParams, return at once, and
 * hand the outcome to the given Callback on an OkHttp worker thread. Auth2ResponseCallback chains
 * an authorize response into requestToken.
 */
package app.auth.http;

import app.util.SdkUtils;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.gslb.GslbSdk;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 包括 Auth2 Code 获取和接口请求。
 */
public class OAuthPresenter extends BasePresenter {

    /**
     * Shared by every call of this presenter, so both requests use the same timeouts and the same
     * connection pool.
     */
    public final OkHttpClient httpClient;
    
    public OAuthPresenter() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40L, TimeUnit.SECONDS);
        builder.readTimeout(40L, TimeUnit.SECONDS);
        
        httpClient = builder.build();
    }
    
    /**
     * head and param must be non-null, because their sizes are read unchecked; an empty param
     * leaves the URL without a query string.
     */
    public void authorize(Map<String, String> head, Map<String, Object> param, final Callback callback) {
        String host = SdkUtils.buildUrl("/oauth/authorize");
        String url = GslbSdk.getDomain(host, true);
        if (param.size() > 0) {
            url += "?";
            url += encodeParams(param);
        }
        
        Log.d("com.palm.id.log", "url = " + url);
        
        Request.Builder builder = new Request.Builder().url(url).get();
        // A header whose key or value is null or empty is skipped rather than sent.
        if (head.size() > 0) {
            for (Map.Entry<String, String> e : head.entrySet()) {
                if (!TextUtils.isEmpty(e.getKey()) && !TextUtils.isEmpty(e.getValue())) {
                    builder.addHeader(e.getKey(), e.getValue());
                }
            }
        }
        
        Call call = httpClient.newCall(builder.build());
        // enqueue returns immediately; the callback receives the outcome later on an OkHttp worker
        // thread, not the caller's thread.
        call.enqueue(callback);
    }
    
    /**
     * Unlike authorize, the URL is used as SdkUtils.buildUrl returns it, without GslbSdk, and
     * param may be null. head is never read, so callers may pass null for it.
     */
    public void requestToken(Map<String, String> head, Map<String, Object> param, final Callback callback) {
        String host = SdkUtils.buildUrl("/client/token");
        String url = host;
        if (param != null && param.size() > 0) {
            url += "?";
            url += encodeParams(param);
        }
        
        // the query carries the authorization code, so only the path is logged
        Log.d("com.palm.id.log", "url = " + host);
        
        Request.Builder builder = new Request.Builder().url(url).get();
        
        Call call = httpClient.newCall(builder.build());
        call.enqueue(callback);
    }
    
    /**
     * Joins the entries as key=value separated by &, in the map's iteration order, with both parts
     * URL-encoded as UTF-8 and values turned into text by toString. For example, {a: "x y", b: 1}
     * gives a=x+y&b=1.
     */
    public static String encodeParams(Map<String, Object> parameters) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append("&");
                }
                encodedParams.append(String.format("%s=%s",
                        URLEncoder.encode(entry.getKey(), "UTF-8"),
                        URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
            }
        } catch (Exception e) {
            // A failure such as a null value is only logged; the string built so far, holding the
            // pairs before the failing entry, is still returned.
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
        }
        
        return encodedParams.toString();
    }
}
