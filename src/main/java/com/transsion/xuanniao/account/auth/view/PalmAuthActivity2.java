/*
 * Runs the calling app's authorization. onCreate reads the PalmAuthRequest, creates one
 * AuthSession whose id is reused for every attempt, and either opens login for a result or calls
 * completeAuth at once. completeAuth sends the access token as a Bearer header plus the session id
 * to OAuthPresenter.authorize, and Auth2ResponseCallback takes the answer. Static helpers let
 * callbacks and PalmAuthActivity reuse the login, refresh and error-finishing steps, and
 * refreshAttempted is kept here for callbacks to set.
 */
package com.transsion.xuanniao.account.auth.view;

import android.content.Intent;
import android.os.Bundle;

import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.util.HashMap;
import java.util.Map;

import app.auth.http.OAuthPresenter;
import app.auth.sdk.AuthSession;
import app.auth.sdk.SdkHolder;
import app.auth.ui.Auth2ResponseCallback;
import app.auth.ui.Refresh2TokenCallback;
import app.net.http.HttpRequest;
import app.util.SdkUtils;

/**
 * OAuth sign-in for another app: authorizes the calling app's request with the signed-in
 * account and hands the code, or the token for it, back on the request. Without an account it
 * opens the login screen first.
 */
public class PalmAuthActivity2 extends BaseActivity {
    /**
     * Request code that both auth activities use for the login screen's result.
     */
    public static final int REQUEST_LOGIN = 1000;

    public PalmAuthRequest authRequest;
    public OAuthPresenter oauthPresenter;
    public AuthSession authSession;
    public boolean refreshAttempted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authRequest = getIntent().getParcelableExtra(PalmAuthRequest.EXTRA);
        if (authRequest == null) {
            finish();
            return;
        }
        oauthPresenter = new OAuthPresenter();
        // Created before the login branch, so the same session id is used after the login round
        // trip.
        authSession = SdkHolder.Singleton.INSTANCE.newSession();
        if (SdkHolder.Singleton.INSTANCE.accessToken == null) {
            startLogin(this, authRequest);
        } else {
            completeAuth(this, authSession.getSessionId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                completeAuth(this, authSession.getSessionId());
            } else {
                finishWithError(this, 40104, "palmid login canceled");
            }
        }
    }

    /**
     * Opens the login screen, which returns once signed in.
     */
    public static void startLogin(BaseActivity activity, PalmAuthRequest request) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("isFinish", true);
        // The extras pass the calling package and the request id to the login screen.
        intent.putExtra("source", request.getAuthParam().getPkgName());
        intent.putExtra("auth_request", request.getAuthRequestId());
        // Started on the given activity, so each caller's own onActivityResult must handle
        // REQUEST_LOGIN, as both auth activities do.
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public static void finishWithError(PalmAuthActivity2 activity, int code, String message) {
        activity.authRequest.setException(code, message);
        activity.finish();
    }

    public static void setRefreshAttempted(PalmAuthActivity2 activity, boolean attempted) {
        activity.refreshAttempted = attempted;
    }

    /**
     * Asks the server to authorize the calling app with the account's access token.
     */
    public static void completeAuth(PalmAuthActivity2 activity, String sessionId) {
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "Bearer " + SdkHolder.Singleton.INSTANCE.accessToken);
        head.put("sessionId", sessionId);
        // The calling app's auth params form the request body, and the callback receives them too.
        activity.oauthPresenter.authorize(head, activity.authRequest.getAuthParam().toMap(),
                new Auth2ResponseCallback(activity, activity.authRequest.getAuthParam()));
    }

    public static void refreshToken(PalmAuthActivity2 activity) {
        // The activity is passed twice, filling both activity roles of the callback, as in
        // PalmAuthActivity's refresh path.
        refresh(activity, new Refresh2TokenCallback(activity, activity, LoginRes.SdkToken.class, activity.getApplicationContext()));
    }

    /**
     * Trades the refresh token for new tokens.
     */
    public static void refresh(BaseActivity activity, app.net.http.ResponseCallback<?> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("refreshToken", SdkHolder.Singleton.INSTANCE.refreshToken);
        // Sent through HttpRequest directly with no network check, unlike HttpSender, so a missing
        // network shows up through the callback's IOException path and its retry.
        new HttpRequest().send(activity, SdkUtils.buildUrl("/sdk/login/refresh-token"), params, callback);
    }
}
