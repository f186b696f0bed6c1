/*
 * Exercises the authorization activities, the intent service and the token callbacks that hand an
 * access token and profile to a calling app through a ResultReceiver. Each request intent carries
 * a PalmAuthRequest whose receiver is this test's Receiver, so every result lands in its code and
 * data fields. Success is result code 0 with token_info, user_info and linked_id in the bundle,
 * and failure is code 1 with error_code 40104. Tests change the SDK's tokens and expire them on
 * the server to drive the refresh, login and error paths.
 */
package com.transsion.xuanniao.account.auth.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.ServerTestBase;
import com.transsion.xuanniao.account.api.PalmIntentService;
import com.transsion.xuanniao.account.login.view.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.response.AuthTokenCallback;
import app.auth.sdk.SdkHolder;
import app.auth.ui.ActivityTokenCallback;
import app.auth.ui.Auth2ResponseCallback;
import app.auth.ui.Auth2TokenCallback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class PalmAuthTest extends ServerTestBase {
    /**
     * The SDK singleton, whose tokens and account ServerTestBase clears before each test.
     */
    final SdkHolder holder = SdkHolder.Singleton.INSTANCE;

    /** What the calling app receives. */
    static class Receiver extends ResultReceiver {
        /**
         * Volatile because, with a null handler, send runs onReceiveResult on the sender's thread,
         * which need not be the thread that polls these fields.
         */
        volatile Integer code;
        volatile Bundle data;

        Receiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // data is stored before code, so once await sees a non-null code the bundle is already
            // there to read.
            data = resultData;
            code = resultCode;
        }
    }

    /**
     * One receiver per test; tests that deliver several results clear code between them so the
     * next await waits for the new result.
     */
    final Receiver receiver = new Receiver();

    Intent request() {
        PalmAuthParam param = new PalmAuthParam("app1", "com.example.app", "s1", "profile", true);
        return new Intent().putExtra(PalmAuthRequest.EXTRA, new PalmAuthRequest("r1", param, receiver));
    }

    void assertTokenGiven() throws Exception {
        await(() -> receiver.code != null);
        // 0 is the success result code; the bundle's token_info must be JSON with an access_token
        // key.
        assertEquals(0, (int) receiver.code);
        assertTrue(new JSONObject(receiver.data.getString("token_info")).has("access_token"));
        assertEquals(holder.getUserInfo().nickname, new JSONObject(receiver.data.getString("user_info")).getString("nickName"));
        // linked_id is the decimal string of the xuanniaoId's hashCode, not the id itself.
        assertEquals(String.valueOf(holder.getUserInfo().xuanniaoId.hashCode()), receiver.data.getString("linked_id"));
    }

    void assertError() throws InterruptedException {
        await(() -> receiver.code != null);
        assertEquals(1, (int) receiver.code);
        // 1 is the failure result code, and the cause must be error code 40104.
        assertEquals(40104, receiver.data.getInt("error_code"));
    }

    @Test
    public void authorizesAndGivesTheToken() throws Exception {
        signIn("1-5550100");
        PalmAuthActivity2 a = Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup().get();
        assertTokenGiven();
        // After delivering the token, the activity finishes on its own.
        await(a::isFinishing);
    }

    @Test
    public void refreshesAnExpiredTokenOnce() throws Exception {
        String old = signIn("1-5550100").token.accessToken;
        // Expiring the access token on the server forces the activity to refresh before it can
        // hand over a token.
        server.expire(old);
        Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup();
        assertTokenGiven();
        // The refreshed access token replaces the expired one in the SDK.
        assertNotEquals(old, holder.accessToken);
    }

    @Test
    public void opensTheLoginWhenTheRefreshIsRefused() throws Exception {
        server.expire(signIn("1-5550100").token.accessToken);
        // An unknown refresh token makes the server refuse the refresh after the access token has
        // expired.
        holder.setRefreshToken("rt-unknown");
        PalmAuthActivity2 a = Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup().get();
        // A refused refresh clears the SDK's access token; the activity then starts the login
        // screen for a result, with isFinish set to true, and sends nothing to the receiver.
        await(() -> holder.accessToken == null);
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isFinish", false));
        assertNull(receiver.code);
    }

    @Test
    public void finishesWithAnErrorForAnUnknownToken() throws Exception {
        signIn("1-5550100");
        // An unknown but unexpired token is not refreshed; it ends with error 40104.
        holder.setAccessToken("at-unknown");
        Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup();
        assertError();
    }

    /** A 200 answer from the server with the given JSON body. */
    static Response ok(String body) {
        // OkHttp's Response.Builder requires a request, so a dummy one pointing at localhost is
        // attached.
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void finishesWithAnErrorWhenTheCodeOrTokenIsMissing() throws Exception {
        PalmAuthRequest request = request().getParcelableExtra(PalmAuthRequest.EXTRA);
        // An empty JSON body carries no token, so the callback reports error 40104, even without
        // an activity.
        new AuthTokenCallback(null, request, RuntimeEnvironment.getApplication()).onResponse(null, ok("{}"));
        assertError();

        receiver.code = null;
        PalmAuthActivity2 a = Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup().get();
        // The state matches the request's s1, but the body has no code, so the callback reports
        // the error and finishes the activity.
        new Auth2ResponseCallback(a, a.authRequest.getAuthParam()).onResponse(null, ok("{\"state\":\"s1\"}"));
        assertError();
        assertTrue(a.isFinishing());

        receiver.code = null;
        a = Robolectric.buildActivity(PalmAuthActivity2.class, request()).setup().get();
        new Auth2TokenCallback(a).onResponse(null, ok("{}"));
        assertError();
        assertTrue(a.isFinishing());

        receiver.code = null;
        PalmAuthActivity b = Robolectric.buildActivity(PalmAuthActivity.class, request()).setup().get();
        new ActivityTokenCallback(b).onResponse(null, ok("{}"));
        assertError();
        assertTrue(b.isFinishing());
    }

    @Test
    public void palmAuthActivityGivesTheTokenAndRefreshes() throws Exception {
        // Here the refresh token is kept, because this activity's refresh is expected to replace
        // it as well.
        String old = signIn("1-5550100").token.refreshToken;
        server.expire(holder.accessToken);
        PalmAuthActivity a = Robolectric.buildActivity(PalmAuthActivity.class, request()).setup().get();
        assertTokenGiven();
        assertNotEquals(old, holder.refreshToken);
        await(a::isFinishing);
    }

    @Test
    public void serviceGivesTheTokenOrError40104() throws Exception {
        signIn("1-5550100");
        // handleIntent runs the service's work on the test thread, right after create.
        Robolectric.buildIntentService(PalmIntentService.class, request()).create().handleIntent();
        assertTokenGiven();

        receiver.code = null;
        holder.setAccessToken("at-unknown");
        Robolectric.buildIntentService(PalmIntentService.class, request()).create().handleIntent();
        assertError();
    }
}
