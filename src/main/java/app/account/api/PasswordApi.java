package app.account.api;

import android.content.Context;

import com.transsion.xuanniao.account.model.data.CommReq;

import java.util.HashMap;
import java.util.Map;

import app.net.http.HttpSender;
import app.net.http.ResponseCallback;
import app.auth.sdk.SdkHolder;

public class PasswordApi {
    //verify password
    public <T> void verifyPassword(Context context, String password, ResponseCallback<T> callback) throws Exception{
        // The same verifyId goes into the request body and onto the session. Two calls in one
        // millisecond produce equal ids.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("password", password);
        String verifyId = String.valueOf(System.currentTimeMillis());
        requestParams.put("verifyId", verifyId);
        // newSession must return non-null here, since verifyId is written onto it next. Both
        // assignments precede generateReq.
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        callback.session.verifyId = verifyId;
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        HttpSender sender = new HttpSender(context);
        // Both branches post the wrapped request. Only the path changes with needCrypt.
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/sdk/password/verify-crypt", encryptParams, callback);
        } else {
            sender.send("/sdk/password/verify", encryptParams, callback);
        }
    }
}
