/*
 * Runs AddressApi, PasswordApi and VerificationApi against the test account server that
 * ServerTestBase starts before each test. The tests cover address listing, password checks, the
 * captcha-then-code flow and the offline path. Each call reports into an Answer, and await pumps
 * the main looper until that Answer records either a success or a failure. Tests that need a
 * signed-in user call signIn first, so the SDK holds that account's tokens. The offline test
 * removes the active network and expects a toast instead of any callback.
 */
package app.account.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.net.http.ResponseCallback;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends ServerTestBase {
    /**
     * Robolectric's application context, shared by every Answer and API call in these tests.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** Keeps what the server answered. */
    static class Answer<T> extends ResponseCallback<T> {
        Object data;
        BaseData failure;
        /**
         * Set by both callbacks, so await ends on success and on failure alike; tests tell the two
         * apart by whether failure is null.
         */
        boolean done;

        Answer(Context context, Class<T> cls) {
            super(context, cls);
        }

        @Override
        public void onSuccess(int code, Object data, String tag) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(BaseData data, String message) {
            failure = data;
            done = true;
        }
    }

    <T> Answer<T> await(Answer<T> answer) throws InterruptedException {
        // Delegates to the base loop, which idles the main looper up to 1000 times with a 10 ms
        // sleep between tries, so an answer that never arrives fails the test after at least ten
        // seconds.
        await(() -> answer.done);
        return answer;
    }

    @Test
    public void listsTheServersAddresses() throws Exception {
        Answer<String[]> answer = new Answer<>(context, String[].class);
        new AddressApi().listAddresses(context, answer);
        // The server's address list must come back with the same elements in the same order.
        assertArrayEquals(server.addresses.toArray(), (String[]) await(answer).data);
    }

    @Test
    public void verifiesThePassword() throws Exception {
        signIn("1-5550100");
        // The password is set on the server account after signIn, so only "secret" passes below.
        server.account("1-5550100").password = "secret";
        Answer<Object> right = new Answer<>(context, Object.class);
        new PasswordApi().verifyPassword(context, "secret", right);
        assertNull(await(right).failure);
        Answer<Object> wrong = new Answer<>(context, Object.class);
        new PasswordApi().verifyPassword(context, "guess", wrong);
        // A wrong password is answered with a failure whose code is 400100.
        assertEquals(400100, await(wrong).failure.code);
    }

    @Test
    public void acquiresAndVerifiesACode() throws Exception {
        // Uses the scene "LOGIN"; server.code below must read the code stored under that same
        // scene and phone.
        VerificationApi api = new VerificationApi("LOGIN");
        Answer<CaptchaRes> captcha = new Answer<>(context, CaptchaRes.class);
        api.acquireCaptcha(context, captcha);
        CaptchaRes res = (CaptchaRes) await(captcha).data;
        AcquireCodeReq req = new AcquireCodeReq();
        req.setPhone("1-5550100");
        req.setCaptchaTicket(res.getCaptchaTicket());
        // captchaAnswer returns the solution the server expects for this ticket, so the code
        // request passes the captcha check.
        req.setCaptchaCode(server.captchaAnswer(res.getCaptchaTicket()));
        Answer<Object> sent = new Answer<>(context, Object.class);
        api.acquireCode(context, req, sent);
        assertNull(await(sent).failure);
        String code = server.code("LOGIN", "1-5550100");

        Answer<Object> wrong = new Answer<>(context, Object.class);
        // Picks a code that surely differs from the real one: if the server sent "000000" this
        // sends "111111", otherwise "000000".
        api.verifyCode(context, verify(code.equals("000000") ? "111111" : "000000"), wrong);
        assertEquals(400100, await(wrong).failure.code);
        Answer<Object> right = new Answer<>(context, Object.class);
        api.verifyCode(context, verify(code), right);
        assertNull(await(right).failure);
    }

    /**
     * Sets only the phone and the code; the scene, client id and verify id stay null.
     */
    static VerifyCodeReq verify(String code) {
        VerifyCodeReq req = new VerifyCodeReq();
        req.setPhone("1-5550100");
        req.setVerificationCode(code);
        return req;
    }

    @Test
    public void showsTheNetworkErrorInsteadOfSending() throws Exception {
        // With no active network info, the device looks offline to the APIs.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String message = context.getString(R.string.xn_net_unavailable);
        Answer<Object> answer = new Answer<>(context, Object.class);

        new AddressApi().listAddresses(context, answer);
        // Each reset clears the toast record, so each assertion checks the toast shown by its own
        // call.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        new PasswordApi().verifyPassword(context, "secret", answer);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        new VerificationApi("LOGIN").acquireCaptcha(context, answer);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // Waiting and idling gives any request that did go out time to call back; done still false
        // shows that none of the three calls reached either callback.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(answer.done);
    }
}
