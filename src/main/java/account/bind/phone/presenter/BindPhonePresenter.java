/*
 * Drives phone binding in three network steps. requestCaptcha fetches an image captcha and keeps
 * its ticket, requestCode sends the phone number with the typed captcha and that ticket to get a
 * verification code, and bindPhone submits the phone with that code. Callbacks hide the loading
 * state and forward outcomes to the view, and most of them return early once the view is detached.
 * A captcha rate limit stores its end time in preferences and drives a countdown timer shared
 * across calls, and every retry reruns the whole step, rebuilding the request from the current
 * view input.
 */
package account.bind.phone.presenter;

import app.net.http.ResponseCallback;
import app.storage.PreferenceEditor;
import app.storage.PreferencesManager;
import app.util.timer.CountdownTimer;
import app.util.SdkUtils;
import app.account.api.ProfileApi;
import app.account.api.VerificationApi;

import android.text.TextUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.BindReq;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.EncryptRes;

public class BindPhonePresenter extends BasePresenter<BindPhoneView> {

    public ProfileApi profileApi = new ProfileApi();
    public VerificationApi verificationApi = new VerificationApi("BIND");

    public BindPhonePresenter() {
    }

    public void bindPhone() {
        this.getActivityView().showLoading(this.getActivityView().getString(R.string.xn_loading));
        BindReq data = new BindReq();
        data.setPhone(this.view.getPhone());
        data.setVerificationCode(this.view.getVerificationCode());

        try {
            this.profileApi.bindPhoneEmail(this.getActivityView(), data, new ResponseCallback(this.getActivityView(), EncryptRes.class) {
                @Override
                public void retry() {
                    if (!BindPhonePresenter.this.isViewAttached()) {
                        return;
                    }

                    BindPhonePresenter.this.bindPhone();
                }

                @Override
                public void onFailure(BaseData netData, String msg) {
                    if (!BindPhonePresenter.this.isViewAttached()) {
                        return;
                    }

                    BindPhonePresenter.this.getActivityView().hideLoading();
                    // Two server codes get their own view reaction, a wrong-code message and a
                    // session-expired state; any other failure falls back to the base callback's
                    // handling.
                    if (netData.code == 400100) {
                        BindPhonePresenter.this.view.showWrongCode();
                    } else if (netData.code == 400001) {
                        BindPhonePresenter.this.view.showSessionExpired();
                    } else {
                        super.onFailure(netData, msg);
                    }
                }

                @Override
                public void onSuccess(int code, Object data, String msg) {
                    if (BindPhonePresenter.this.isViewAttached()) {
                        BindPhonePresenter.this.getActivityView().hideLoading();
                        BindPhonePresenter.this.view.onSuccess();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown synchronously while starting the request are reported as an
            // unavailable network after the loading state is hidden.
            e.printStackTrace();
            this.getActivityView().hideLoading();
            this.getActivityView().showToast(this.getActivityView().getString(R.string.xn_net_unavailable));
        }

    }

    public void requestCaptcha() {
        this.verificationApi.acquireCaptcha(this.getActivityView(), new ResponseCallback(this.getActivityView(), CaptchaRes.class) {
            @Override
            public void retry() {
                if (!BindPhonePresenter.this.isViewAttached()) {
                    return;
                }

                BindPhonePresenter.this.requestCaptcha();
            }

            @Override
            public void onFailure(BaseData netData, String msg) {
                if (!BindPhonePresenter.this.isViewAttached()) {
                    return;
                }
                BindPhonePresenter.this.getActivityView().hideLoading();
                // On this code, when extended error data is present, its end time is saved under
                // key_captcha_limit_bind and used to start the countdown; without that data,
                // nothing is stored.
                if (netData.code == 400407) {
                    if (netData.errorExtend != null) {
                        PreferenceEditor editor = PreferencesManager.getEditor(BindPhonePresenter.this.getActivityView());
                        long endTime = netData.errorExtend.getEndTime();
                        editor.open();
                        editor.editor.putLong("key_captcha_limit_bind", endTime);
                        editor.save();
                        BindPhonePresenter.this.startCountdown(netData.errorExtend.getEndTime());
                    }
                } else {
                    super.onFailure(netData, msg);
                }

                // Every failure that reaches this point, limited or not, asks the view to refresh
                // its captcha.
                BindPhonePresenter.this.view.refreshCaptcha();
            }

            @Override
            public void onSuccess(int code, Object data, String msg) {
                // The ticket saved here must accompany the next requestCode call, which pairs the
                // typed answer with this captcha image.
                CaptchaRes res = (CaptchaRes) data;
                if (BindPhonePresenter.this.isViewAttached()) {
                    BindPhonePresenter.this.getActivityView().hideLoading();
                    BindPhonePresenter.this.captchaTicket = res.getCaptchaTicket();
                    String b64 = res.getCaptchaBase64();
                    BindPhonePresenter.this.view.showCaptcha(SdkUtils.base64ToBitmap(b64));
                }
            }
        });
    }

    /**
     * Takes an absolute end time in epoch milliseconds and counts down the remainder; an end time
     * that has already been reached starts nothing.
     */
    public void startCountdown(long timestamp) {
        // Example: an end time 90000 ms after now gives a duration of 90000; an end time in the
        // past gives a negative value and skips the timer.
        long millis = timestamp - System.currentTimeMillis();
        if (millis > 0L) {
            // Cancelling the old timer means only one countdown updates the view when limits
            // arrive repeatedly.
            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
            }

            this.countdownTimer = new CountdownTimer(new CountdownTimer.CountdownListener() {
                @Override
                public void onFinish() {
                    BindPhonePresenter.this.view.updateCountdown(false, 0L);
                }

                @Override
                public void onTick(long restSecond) {
                    BindPhonePresenter.this.view.updateCountdown(true, restSecond);
                }
            });
            this.countdownTimer.duration = millis;
            this.countdownTimer.start();
        }

    }

    public void requestCode() {
        this.getActivityView().showLoading(this.getActivityView().getString(R.string.xn_loading));
        AcquireCodeReq data = new AcquireCodeReq();
        data.setCaptchaCode(this.view.getCaptchaCode());
        // captchaTicket comes from the last successful requestCaptcha and is null if none has
        // succeeded.
        data.setCaptchaTicket(this.captchaTicket);
        data.setPhone(this.view.getPhone());
        this.verificationApi.acquireCode(this.getActivityView(), data, new ResponseCallback(this.getActivityView(), AcquireCodeRes.class) {
            @Override
            public void retry() {
                if (!BindPhonePresenter.this.isViewAttached()) {
                    return;
                }

                BindPhonePresenter.this.requestCode();
            }

            @Override
            public void onFailure(BaseData netData, String msg) {
                BindPhonePresenter.this.getActivityView().hideLoading();
                // Two codes only flag a wrong or expired captcha answer, one clears the captcha
                // input and fetches a new captcha, one shows session expiry, and any other code
                // gets the base handling plus a new captcha.
                if (netData.code == 400408) {
                    BindPhonePresenter.this.view.showCaptchaWrong();
                } else if (netData.code == 400409) {
                    BindPhonePresenter.this.view.showCaptchaExpired();
                } else if (netData.code == 400100) {
                    BindPhonePresenter.this.view.resetCaptchaInput();
                    BindPhonePresenter.this.requestCaptcha();
                } else if (netData.code == 400001) {
                    BindPhonePresenter.this.view.showSessionExpired();
                } else {
                    super.onFailure(netData, msg);
                    BindPhonePresenter.this.requestCaptcha();
                }

            }

            @Override
            public void onSuccess(int code, Object data, String msg) {
                if (BindPhonePresenter.this.isViewAttached()) {
                    BindPhonePresenter.this.getActivityView().hideLoading();
                    BindPhonePresenter.this.view.onCodeSent();
                }
            }
        });
    }

    /**
     * Set only by a successful captcha response and never cleared here, so a later requestCode
     * reuses it until the next captcha replaces it.
     */
    public String captchaTicket;
    public CountdownTimer countdownTimer;
    public String countryCode;
    /**
     * Fills countryCode from CountryData for the view's activity when the field is null or empty,
     * and returns the cached value afterwards.
     */
    public String getCountryCode() {
        if (TextUtils.isEmpty(this.countryCode)) {
            this.countryCode = CountryData.getCountryCode(this.view.getActivity());
        }

        return this.countryCode;
    }

    /**
     * Casts the view's activity to the phone binding activity; any other activity type would throw
     * ClassCastException.
     */
    public final BindingPhoneActivity getActivityView() {
        return (BindingPhoneActivity)this.view.getActivity();
    }

}
