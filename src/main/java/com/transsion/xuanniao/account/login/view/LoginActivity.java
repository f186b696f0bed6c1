/*
 * Runs the sign-in screen. onCreate attaches a LoginPresenter and wires the send, login, policy,
 * third-party and captcha controls to it. It restores whichever saved countdown is still due, and
 * fetches the cloud config, storing its captcha switch and asking for a captcha when the presenter
 * reports captchas enabled. The LoginView getters expose the typed values and the account's type.
 * The callbacks show a toast for each failure, drive the send-button and captcha countdowns, and
 * on success either return RESULT_OK or open the user center before finishing. onDestroy stops the
 * countdowns and detaches the presenter.
 */
package com.transsion.xuanniao.account.login.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.CloudConfigRes;
import com.transsion.xuanniao.account.model.data.LoginRes;
import com.transsion.xuanniao.account.model.data.PolicyRes;

import app.account.api.CloudConfigApi;
import app.account.login.presenter.LoginPresenter;
import app.account.login.presenter.LoginView;
import app.auth.sdk.SdkHolder;
import app.net.http.ResponseCallback;
import app.storage.PreferenceEditor;
import app.storage.PreferencesManager;
import signin.ThirdPartySignIn;

/**
 * The launcher: sign in by code, by password with a captcha, or by a third-party token. Started
 * with "isFinish", it returns RESULT_OK to its caller once signed in.
 */
