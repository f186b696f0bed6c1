/*
 * Tests binding a phone number to an account that signed in by email: showing the captcha,
 * requesting a code with a wrong and then a right captcha, the captcha rate limit, and binding
 * with a wrong and then the right code. start clears the account's phone on the server, waits
 * until the presenter holds a captcha ticket, and types the local number that the server stores as
 * 1-5550122.
 */
package com.transsion.xuanniao.account.bind.phone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.storage.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class BindingPhoneActivityTest extends ServerTestBase {
    static final String NEW_PHONE = "1-5550122";

    BindingPhoneActivity start() throws InterruptedException {
        signIn("a@example.com");
        server.account("a@example.com").email = "a@example.com";
        server.account("a@example.com").phone = null;
        BindingPhoneActivity a = Robolectric.buildActivity(BindingPhoneActivity.class).setup().get();
        // Waits for the ticket, since captchaAnswer and the code request both depend on it.
        await(() -> a.presenter.captchaTicket != null);
        a.phone.setText("5550122");
        return a;
    }

    void requestCode(BindingPhoneActivity a, String captcha) throws InterruptedException {
        a.captchaInput.setText(captcha);
        ShadowToast.reset();
        a.sendCode.performClick();
        // Resetting first and then waiting for any toast makes the next assertion read the toast
        // from this request.
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void showsTheCaptcha() throws Exception {
        BindingPhoneActivity a = start();
        assertNotNull(a.captchaImage.getDrawable());
    }

    @Test
    public void sendsTheCodeWithTheCaptcha() throws Exception {
        BindingPhoneActivity a = start();
        requestCode(a, "wrong");
        assertEquals(a.getString(R.string.xn_captcha_wrong), ShadowToast.getTextOfLatestToast());

        requestCode(a, server.captchaAnswer(a.presenter.captchaTicket));
        assertEquals(a.getString(R.string.xn_code_sent), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.code("BIND", NEW_PHONE));
        // A successful send disables the send button.
        await(() -> !a.sendCode.isEnabled());
    }

    @Test
    public void tooManyCaptchasStartTheCountdownFromTheServersTime() throws Exception {
        BindingPhoneActivity a = start();
        // With a limit of 1, the next captcha request is over the limit.
        server.captchaLimit = 1;
        a.captchaImage.performClick();
        await(() -> !a.sendCode.isEnabled());
        // The activity saves the end of the lockout under "key_captcha_limit_bind" as epoch
        // milliseconds, which must lie in the future.
        long end = PreferencesManager.getInstance(a).prefs.getLong("key_captcha_limit_bind", 0L);
        assertTrue(end > System.currentTimeMillis());
    }

    @Test
    public void bindsThePhoneWithTheCode() throws Exception {
        BindingPhoneActivity a = start();
        requestCode(a, server.captchaAnswer(a.presenter.captchaTicket));
        String code = server.code("BIND", NEW_PHONE);
        // Picks a code that surely differs from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        a.code.setText(code.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        a.findViewById(R.id.bind).performClick();
        await(() -> a.getString(R.string.xn_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code only shows xn_wrong_code; the screen stays open for another try.
        assertFalse(a.isFinishing());

        a.code.setText(code);
        a.findViewById(R.id.bind).performClick();
        await(a::isFinishing);
        assertEquals(NEW_PHONE, server.account("a@example.com").phone);
    }
}
