/*
 * Fetches the account's address list through HttpSender. A new session is set on the callback
 * before CommReq.generateReq runs, so the request is wrapped with that session.
 */
package app.account.api;

import android.content.Context;

import com.transsion.xuanniao.account.model.data.CommReq;

import java.util.HashMap;
import java.util.Map;

import app.net.http.HttpSender;
import app.net.http.ResponseCallback;
import app.auth.sdk.SdkHolder;

public class AddressApi {
    public <T> void listAddresses(Context context, ResponseCallback<T> callback) throws Exception{
        HttpSender sender = new HttpSender(context);
        callback.session = SdkHolder.Singleton.INSTANCE.newSession();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sign", "sign");
        Object encryptParams = CommReq.generateReq(context, callback.session, requestParams);
        // needCrypt picks both the path and the payload: the wrapped request goes to the -crypt
        // path, and the plain "sign" map goes to the other path.
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            sender.send("/app/address/list-crypt", encryptParams, callback);
        } else {
            sender.send("/app/address/list", requestParams, callback);
        }
    }
}
