/*
 * Defines what a login screen gives its presenter and what it is told. It supplies the account
 * with its type, the code, the password and the captcha input. In return it receives captcha
 * images, SMS and e-mail send limits, code and captcha countdowns, lock, captcha and
 * wrong-password errors, the loaded account, the finished login and policy text.
 */
package app.account.login.presenter;

import android.app.Activity;
import android.graphics.Bitmap;

import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.LoginRes;
import com.transsion.xuanniao.account.model.data.PolicyRes;

public interface LoginView {
    Activity getActivity();

    /**
     * 3 for a phone number, 2 for an e-mail address, 1 for a user name.
     */
    int getAccountType();

    String getAccount();

    String getVerificationCode();

    String getPassword();

    String getCaptchaInput();

    boolean hasCaptchaInput();

    void showCaptcha(String code, Bitmap image);

    void refreshCaptcha();

    void onSmsSent();

    void showSmsLimit();

    void showEmailLimit();

    void showPicVerifyWrong();

    void updateCountdown(boolean running, long millisUntilFinished);

    void updateCaptchaCountdown(boolean running, long millisUntilFinished);

    void clearVerificationCode();

    void showAccountLocked();

    void showCaptchaRequired();

    void showCaptchaLimit(long endTime);

    void showPasswordWrong();

    void showInvalidAccount();

    void onAccountLoaded(AccountRes account);

    void onLoginSucceeded(int eventType, LoginRes res);

    void showPolicy(PolicyRes res, String tag);
}
