/*
 * Lets a presenter read the phone, captcha and verification code typed on a phone-binding screen,
 * and push back to it captcha images, error states, countdown ticks, sent-code and success events.
 */
package account.bind.phone.presenter;

import android.app.Activity;
import android.graphics.Bitmap;

public interface BindPhoneView {
    Activity getActivity();

    String getPhone();

    String getCaptchaCode();

    String getVerificationCode();

    void showCaptcha(Bitmap image);

    void refreshCaptcha();

    void resetCaptchaInput();

    void showCaptchaWrong();

    void showCaptchaExpired();

    void showSessionExpired();

    void showWrongCode();

    void onCodeSent();

    void onSuccess();

    void updateCountdown(boolean running, long millisUntilFinished);
}
