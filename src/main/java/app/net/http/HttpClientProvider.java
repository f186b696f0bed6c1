/*
 * Builds one shared OkHttp client on first use, with 40-second connect and read timeouts. Its
 * interceptor adds a Bearer Authorization header taken from SdkHolder's current access token.
 */
package app.net.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.auth.sdk.SdkHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one client of the app; it signs each request with the signed-in account's access token.
 */
public class HttpClientProvider {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(40L, TimeUnit.SECONDS)
                    .readTimeout(40L, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        // The token is read on each request, not when the client is built, so a
                        // token set or cleared later applies to the next call; with no token the
                        // request goes out unchanged.
                        String token = SdkHolder.Singleton.INSTANCE.accessToken;
                        Request request = chain.request();
                        if (token != null) {
                            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
        }
        return client;
    }
}
