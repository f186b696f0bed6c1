/*
 * Adapts OkHttp's background callback into success and failure hooks. onResponse reads the whole
 * body, parses the envelope, and parses the data member into cls only for code 0, then posts
 * onSuccess or the envelope-level onFailure to the main thread. A transport IOException instead
 * posts a hidden loading state and the network-error dialog, whose retry calls retry(). Subclasses
 * override onStart, onSuccess, onFailure(BaseData, String) and retry.
 */
package app.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;

import java.io.IOException;

import app.auth.sdk.AuthSession;
import app.net.error.NetworkErrorHandler;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads the server envelope {code, message, data, errorExtend}: code 0 hands data, parsed into
 * the given class, to onSuccess; any other code hands the envelope to onFailure. Every method
 * runs on the main looper.
 */
public class ResponseCallback<T> implements Callback {
    /**
     * One handler on the main looper, shared by all instances, carries results to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public AuthSession session;
    public final Context context;
    public final String tag;
    public final Class<T> cls;

    public ResponseCallback(Context context, Class<T> cls) {
        this(context, null, cls);
    }

    public ResponseCallback(Context context, String tag, Class<T> cls) {
        this.context = context;
        this.tag = tag;
        this.cls = cls;
    }

    public void onStart() {
    }

    public void onSuccess(int code, Object data, String tag) {
    }

    public void onFailure(BaseData data, String message) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideLoading();
            ((BaseActivity) context).showToast(message);
        }
    }

    /**
     * Called by the network-error dialog's retry.
     */
    public void retry() {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("NetWorkProxy", Log.getStackTraceString(e));
        MAIN.post(() -> {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).hideLoading();
            }
            // this::retry becomes the dialog's retry button; a non-Activity or finishing context
            // gets a toast with no retry instead.
            NetworkErrorHandler.handle(context, this::retry);
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        String content;
        try {
            // A failure while reading the body takes the same network-error path as a failed call.
            content = response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        Gson gson = new Gson();
        BaseData envelope;
        Object data = null;
        try {
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            envelope = gson.fromJson(json, BaseData.class);
            JsonElement element = json.get("data");
            // data is parsed only for code 0 with a present, non-null data member, so onSuccess
            // can receive null.
            if (envelope.code == 0 && element != null && !element.isJsonNull()) {
                data = gson.fromJson(element, cls);
            }
        } catch (RuntimeException e) {
            // A body that is not a JSON object, or that Gson cannot map, becomes an envelope
            // holding the HTTP status and the raw text; since that status is not 0, it goes to
            // onFailure.
            envelope = new BaseData();
            envelope.code = response.code();
            envelope.message = content;
        }
        final BaseData result = envelope;
        final Object parsed = data;
        MAIN.post(() -> {
            if (result.code == 0) {
                onSuccess(result.code, parsed, tag);
            } else {
                onFailure(result, result.message);
            }
        });
    }
}
