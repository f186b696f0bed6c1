package com.transsion.xuanniao.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.model.data.LoginRes;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import app.auth.sdk.SdkHolder;
import app.net.http.HttpClientProvider;
import okhttp3.Dispatcher;

/**
 * Starts the account server replacement for each test and points the app at it.
 */
public abstract class ServerTestBase {
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        System.setProperty("xn.server", server.base);
        SdkHolder holder = SdkHolder.Singleton.INSTANCE;
        holder.needCrypt = false;
        holder.contextProvider = null;
        holder.setAccessToken(null);
        holder.setRefreshToken(null);
        holder.saveAccount(null);
    }

    @After
    public void stopServer() throws InterruptedException {
        // lets the test's requests and their callbacks finish before the server goes
        Dispatcher calls = HttpClientProvider.getClient(RuntimeEnvironment.getApplication()).dispatcher();
        await(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /** Signs the phone's account in on the server and in the SDK. */
    protected LoginRes signIn(String phone) {
        Gson gson = new Gson();
        LoginRes res = gson.fromJson(gson.toJson(server.signIn(phone)), LoginRes.class);
        SdkHolder.Singleton.INSTANCE.setAccessToken(res.token.accessToken);
        SdkHolder.Singleton.INSTANCE.setRefreshToken(res.token.refreshToken);
        SdkHolder.Singleton.INSTANCE.saveAccount(res.account);
        return res;
    }
}
