package app.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

import app.net.error.NetworkErrorHandler;
import app.util.SdkUtils;

/**
 * POSTs params as JSON to a path of the account server. Without a network nothing is sent and
 * the network error is shown.
 */
public class HttpSender {
    public final Context context;

    public HttpSender(Context context) {
        this.context = context;
    }

    public <T> void send(String path, Object params, ResponseCallback<T> callback) {
        NetworkInfo info = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNetworkUnavailable();
            }
            NetworkErrorHandler.handle(context);
            return;
        }
        new HttpRequest().send(context, SdkUtils.buildUrl(path), params, callback);
    }
}
