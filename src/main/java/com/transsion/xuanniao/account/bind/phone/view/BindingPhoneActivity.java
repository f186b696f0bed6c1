/*
 * Runs the phone-binding form. onCreate attaches a BindPhonePresenter and wires the captcha image,
 * the send button and the bind button to its requests. It then resumes any send limit saved under
 * "key_captcha_limit_bind" and asks for the first captcha. The presenter answers through the
 * BindPhoneView callbacks, which show the captcha, a toast for each failure and the countdown on
 * the send button; on success they set RESULT_OK and finish. onDestroy cancels any running timer
 * and detaches the presenter.
 */
package com.transsion.xuanniao.account.bind.phone.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

import account.bind.phone.presenter.BindPhonePresenter;
import account.bind.phone.presenter.BindPhoneView;
import app.storage.PreferencesManager;

/**
 * Binds a phone to the account: captcha, code sent to the phone, then the code.
 */
public class BindingPhoneActivity extends BaseActivity implements BindPhoneView {
    public BindPhonePresenter presenter;
    public EditText phone;
    public EditText captchaInput;
    public EditText code;
    public ImageView captchaImage;
    public Button sendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_binding_phone);
        phone = findViewById(R.id.phone);
        captchaInput = findViewById(R.id.captcha_input);
        code = findViewById(R.id.code);
        captchaImage = findViewById(R.id.captcha_image);
        sendCode = findViewById(R.id.send_code);
        presenter = new BindPhonePresenter();
        presenter.attachView(this);

        // Tapping the image asks for a fresh captcha, which comes back through showCaptcha.
        captchaImage.setOnClickListener(v -> presenter.requestCaptcha());
        sendCode.setOnClickListener(v -> presenter.requestCode());
        findViewById(R.id.bind).setOnClickListener(v -> presenter.bindPhone());
        // startCountdown takes an end time in epoch milliseconds, as onCodeSent shows; the saved
        // limit reads as 0 when none was stored.
        presenter.startCountdown(PreferencesManager.getInstance(this).prefs.getLong("key_captcha_limit_bind", 0L));
        // The first captcha is requested only after the countdown state has been restored.
        presenter.requestCaptcha();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only once a countdown has been started, hence the null check;
        // cancelling keeps it from outliving the screen.
        if (presenter.countdownTimer != null) {
            presenter.countdownTimer.cancel();
        }
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String getPhone() {
        // Sent as "code-number", the same shape the emergency contact screen builds.
        return presenter.getCountryCode() + "-" + phone.getText().toString().trim();
    }

    @Override
    public String getCaptchaCode() {
        return captchaInput.getText().toString().trim();
    }

    @Override
    public String getVerificationCode() {
        return code.getText().toString().trim();
    }

    @Override
    public void showCaptcha(Bitmap image) {
        captchaImage.setImageBitmap(image);
    }

    @Override
    public void refreshCaptcha() {
        // Clearing the typed answer keeps old text from being checked against a new captcha image.
        captchaInput.setText("");
    }

    @Override
    public void resetCaptchaInput() {
        captchaInput.setText("");
    }

    @Override
    public void showCaptchaWrong() {
        showToast(getString(R.string.xn_captcha_wrong));
    }

    @Override
    public void showCaptchaExpired() {
        showToast(getString(R.string.xn_captcha_expired));
    }

    @Override
    public void showSessionExpired() {
        showToast(getString(R.string.xn_session_expired));
    }

    @Override
    public void showWrongCode() {
        showToast(getString(R.string.xn_wrong_code));
    }

    @Override
    public void onCodeSent() {
        showToast(getString(R.string.xn_code_sent));
        // The countdown ends sixty seconds from now; e.g. a code sent at 1,000,000 ms counts down
        // until 1,060,000 ms.
        presenter.startCountdown(System.currentTimeMillis() + 60_000L);
    }

    @Override
    public void onSuccess() {
        showToast(getString(R.string.xn_bind_success));
        // RESULT_OK tells a caller that started this screen for a result that the phone is now
        // bound.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void updateCountdown(boolean running, long millisUntilFinished) {
        // The shared helper disables the send button and shows the whole seconds left while the
        // countdown runs.
        showCountdown(sendCode, running, millisUntilFinished);
    }
}