public class LoginActivity extends BaseActivity implements LoginView {
    public LoginPresenter presenter;
    public EditText account;
    public EditText code;
    public EditText password;
    public EditText captchaInput;
    public ImageView captchaImage;
    public Button sendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_login);
        account = findViewById(R.id.account);
        code = findViewById(R.id.code);
        password = findViewById(R.id.password);
        captchaInput = findViewById(R.id.captcha_input);
        captchaImage = findViewById(R.id.captcha_image);
        sendCode = findViewById(R.id.send_code);
        presenter = new LoginPresenter();
        presenter.attachView(this);

        sendCode.setOnClickListener(v -> presenter.sendSmsCode());
        findViewById(R.id.login).setOnClickListener(v -> presenter.login());
        findViewById(R.id.policy).setOnClickListener(v -> presenter.requestPolicy("policy"));
        findViewById(R.id.third_login).setOnClickListener(v -> presenter.loginThird(2, ThirdPartySignIn.getToken(this)));
        // A null argument is passed when the user taps for a fresh captcha, the same as in the
        // config callback.
        captchaImage.setOnClickListener(v -> presenter.requestCaptcha(null));
        ((CheckBox) findViewById(R.id.password_mode)).setOnCheckedChangeListener((box, checked) -> presenter.captchaAuto = !checked);

        // a countdown that was running when the screen went away goes on
        SharedPreferences prefs = PreferencesManager.getInstance(this).prefs;
        // Saved limits are end times in epoch milliseconds, and 0 means none was saved.
        long captchaEnd = prefs.getLong("key_captcha_limit_login", 0L);
        // A captcha limit still in force wins. Only once it has passed is the send countdown
        // restored, from the later of the code and password limits; e.g. limits ending at 5,000
        // and 8,000 ms restore to 8,000.
        if (captchaEnd > System.currentTimeMillis()) {
            presenter.startCaptchaCountdown(captchaEnd);
        } else {
            presenter.startCountdown(Math.max(prefs.getLong("key_code_limit", 0L), prefs.getLong("key_pwd_limit", 0L)));
        }

        // The config reply arrives asynchronously, after onCreate has returned.
        new CloudConfigApi().getCloudConfig(this, new ResponseCallback<CloudConfigRes>(this, CloudConfigRes.class) {
            @Override
            public void onSuccess(int code, Object data, String tag) {
                PreferenceEditor editor = PreferencesManager.getEditor(LoginActivity.this);
                editor.open();
                // Stored under "capture_open", the key that CloudConfigRes.captureOpen reads back.
                editor.editor.putBoolean("capture_open", ((CloudConfigRes) data).captureOpen);
                editor.save();
                // After onDestroy the view is detached, so a late reply requests no captcha.
                if (presenter.isViewAttached() && presenter.isCaptureEnabled()) {
                    presenter.requestCaptcha(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Countdowns are cancelled before detaching, while the presenter still holds this view.
        presenter.cancelCountdowns();
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int getAccountType() {
        String text = getAccount();
        if (text.contains("@")) {
            return 2;
        }
        return text.matches("\\+?[0-9 -]+") ? 3 : 1;
    }

    @Override
    public String getAccount() {
        return account.getText().toString().trim();
    }

    @Override
    public String getVerificationCode() {
        return code.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // The password is not trimmed, so leading and trailing spaces are kept.
        return password.getText().toString();
    }

    @Override
    public String getCaptchaInput() {
        return captchaInput.getText().toString().trim();
    }

    @Override
    public boolean hasCaptchaInput() {
        // Whitespace-only input counts as empty, because getCaptchaInput trims first.
        return !TextUtils.isEmpty(getCaptchaInput());
    }

    @Override
    public void showCaptcha(String code, Bitmap image) {
        captchaImage.setImageBitmap(image);
    }

    @Override
    public void refreshCaptcha() {
        captchaInput.setText("");
    }

    @Override
    public void onSmsSent() {
        showToast(getString(R.string.xn_code_sent));
        // The end time is saved before the countdown starts, so a screen recreated within the
        // minute resumes it in onCreate from "key_code_limit".
        long end = System.currentTimeMillis() + 60_000L;
        PreferenceEditor editor = PreferencesManager.getEditor(this);
        editor.open();
        editor.editor.putLong("key_code_limit", end);
        editor.save();
        presenter.startCountdown(end);
    }

    @Override
    public void showSmsLimit() {
        showToast(getString(R.string.xn_sms_limit));
    }

    @Override
    public void showEmailLimit() {
        showToast(getString(R.string.xn_email_limit));
    }

    @Override
    public void showPicVerifyWrong() {
        showToast(getString(R.string.xn_pic_verify_wrong));
    }

    @Override
    public void updateCountdown(boolean running, long millisUntilFinished) {
        showCountdown(sendCode, running, millisUntilFinished);
    }

    @Override
    public void updateCaptchaCountdown(boolean running, long millisUntilFinished) {
        // While the captcha limit runs, the image cannot be tapped for a new captcha.
        captchaImage.setEnabled(!running);
    }

    @Override
    public void clearVerificationCode() {
        code.setText("");
    }

    @Override
    public void showAccountLocked() {
        showToast(getString(R.string.xn_account_locked));
    }

    @Override
    public void showCaptchaRequired() {
        showToast(getString(R.string.xn_captcha_required));
    }

    @Override
    public void showCaptchaLimit(long endTime) {
        showToast(getString(R.string.xn_captcha_limit));
    }

    @Override
    public void showPasswordWrong() {
        showToast(getString(R.string.xn_password_wrong));
    }

    @Override
    public void showInvalidAccount() {
        showToast(getString(R.string.xn_invalid_account));
    }

    @Override
    public void onAccountLoaded(AccountRes account) {
        // The loaded account is handed to the SDK holder.
        SdkHolder.Singleton.INSTANCE.saveAccount(account);
    }

    @Override
    public void onLoginSucceeded(int eventType, LoginRes res) {
        // Without "isFinish" the screen opens the user center instead; either way it finishes, so
        // back does not return here.
        if (getIntent().getBooleanExtra("isFinish", false)) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, UserCenterActivity.class));
        }
        finish();
    }

    @Override
    public void showPolicy(PolicyRes res, String tag) {
        // The policy content is shown as the dialog's plain message text.
        new AlertDialog.Builder(this).setTitle(R.string.xn_policy).setMessage(res.content).show();
    }
}
