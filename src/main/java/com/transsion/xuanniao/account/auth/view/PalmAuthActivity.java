/*
 * Serves a calling app's token request in steps. With no access token it opens login through
 * PalmAuthActivity2 and resumes in onActivityResult; otherwise it fetches the profile, stores it
 * and calls requestLogin. A profile failure with code 40055 starts a refresh-token call whose
 * callback takes over. Any other failure, a canceled login or a thrown exception records code
 * 40104 on the request and finishes.
 */
package com.transsion.xuanniao.account.auth.view;

import android.content.Intent;
import android.os.Bundle;

import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.util.Map;

import app.account.api.ProfileApi;
import app.auth.http.OAuthPresenter;
import app.auth.sdk.SdkHolder;
import app.auth.ui.ActivityTokenCallback;
import app.auth.ui.RefreshTokenCallback;
import app.net.http.ResponseCallback;

/**
 * Gives a calling app a token for the signed-in account. The account's profile is loaded first;
 * an expired access token is refreshed before the token is asked for.
 */
public class PalmAuthActivity extends BaseActivity {
    public PalmAuthRequest authRequest;
    public OAuthPresenter oauthPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authRequest = getIntent().getParcelableExtra(PalmAuthRequest.EXTRA);
        if (authRequest == null) {
            finish();
            return;
        }
        oauthPresenter = new OAuthPresenter();
        if (SdkHolder.Singleton.INSTANCE.accessToken == null) {
            // Login starts from this activity with PalmAuthActivity2's request code, which is why
            // onActivityResult here checks REQUEST_LOGIN.
            PalmAuthActivity2.startLogin(this, authRequest);
            return;
        }
        try {
            new ProfileApi().getProfile(this, new ResponseCallback<AccountRes>(this, AccountRes.class) {
                @Override
                public void onSuccess(int code, Object data, String tag) {
                    SdkHolder.Singleton.INSTANCE.saveAccount((AccountRes) data);
                    requestLogin();
                }

                @Override
                public void onFailure(BaseData data, String message) {
                    // 40055 is the only code routed to a refresh; this activity fills both of the
                    // refresh callback's activity roles.
                    if (data.code == 40055) {
                        PalmAuthActivity2.refresh(PalmAuthActivity.this, new RefreshTokenCallback(PalmAuthActivity.this,
                                PalmAuthActivity.this, LoginRes.SdkToken.class, getApplicationContext()));
                    } else {
                        finishWithError(PalmAuthActivity.this, 40104, message);
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the profile request land here, not ones from
            // its answer.
            finishWithError(this, 40104, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PalmAuthActivity2.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                requestLogin();
            } else {
                finishWithError(this, 40104, "palmid login canceled");
            }
        }
    }

    public static void finishWithError(PalmAuthActivity activity, int code, String message) {
        // setException records the code and message on the request object; finish then ends the
        // screen without calling setResult.
        activity.authRequest.setException(code, message);
        activity.finish();
    }

    /**
     * Asks the server for the calling app's token with the account's access token.
     */
    public void requestLogin() {
        oauthPresenter.requestToken(null, tokenParams(authRequest), new ActivityTokenCallback(this));
    }

    public static Map<String, Object> tokenParams(PalmAuthRequest request) {
        Map<String, Object> params = request.getAuthParam().toMap();
        // The calling app's parameters come from toMap, then grant_type and access_token are put
        // in, overwriting any entries with the same names.
        params.put("grant_type", "access_token");
        params.put("access_token", SdkHolder.Singleton.INSTANCE.accessToken);
        return params;
    }
}
