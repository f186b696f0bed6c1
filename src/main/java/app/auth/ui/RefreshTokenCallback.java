/*
 * Handles the result of refreshing the locally held tokens while a PalmAuthActivity is open. On
 * success, the new access and refresh tokens are stored in SdkHolder and the activity's
 * requestLogin is called again. On a failure with code 400006, a refresh flag and time are saved,
 * local data is cleared and LoginActivity is started for a result. Any other failure, including a
 * null result, finishes the activity with 40104.
 */
package app.auth.ui;

import app.net.http.ResponseCallback;
import app.storage.PreferencesManager;
import app.util.SdkUtils;
import app.auth.sdk.SdkHolder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.LoginRes;

/**
 * 用于处理 Token 刷新结果。
 */
public class RefreshTokenCallback extends ResponseCallback {

    /**
     * The activity whose login is retried, sent to LoginActivity or finished; it also serves as
     * the Context of the login Intent.
     */
    public final PalmAuthActivity authActivity;
    /**
     * Used for the preferences and for clearing local data, apart from the context handed to
     * ResponseCallback.
     */
    public final Context appContext;
    
    public RefreshTokenCallback(PalmAuthActivity authActivity, Context context, Class clazz, Context appContext) {
        super(context, clazz);
        this.authActivity = authActivity;
        this.appContext = appContext;
    }
    
    @Override
    public void onStart() {
        // do nothing
    }
    
    @Override
    public void onSuccess(int code, Object obj, String msg) {
        // obj must be a LoginRes.SdkToken, otherwise the cast throws ClassCastException.
        LoginRes.SdkToken data = (LoginRes.SdkToken) obj;
        Log.d("com.palm.id.log", "refreshLocalToken code = " + code);
        
        SdkHolder.Singleton.INSTANCE.setAccessToken(data.accessToken);
        SdkHolder.Singleton.INSTANCE.setRefreshToken(data.refreshToken);
        
        // requestLogin runs only after both refreshed tokens are stored in SdkHolder.
        authActivity.requestLogin();
    }
    
    @Override
    public void onFailure(BaseData res, String msg) {
        // super.onFailure runs for every failure before the code is examined.
        super.onFailure(res, msg);
        if (res == null) {
            Log.d("com.palm.id.log", "refreshLocalToken onFailed");
        } else {
            Log.d("com.palm.id.log", "refreshLocalToken onFailed " + res.code + " " + res.message);
            // Only 400006 leads to login. The method returns here, so the activity is not finished
            // with an error and stays open for the LoginActivity result.
            if (res.code == 400006) {
                // set flag and record try time
                PreferencesManager prefs = PreferencesManager.getInstance(appContext);
                // The flag and the current time are committed before clearLocalData runs.
                prefs.setRefreshFlag(true);
                prefs.setLastRefreshTime(System.currentTimeMillis());
                prefs.commit();
                
                SdkUtils.clearLocalData(appContext);
                
                Intent intent = new Intent(authActivity, LoginActivity.class);
                // The login screen receives the requesting package name and the auth request id
                // from the activity's authRequest.
                intent.putExtra("isFinish", true);
                intent.putExtra("source", authActivity.authRequest.getAuthParam().getPkgName());
                intent.putExtra("auth_request", authActivity.authRequest.getAuthRequestId());
                authActivity.startActivityForResult(intent, PalmAuthActivity2.REQUEST_LOGIN);
                return;
            }
        }
        
        // Reached for a null result and for any code other than 400006.
        PalmAuthActivity.finishWithError(authActivity, 40104, "palmid refreshToken error");
    }
}
