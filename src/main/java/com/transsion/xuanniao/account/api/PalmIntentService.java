/*
 * Handles a token request on IntentService's worker thread. It takes the PalmAuthRequest extra,
 * builds the access-token grant from the in-memory token, and asks OAuthPresenter for a token,
 * with AuthTokenCallback receiving the answer.
 */
package com.transsion.xuanniao.account.api;

import android.app.IntentService;
import android.content.Intent;

import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;

import app.auth.http.OAuthPresenter;
import app.auth.response.AuthTokenCallback;

/**
 * Gives a calling app a token for the signed-in account without a screen.
 */
public class PalmIntentService extends IntentService {

    public PalmIntentService() {
        super("PalmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PalmAuthRequest request = intent == null ? null : intent.getParcelableExtra(PalmAuthRequest.EXTRA);
        if (request == null) {
            return;
        }
        new OAuthPresenter().requestToken(null, PalmAuthActivity.tokenParams(request),
                new AuthTokenCallback(this, request, getApplicationContext()));
    }
}
