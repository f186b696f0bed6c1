/*
 * Drives LoginActivity under Robolectric through its sign-in flows: the launch intent, sending
 * codes by phone and e-mail with daily limits and a wrong captcha, code login, password login
 * behind a captcha, a locked account, third-party tokens, the policy dialog, key upload in crypt
 * mode and the cloud captcha switch. Each test builds the activity with start(), sets views or
 * calls the presenter, then waits with the inherited await until a toast, a disabled button, a
 * finishing activity or a stored value appears. Results are read from the SdkHolder singleton and
 * from the inherited server object, which tests also steer through its fields.
 */
package com.transsion.xuanniao.account.login.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.sdk.SdkHolder;
import app.storage.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {
    /**
     * The tests type only "5550100", but the asserts on server.code and getUserInfo().phone expect
     * this form, so they pass only when the login screen sends the number with the "1-" prefix.
     */
    static final String PHONE = "1-5550100";
    /**
     * The shared SDK singleton; tests read tokens, user info and config from it after a flow, and
     * one test turns on its needCrypt switch.
     */
    final SdkHolder holder = SdkHolder.Singleton.INSTANCE;

    /**
     * Kept so a test can recreate the activity; each call to start() replaces it with the newest
     * controller.
     */
    ActivityController<LoginActivity> controller;

    LoginActivity start() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /**
     * Waits for a ticket that is non-null and differs from the one held before, so a ticket left
     * from an earlier request is not taken for the new one.
     */
    void freshCaptcha(LoginActivity a) throws InterruptedException {
        String old = a.presenter.captchaTicket;
        a.presenter.requestCaptcha(null);
        await(() -> a.presenter.captchaTicket != null && !a.presenter.captchaTicket.equals(old));
    }

    /** Sends a code to the account typed, as the send button does once a captcha is there. */
    void sendCode(LoginActivity a, String account) throws InterruptedException {
        a.account.setText(account);
        freshCaptcha(a);
        // Reset just before sending, so the wait below ends on this send's toast rather than one
        // left from the captcha or an earlier step.
        ShadowToast.reset();
        a.presenter.sendSmsCode();
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    /**
     * Same reset-then-wait pattern as sendCode, for a click on any view; it waits for any toast,
     * so callers read the latest text to tell which one came.
     */
    void clickAndWaitForToast(LoginActivity a, int id) throws InterruptedException {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void startsOnTheLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(a.findViewById(R.id.login));
    }

    @Test
    public void sendsCodesWithCountdownLimitsAndRestore() throws Exception {
        // A successful phone send must show the code-sent toast, leave a LOGIN code under the
        // prefixed number and start the countdown that disables the send button.
        LoginActivity a = start();
        sendCode(a, "5550100");
        assertEquals(a.getString(R.string.xn_code_sent), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.code("LOGIN", PHONE));
        await(() -> !a.sendCode.isEnabled());

        sendCode(a, "a@example.com");
        assertEquals(a.getString(R.string.xn_code_sent), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.code("LOGIN", "a@example.com"));

        // After the activity is rebuilt, the send button must still be disabled, so the countdown
        // must not live only in the old instance.
        controller.recreate();
        LoginActivity again = controller.get();
        await(() -> !again.sendCode.isEnabled());

        // Each target already got one code, so with a limit of 1 the next send to either is
        // refused, and phone and e-mail refusals must show different messages.
        server.codeLimit = 1;
        sendCode(again, "5550100");
        assertEquals(a.getString(R.string.xn_sms_limit), ShadowToast.getTextOfLatestToast());
        sendCode(again, "a@example.com");
        assertEquals(a.getString(R.string.xn_email_limit), ShadowToast.getTextOfLatestToast());

        // A new number is used so that the daily limit set above is not what refuses this send;
        // only the wrong captcha answer should.
        again.captchaInput.setText("wrong");
        sendCode(again, "5550199");
        assertEquals(a.getString(R.string.xn_pic_verify_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsInWithTheCode() throws Exception {
        LoginActivity a = start();
        sendCode(a, "5550100");
        String code = server.code("LOGIN", PHONE);
        // Picks a code that surely differs from the real one, "111111" when the real code is
        // "000000", so this first login must fail.
        a.code.setText(code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.login).performClick();
        // A failed code login is seen by the code field being cleared, with no access token
        // stored.
        await(() -> a.code.getText().length() == 0);
        assertEquals(null, holder.accessToken);

        a.code.setText(code);
        a.findViewById(R.id.login).performClick();
        await(() -> a.isFinishing());
        assertNotNull(holder.accessToken);
        assertNotNull(holder.refreshToken);
        assertEquals(PHONE, holder.getUserInfo().phone);
        // On success the activity must open the user center next.
        assertEquals(UserCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signsInWithPasswordAndCaptcha() throws Exception {
        // The account must exist on the server and have a password before password mode can sign
        // in.
        server.signIn(PHONE);
        server.account(PHONE).password = "secret";
        LoginActivity a = start();
        a.findViewById(R.id.password_mode).performClick();
        a.account.setText("5550100");
        a.password.setText("secret");

        // The first attempt carries no captcha, so it must be refused with the captcha-required
        // toast, and the activity must then load a ticket and image by itself.
        clickAndWaitForToast(a, R.id.login);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.xn_captcha_required)));
        await(() -> a.presenter.captchaTicket != null && a.captchaImage.getDrawable() != null);

        a.captchaInput.setText("wrong");
        clickAndWaitForToast(a, R.id.login);
        a.captchaInput.setText("wrong");
        clickAndWaitForToast(a, R.id.login);
        a.captchaInput.setText("wrong");
        clickAndWaitForToast(a, R.id.login);
        // After three wrong answers in a row, the latest toast must be the captcha-limit message.
        assertEquals(a.getString(R.string.xn_captcha_limit), ShadowToast.getTextOfLatestToast());

        freshCaptcha(a);
        // The answer is read back from the server by the current ticket, so this attempt must
        // succeed.
        a.captchaInput.setText(server.captchaAnswer(a.presenter.captchaTicket));
        a.findViewById(R.id.login).performClick();
        await(() -> a.isFinishing());
        assertEquals(PHONE, holder.getUserInfo().phone);
    }

    @Test
    public void lockedAccountStartsTheCountdown() throws Exception {
        server.signIn(PHONE);
        server.account(PHONE).password = "secret";
        long end = System.currentTimeMillis() + 60_000L;
        server.account(PHONE).lockedUntil = end;
        LoginActivity a = start();
        a.findViewById(R.id.password_mode).performClick();
        a.account.setText("5550100");
        a.password.setText("secret");
        a.findViewById(R.id.login).performClick();
        await(() -> !a.sendCode.isEnabled());
        // The stored countdown end must equal lockedUntil exactly, so the app must keep the end
        // time from the server's reply unchanged.
        assertEquals(end, PreferencesManager.getInstance(a).prefs.getLong("key_pwd_limit", 0L));
    }

    @Test
    public void signsInWithAThirdPartyToken() throws Exception {
        LoginActivity a = start();
        // An empty token goes straight through the presenter to check that the refusal text
        // reaches a toast and no token is stored.
        a.presenter.loginThird(2, "");
        await(() -> "third-party token is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, holder.accessToken);

        a.findViewById(R.id.third_login).performClick();
        await(() -> a.isFinishing());
        assertNotNull(holder.accessToken);
    }

    @Test
    public void showsThePolicy() throws Exception {
        LoginActivity a = start();
        a.findViewById(R.id.policy).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && server.policies.get("en").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void uploadsTheKeyBeforeSigningInInCryptMode() throws Exception {
        LoginActivity a = start();
        sendCode(a, "5550100");
        a.code.setText(server.code("LOGIN", PHONE));
        // Crypt mode is turned on only after the code was sent, so the key upload has to happen as
        // part of the login itself; afterwards the server must hold the holder's public key under
        // its key id.
        holder.needCrypt = true;
        a.findViewById(R.id.login).performClick();
        await(() -> a.isFinishing());
        assertEquals(holder.getPublicKey(a), server.keys.get(holder.getKeyId(a)));
        assertTrue(holder.getConfig().isKeyUploaded);
        assertNotNull(holder.accessToken);
    }

    @Test
    public void cloudConfigDecidesTheCaptcha() throws Exception {
        LoginActivity closed = start();
        SharedPreferences prefs = PreferencesManager.getInstance(closed).prefs;
        // "capture_open" appears in the preferences once the cloud config has been fetched and
        // stored; only then is the presenter's answer worth checking.
        await(() -> prefs.contains("capture_open"));
        assertFalse(closed.presenter.isCaptureEnabled());

        server.captureOpen = true;
        LoginActivity open = start();
        // With the switch on, a new activity must fetch a captcha by itself, seen by the ticket
        // becoming non-null.
        await(() -> open.presenter.captchaTicket != null);
        assertTrue(open.presenter.isCaptureEnabled());
    }
}
