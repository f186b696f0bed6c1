/*
 * Runs the network side of a login screen. It builds phone, e-mail or username logins, fetches
 * image captchas, requests SMS or e-mail codes, signs in with a third-party token and loads policy
 * text, then reports each outcome to the attached view. The captchaAuto flag picks the route:
 * login() sends a code login when it is set and a password-plus-captcha login when it is not. In
 * crypt mode, login() first uploads the client key through applyConfigKey if the stored config
 * lacks the upload flag. requestCaptcha fills captchaTicket and captchaCode, which sendSmsCode and
 * loginByPasswordCaptcha read later. Counters feed the start and end reports, and two countdown
 * timers drive lock-out displays.
 */
package app.account.login.presenter;

import app.account.api.CloudConfigApi;
import app.account.api.LoginApi;
import app.account.api.VerificationApi;
import app.auth.sdk.AuthSession;
import app.auth.sdk.ContextHolder;
import app.auth.sdk.SdkContextProvider;
import app.auth.sdk.SdkHolder;
import app.net.error.NetworkErrorHandler;
import app.net.http.HttpClientProvider;
import app.net.http.HttpRequest;
import app.net.http.HttpSender;
import app.net.http.ResponseCallback;
import app.storage.PreferenceEditor;
import app.storage.PreferencesManager;
import app.util.SdkUtils;
import app.util.timer.CountdownTimer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.ApplyKeyReq;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CloudConfigRes;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.Config;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.LoginByCodeReq;
import com.transsion.xuanniao.account.model.data.LoginCaptchaReq;
import com.transsion.xuanniao.account.model.data.LoginRes;
import com.transsion.xuanniao.account.model.data.LoginThirdReq;
import com.transsion.xuanniao.account.model.data.PolicyRes;

import hyperion.hap.IStoreManager;
import hyperion.hap.StoreManagerLite;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;

import tech.palm.lib.athena.AthenaImpl;

/**
 * Presenter bound to a LoginView; getHostActivity casts the view's activity to LoginActivity, so
 * every method here assumes that host.
 */
public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * Created with the "LOGIN" scope; used for both captcha fetches and code requests.
     */
    public VerificationApi verificationApi;
    /**
     * Starts true, which routes login() to code login and makes requestCaptcha copy the returned
     * captcha code; false selects the password route.
     */
    public boolean captchaAuto = true;
    public LoginApi loginApi;
    /**
     * Replaced on every successful captcha fetch; while empty, sendSmsCode fetches a captcha
     * instead of requesting a code.
     */
    public String captchaTicket;
    /**
     * Filled only while captchaAuto is set; sendSmsCode falls back to it when the view has no
     * captcha input.
     */
    public String captchaCode;
    public boolean captchaPending;
    /**
     * Becomes true when auto mode receives an empty captcha code; while true, requestCaptcha
     * leaves captchaRetryCount unreset.
     */
    public boolean captchaNeeded;
    /**
     * Timer for the password limit display; only one of the two timers runs at a time because each
     * start cancels both.
     */
    public CountdownTimer countdownTimer;
    /**
     * Cached dialling code, looked up lazily by getCountryCode.
     */
    public String countryCode;
    public boolean pendingUpdate;
    /**
     * Counts the captcha fetches that sendSmsCode started because no ticket was held; reset to 0
     * by any successful captcha fetch.
     */
    public int codeRetryCount = 0;
    /**
     * Counts every send tap, phone and e-mail, including taps made while offline; emailSendCount
     * counts only e-mail requests actually sent, so the difference gives the phone count.
     */
    public int smsSendCount = 0;
    /**
     * Raised on each requestCaptcha call, retries included, and reset to 0 whenever a captcha is
     * not needed.
     */
    public int captchaRetryCount = 0;
    public int emailSendCount = 0;
    public int loginAttempts = 0;
    /**
     * Reference point for the elapsed time sent in every loginEnd report.
     */
    public long loginStartTime;
    public CountdownTimer captchaCountdown;
    public CloudConfigApi cloudConfigApi;
    /**
     * Set when a password login failure asks for a captcha; isCaptureEnabled ORs it with the cloud
     * setting.
     */
    public boolean captureRequired;

    public LoginPresenter() {
        verificationApi = new VerificationApi("LOGIN");
        loginApi = new LoginApi();
    }

    /**
     * True when a failed login already demanded a captcha; otherwise defers to
     * CloudConfigRes.captureOpen for the host activity.
     */
    public boolean isCaptureEnabled() {
        return captureRequired || CloudConfigRes.captureOpen(getHostActivity());
    }


    public final String getLoginType(){
        // account type 3 is a phone number, 2 an e-mail address
        boolean isPhone = view.getAccountType() == 3;
        // With captchaAuto set, type 3 gives "PV" and any other type, username included, gives
        // "EV"; without it, 3 gives "PP", 2 gives "EP" and anything else "IP".
        boolean isEmail = view.getAccountType() == 2;
        return captchaAuto ? (isPhone  ? "PV" : "EV") :
                (isPhone ? "PP" : isEmail ? "EP" :"IP");
    }

    /**
     * Code login. It checks connectivity, reports the start, shows loading, then sends phone or
     * e-mail plus the typed code through loginApi. The callbacks below either store the session or
     * reset the captcha.
     */
    public final void loginByVerificationCode() {
        if (!isViewAttached()) {
            return;
        }
        Context context = getHostActivity();
        NetworkInfo activeNetworkInfo;
        // A null context or a missing or unavailable active network both count as offline.
        boolean hasNet = context != null
                && (activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo()) != null
                && activeNetworkInfo.isAvailable();
        if (!hasNet) {
            // The offline path returns before any start report or loading dialog, so nothing has
            // to be hidden.
            NetworkErrorHandler.handle(getHostActivity());
            AthenaImpl.getInstance(getHostActivity()).networkInvalidShow();
            return;
        }
        // For example, 5 sends in total with 2 by e-mail report 3 phone sends.
        int phoneSendCount = smsSendCount - emailSendCount;
        AthenaImpl.getInstance(getHostActivity()).loginStart(getLoginType(), captchaRetryCount, phoneSendCount, emailSendCount);
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading_verify_account));

        LoginByCodeReq req = new LoginByCodeReq();
        // Every login request built here, code, password and third party alike, carries extra info
        // 1.
        req.setExtraInfo(1);
        if (view.getAccountType() == 3) {
            // The phone is sent as dialling code, a dash, then the number, for example
            // "44-7700900123".
            req.setPhone(getCountryCode() + "-" + view.getAccount());
        } else {
            req.setEmail(view.getAccount());
        }
        req.setVerificationCode(view.getVerificationCode());

        try {
            Log.d("com.palm.id.log", "loginByVerificationCode");
            loginApi.loginByCode(getHostActivity(), req, new ResponseCallback(getHostActivity(), LoginRes.class) {
                @Override
                public void onSuccess(int code, Object data, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getHostActivity().hideLoading();
                    // Elapsed milliseconds since loginStartTime, sent with the result of the
                    // attempt.
                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(getLoginType(), 1, "", timeDiff);

                    LoginRes res = (LoginRes) data;
                    // A response counts as a login only when it carries an account; res.token is
                    // then read without a null check, so such responses must also carry a token.
                    if (res != null && res.account != null) {
                        // Tokens and the logged-in flag are stored before the view is told, so
                        // whatever the view does next already sees the session.
                        saveLoginState(LoginPresenter.this, res);
                        view.onAccountLoaded(res.account);
                        view.onLoginSucceeded(res.token.eventType, res);
                    } else {
                        getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
                    }


                }

                @Override
                public void onFailure(BaseData baseData, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }

                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(getLoginType(), 0, String.valueOf(baseData.code), timeDiff);

                    getHostActivity().hideLoading();
                    // Every failure requests a fresh captcha before the code-specific handling, so
                    // the next send or login has a new ticket.
                    requestCaptcha(null);
                    // 400100 only clears the typed code; 400410 clears it and shows the
                    // locked-account message; any other code goes to the base handling.
                    if (baseData.code == 400100) {
                        view.clearVerificationCode();
                    } else if (baseData.code == 400410) {
                        view.clearVerificationCode();
                        view.showAccountLocked();
                    } else {
                        super.onFailure(baseData, msg);
                    }
                }

                @Override
                public void retry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    // A retry reruns the whole method, including the network check, the start
                    // report and the loading dialog.
                    loginByVerificationCode();
                }
            });
        } catch (Exception e) {
            // Exceptions while building or dispatching the request only hide loading here, with no
            // toast.
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            getHostActivity().hideLoading();
        }
    }

    /**
     * Both static setters return the value they store, so they can be used inside expressions.
     */
    public static boolean setCaptureRequired(LoginPresenter p, boolean value){
        p.captureRequired = value;
        return value;
    }

    public static boolean setCaptchaNeeded(LoginPresenter p, boolean value){
        p.captchaNeeded = value;
        return value;
    }

    /**
     * Password login with captcha. It shows no loading and sends no start report itself; login()
     * does both before calling it. A retry calls this method directly and so skips them.
     */
    public final void loginByPasswordCaptcha() {
        try {
            LoginCaptchaReq req = new LoginCaptchaReq();
            // The captcha answer comes from the view, and the ticket from the last successful
            // requestCaptcha.
            req.captchaCode = view.getCaptchaInput();
            req.captchaTicket = captchaTicket;
            req.extraInfo = 1;
            // Type 3 fills the phone field, type 2 the e-mail field, and any other type the
            // username field.
            if (view.getAccountType() == 3) {
                req.phone = getCountryCode() + "-" + view.getAccount();
            } else if (view.getAccountType() == 2) {
                req.email = view.getAccount();
            } else {
                req.username = view.getAccount();
            }
            // The password leaves the device only in RSA-encrypted form, encrypted with the public
            // key given here.
            req.password = SdkUtils.rsaEncrypt(view.getPassword(),
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB");
            Log.d("com.palm.id.log", "loginByPwdWithCaptcha");
            // The activity is captured once so the sender and the request wrapper use the same
            // context.
            LoginActivity activity = getHostActivity();
            ResponseCallback callback = new ResponseCallback(getHostActivity(), LoginRes.class) {

                @Override
                public void onSuccess(int code, Object data, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }

                    LoginRes res = (LoginRes) data;

                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(getLoginType(), 1, "", timeDiff);

                    getHostActivity().hideLoading();
                    if (res != null && res.account != null) {
                        saveLoginState(LoginPresenter.this, res);
                        view.onAccountLoaded(res.account);
                        view.onLoginSucceeded(res.token.eventType, res);
                    } else {
                        getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
                    }

                }

                @Override
                public void onFailure(BaseData baseData, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }
                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(getLoginType(), 0, String.valueOf(baseData.code), timeDiff);

                    getHostActivity().hideLoading();
                    // The needCaptcha flag is checked apart from the error code, so one failure
                    // can both show the captcha prompt and show a code-specific message.
                    if (baseData.errorExtend != null && baseData.errorExtend.needCaptcha) {
                        captureRequired = true;
                        view.showCaptchaRequired();
                        requestCaptcha(null);
                    }

                    if (baseData.code == 400100) {
                        view.showPasswordWrong();
                    } else if (baseData.code == 400003 || baseData.code == 400000) {
                        view.showInvalidAccount();
                    } else if (baseData.code == 400411) {
                        if (baseData.errorExtend != null) {
                            // For 400411 the lock end time is saved under "key_pwd_limit" so it
                            // can be read back later, and the countdown is started from it.
                            PreferenceEditor editor = PreferencesManager.getEditor(getHostActivity());
                            long endTime = baseData.errorExtend.getEndTime();
                            editor.open();
                            editor.editor.putLong("key_pwd_limit", endTime);
                            editor.save();
                            // startCountdown ignores end times already in the past.
                            startCountdown(baseData.errorExtend.getEndTime());
                        }
                    } else if (baseData.code == 400002) {
                        if (baseData.errorExtend != null) {
                            // For 400002 the end time only goes to the view; no timer is started
                            // here.
                            view.showCaptchaLimit(baseData.errorExtend.getEndTime());
                        }
                    } else {
                        super.onFailure(baseData, msg);
                    }
                }

                @Override
                public void retry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    loginByPasswordCaptcha();
                }
            };
            // The client id is set before CommReq.generateReq wraps the request.
            req.clientId = "YOUR_CLIENT_ID";
            HttpSender sender = new HttpSender(activity);
            // A new session per attempt is given both to the callback and to generateReq, so the
            // request and its response handling share it.
            AuthSession session = SdkHolder.Singleton.INSTANCE.newSession();
            callback.session = session;
            Object params = CommReq.generateReq(activity, session, req);
            // the encrypted endpoint is used when the SDK runs in crypt mode
            if (SdkHolder.Singleton.INSTANCE.needCrypt) {
                sender.send("/sdk/login/login-by-password-with-captcha-crypt", params, callback);
            } else {
                sender.send("/sdk/login/login-by-password-with-captcha", params, callback);
            }
        } catch (Exception e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            // Errors can come after the view has gone, so the view is checked before the host
            // activity is touched.
            if (!isViewAttached()) {
                return;
            }
            getHostActivity().hideLoading();
            getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
        }
    }

    /**
     * Casts the view's activity; any other activity type throws ClassCastException.
     */
    public final LoginActivity getHostActivity() {
        return (LoginActivity) view.getActivity();
    }

    /**
     * Uploads the SDK public key, key id and device id as a JSON POST to /sdk/config/apply-key
     * through the OkHttp client directly. On success it stores a config marked as uploaded, and
     * for the "login" tag it resumes login().
     */
    public void applyConfigKey(String tag) {
        if (!isViewAttached()) {
            return;
        }
        ApplyKeyReq req = new ApplyKeyReq();
        req.publicKey = SdkHolder.Singleton.INSTANCE.getPublicKey(getHostActivity());
        req.keyId = SdkHolder.Singleton.INSTANCE.getKeyId(getHostActivity());
        LoginActivity activity = getHostActivity();

        // The tag given here comes back as the flag argument of onSuccess.
        ResponseCallback callback = new ResponseCallback(getHostActivity(), tag, BaseData.class) {
            @Override
            public void onSuccess(int code, Object data, String flag) {
                if (!isViewAttached()) {
                    return;
                }

                // A fresh Config whose only set field is isKeyUploaded is serialized with Gson and
                // saved under "config".
                Config config = new Config();
                config.isKeyUploaded = true;
                SdkContextProvider provider = SdkHolder.Singleton.INSTANCE.contextProvider;
                // When no context provider is registered nothing is stored, but a "login" flag
                // still resumes login below.
                if (provider != null) {
                    String json = new Gson().toJson(config);
                    Context context = ((ContextHolder) provider).context;
                    ((IStoreManager) StoreManagerLite.Companion.getInstance(context.getApplicationContext()))
                            .saveString("config", json);
                }

                // Only the "login" tag continues into login(), which then reads the config again
                // before picking a route.
                if ("login".equals(flag)) {
                    login();
                }
            }

            @Override
            public void retry() {
            }
        };

        req.deviceId = SdkUtils.getDeviceId(activity);
        String path = "/sdk/config/apply-key";
        // Without an available network no request is sent and the shared network error handling
        // runs instead.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            String url = SdkUtils.buildUrl(path);
            try {
                Request.Builder builder = new Request.Builder().url(url);
                String json = new Gson().toJson(req);
                Log.d("NetWorkProxy", "requestParams: " + url + "  " + json);
                builder.post(RequestBody.create(HttpRequest.mediaType, json));
                // The call is enqueued asynchronously; exceptions while building it are only
                // logged, and loading stays shown.
                HttpClientProvider.getClient(activity).newCall(builder.build()).enqueue(callback);
            } catch (Exception e) {
                Log.e("NetWorkProxy", Log.getStackTraceString(e));
            }
        } else {
            activity.hideLoading();
            NetworkErrorHandler.handle(activity);
        }

    }

    /**
     * Fetches a new image captcha. Success replaces the ticket, and in auto mode the code too,
     * then hands the image to the view; failure may save and start the captcha lock countdown. The
     * tag is passed on to the callback and reused by retries.
     */
    public void requestCaptcha(String tag) {
        if (!isViewAttached()) {
            return;
        }
        // Counted before the request, so retries and failed fetches raise the count too.
        captchaRetryCount++;
        verificationApi.acquireCaptcha(getHostActivity(), new ResponseCallback(getHostActivity(), tag, CaptchaRes.class) {
            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                requestCaptcha(tag);
            }

            @Override
            public void onFailure(BaseData data, String msg) {
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                // Unless a captcha is needed, a failed fetch resets the retry count.
                if (!captchaNeeded) {
                    captchaRetryCount = 0;
                }
                // For 400407 the end time is saved under "key_captcha_limit_login" and the captcha
                // countdown started; other codes get base handling, and the view refreshes its
                // captcha either way.
                if (data.code == 400407) {
                    if (data.errorExtend != null) {
                        PreferenceEditor editor = PreferencesManager.getEditor(getHostActivity());
                        long endTime = data.errorExtend.getEndTime();
                        editor.open();
                        editor.editor.putLong("key_captcha_limit_login", endTime);
                        editor.save();
                        startCaptchaCountdown(data.errorExtend.getEndTime());
                    }
                } else {
                    super.onFailure(data, msg);
                }
                view.refreshCaptcha();
            }

            @Override
            public void onSuccess(int code, Object data, String msg) {
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                CaptchaRes res = (CaptchaRes) data;
                // The ticket is always replaced, even when the code is empty.
                captchaTicket = res.getCaptchaTicket();

                if (captchaAuto) {
                    captchaCode = res.getCaptchaCode();
                    // An empty code from the server sets captchaNeeded; a present code clears it.
                    captchaNeeded = TextUtils.isEmpty(captchaCode);
                }
                if (!captchaNeeded) {
                    captchaRetryCount = 0;
                }
                // The view gets the returned code, which may be empty, and the image decoded from
                // base64.
                view.showCaptcha(res.getCaptchaCode(), SdkUtils.base64ToBitmap(res.getCaptchaBase64()));
                // Resetting this lets sendSmsCode fetch captchas again up to its limit.
                codeRetryCount = 0;
            }
        });

    }

    /**
     * Requests an SMS or e-mail code. The send is counted and reported before the network check,
     * so offline taps also raise smsSendCount.
     */
    public void sendSmsCode() {
        if (!isViewAttached()) {
            return;
        }
        boolean isPhone = view.getAccountType() == 3;

        smsSendCount++;
        AthenaImpl.getInstance(getHostActivity()).getSmsCl(isPhone ? "Phone" : "Mail", smsSendCount);

        Context context = getHostActivity();
        NetworkInfo activeNetworkInfo;
        boolean hasNet = context != null
                && (activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo()) != null
                && activeNetworkInfo.isAvailable();
        if (!hasNet) {
            NetworkErrorHandler.handle(getHostActivity());
            return;
        }
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));
        // without a captcha ticket a new captcha is fetched first, at most a few times
        if (TextUtils.isEmpty(captchaTicket)) {
            // Counts 0 to 3 each allow a fetch, so four taps without a ticket fetch captchas and
            // the fifth only hides loading. Each tap returns after the fetch, so a further tap is
            // needed to request the code.
            if (codeRetryCount <= 3) {
                codeRetryCount++;
                requestCaptcha("getCode");
            } else {
                getHostActivity().hideLoading();
            }
            return;
        }

        AcquireCodeReq req = new AcquireCodeReq();
        // A captcha typed into the view wins over the automatically received code.
        if (view.hasCaptchaInput()) {
            req.setCaptchaCode(view.getCaptchaInput());
        } else {
            req.setCaptchaCode(captchaCode);
        }
        req.setCaptchaTicket(captchaTicket);

        if (isPhone) {
            req.setPhone(getCountryCode() + "-" + view.getAccount());
        } else {
            req.setEmail(view.getAccount());
            // Only e-mail sends that pass the network and ticket checks are counted here.
            emailSendCount++;
        }
        verificationApi.acquireCode(getHostActivity(), req, new ResponseCallback(getHostActivity(), AcquireCodeRes.class) {
            @Override
            public void onSuccess(int code, Object data, String msg) {
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                // The account type is read again at response time, so the report follows the
                // view's current type.
                boolean isPhone = view.getAccountType() == 3;
                AthenaImpl.getInstance(getHostActivity()).smsSentShow(isPhone ? "Phone" : "Mail");

                AthenaImpl.getInstance(getHostActivity()).getSmsResult(1, "", isPhone ? "Phone" : "Mail", smsSendCount);
                view.onSmsSent();
            }

            @Override
            public void onFailure(BaseData baseData, String msg) {
                if (!isViewAttached()) {
                    return;
                }
                boolean isPhone = view.getAccountType() == 3;

                AthenaImpl.getInstance(getHostActivity()).getSmsResult(0, String.valueOf(baseData.code), isPhone ? "Phone" : "Mail", smsSendCount);
                getHostActivity().hideLoading();
                // Every failed send fetches a new captcha before the code-specific message is
                // shown.
                requestCaptcha(null);
                // 400408 and 400409 both report the limit event, then show the SMS or the e-mail
                // limit; 400100 reports and shows a wrong picture code.
                if (baseData.code == 400408) {
                    AthenaImpl.getInstance(getHostActivity()).smsExceedShow(isPhone ? "Phone" : "Mail");
                    view.showSmsLimit();
                } else if (baseData.code == 400409) {
                    AthenaImpl.getInstance(getHostActivity()).smsExceedShow(isPhone ? "Phone" : "Mail");
                    view.showEmailLimit();
                } else if (baseData.code == 400100) {
                    AthenaImpl.getInstance(getHostActivity()).picVerifyWrongShow();
                    view.showPicVerifyWrong();
                } else {
                    super.onFailure(baseData, msg);
                }
            }

            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                // A retry reruns sendSmsCode, which counts and reports the send again.
                sendSmsCode();
            }
        });
    }

    /**
     * Turns an absolute end time into a duration; for example, an end time 90 000 ms from now runs
     * a 90-second countdown. A past end time returns without touching any running timer.
     */
    public void startCountdown(long endTime) {
        long duration = endTime - System.currentTimeMillis();
        if (duration <= 0) {
            return;
        }
        // Both timers are cancelled first, so a new countdown replaces whichever one was running.
        cancelCountdowns();
        countdownTimer = new CountdownTimer(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isViewAttached()) {
                    return;
                }

                // Ticks pass true with the remaining time; the finish passes false and 0.
                view.updateCountdown(true, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!isViewAttached()) {
                    return;
                }

                view.updateCountdown(false, 0L);
            }
        });
        countdownTimer.duration = duration;
        countdownTimer.start();
    }

    /**
     * Same as startCountdown but drives the captcha limit display through updateCaptchaCountdown.
     */
    public void startCaptchaCountdown(long endTime) {
        long duration = endTime - System.currentTimeMillis();
        if (duration <= 0) {
            return;
        }
        cancelCountdowns();
        captchaCountdown = new CountdownTimer(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isViewAttached()) {
                    return;
                }

                view.updateCaptchaCountdown(true, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!isViewAttached()) {
                    return;
                }

                view.updateCaptchaCountdown(false, 0L);
            }
        });
        captchaCountdown.duration = duration;
        captchaCountdown.start();
    }

    /**
     * Cancels both timers but keeps the references, so the running checks below rely on each
     * timer's isRunning flag.
     */
    public void cancelCountdowns() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (captchaCountdown != null) {
            captchaCountdown.cancel();
        }
    }

    public boolean isCountdownRunning() {
        return countdownTimer != null && countdownTimer.isRunning;
    }

    public boolean isCaptchaCountdownRunning() {
        return captchaCountdown != null && captchaCountdown.isRunning;
    }

    /**
     * Entry point for the login button. In crypt mode with no recorded key upload and a working
     * network, it uploads the key first and comes back through applyConfigKey; otherwise it picks
     * the code or password route from captchaAuto.
     */
    public void login() {
        if (!isViewAttached()) {
            return;
        }
        loginAttempts++;
        // in crypt mode the client key has to be uploaded before logging in
        if (SdkHolder.Singleton.INSTANCE.needCrypt) {
            Config config = SdkHolder.Singleton.INSTANCE.getConfig();
            // A missing config counts as not uploaded.
            boolean isKeyUploaded = config != null && config.isKeyUploaded;
            Context context;
            NetworkInfo activeNetworkInfo;
            // When offline the upload is skipped and the chosen route runs its own network check
            // and error display.
            if (!isKeyUploaded && (context = getHostActivity()) != null
                    && (activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo()) != null
                    && activeNetworkInfo.isAvailable()) {
                applyConfigKey("login");
                return;
            }
        }
        // The password route does its network check, start report and loading here, because
        // loginByPasswordCaptcha does none of them itself.
        if (captchaAuto) {
            loginByVerificationCode();
        } else {
            if (!isViewAttached()) {
                return;
            }
            Context context = getHostActivity();
            NetworkInfo activeNetworkInfo;
            boolean hasNet = context != null
                    && (activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo()) != null
                    && activeNetworkInfo.isAvailable();
            if (!hasNet) {
                NetworkErrorHandler.handle(getHostActivity());
            } else {
                int phoneSendCount = smsSendCount - emailSendCount;
                AthenaImpl.getInstance(getHostActivity()).loginStart(getLoginType(), captchaRetryCount, phoneSendCount, emailSendCount);
                getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading_verify_account));
                loginByPasswordCaptcha();
            }
        }
    }


    /**
     * Loads the policy text for the device language with a GET to /app/policy/get and hands the
     * result and message to the view.
     */
    public void requestPolicy(String tag) {
        if (!isViewAttached()) {
            return;
        }
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));
        LoginActivity activity = getHostActivity();
        String language = SdkUtils.getLanguage(getHostActivity());
        ResponseCallback responseCallback = new ResponseCallback(getHostActivity(), tag, PolicyRes.class) {
            @Override
            public void onSuccess(int code, Object data, String msg) {
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                PolicyRes res = (PolicyRes) data;
                view.showPolicy(res, msg);
            }

            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                requestPolicy(tag);
            }
        };

        HashMap map = new HashMap<>();
        // Plus signs in the language become dashes, for example "en+US" becomes "en-US".
        map.put("language", language.replaceAll("\\+", "-"));
        String path = "/app/policy/get";
        NetworkInfo activeNetworkInfo;
        if (activity != null
                && (activeNetworkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo()) != null
                && activeNetworkInfo.isAvailable()) {
            new HttpRequest().get(activity, SdkUtils.buildUrl(path), map, responseCallback);
        } else {
            // A null activity fails the instanceof test, so hiding loading is skipped while the
            // error handler still runs.
            if (activity instanceof BaseActivity) {
                activity.hideLoading();
            }
            NetworkErrorHandler.handle(activity);
        }
    }

    /**
     * Third-party login: type 1 is reported as "FB" and any other type as "Google", while the
     * request carries the raw type and token.
     */
    public void loginThird(int type, String token){
        if(!isViewAttached())
            return ;
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading_verify_account));
        final LoginThirdReq req = new LoginThirdReq();
        req.setThirdType(type);
        req.setExtraInfo(1);
        req.setThirdToken(token);
        final String loginType = (1 == type) ? "FB" : "Google";
        // Same phone send count as the other routes, captured once for the start report.
        final int phoneSendCount = smsSendCount - emailSendCount;
        AthenaImpl.getInstance(getHostActivity()).loginStart(loginType, captchaRetryCount, phoneSendCount, emailSendCount);
        try {
            LoginActivity activity = getHostActivity();
            ResponseCallback callback = new ResponseCallback(getHostActivity(), LoginRes.class) {
                @Override
                public void onSuccess(int code, Object data, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }

                    LoginRes res = (LoginRes) data;

                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(loginType, 1, "", timeDiff);

                    getHostActivity().hideLoading();
                    if (res != null && res.account != null) {
                        saveLoginState(LoginPresenter.this, res);
                        view.onAccountLoaded(res.account);
                        view.onLoginSucceeded(res.token.eventType, res);
                    } else {
                        getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
                    }

                }

                @Override
                public void onFailure(BaseData baseData, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }

                    // Unlike the other routes, failure here fetches no new captcha; base handling
                    // runs first, then the end report.
                    super.onFailure(baseData, msg);

                    long timeDiff = (System.currentTimeMillis() - loginStartTime);
                    AthenaImpl.getInstance(getHostActivity()).loginEnd(loginType, 0, String.valueOf(baseData.code), timeDiff);
                }

                @Override
                public void retry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    loginThird(type, token);
                }
            };
            HttpSender sender = new HttpSender(activity);
            // Same wrapping as the password route: client id, new session shared with the
            // callback, then crypt or plain endpoint.
            req.clientId = "YOUR_CLIENT_ID";
            AuthSession session = SdkHolder.Singleton.INSTANCE.newSession();
            callback.session = session;
            Object params = CommReq.generateReq(activity, session, req);
            if (SdkHolder.Singleton.INSTANCE.needCrypt) {
                sender.send("/sdk/login/login-by-third-crypt", params, callback);
            } else {
                sender.send("/sdk/login/login-by-third", params, callback);
            }
        } catch (Exception e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            if (!isViewAttached()) {
                return;
            }
            getHostActivity().hideLoading();
            getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
        }
    }




    /**
     * Copies the access and refresh tokens into the SDK singleton and sets the "is_logged_in"
     * preference. It is static and takes the presenter only to reach its host activity.
     */
    public static void saveLoginState(LoginPresenter p, LoginRes res) {
        SdkHolder.Singleton.INSTANCE.setAccessToken(res.token.accessToken);
        SdkHolder.Singleton.INSTANCE.setRefreshToken(res.token.refreshToken);
        PreferenceEditor editor = PreferencesManager.getEditor(p.getHostActivity());
        editor.open();
        editor.editor.putBoolean("is_logged_in", true);
        editor.save();
    }
    /**
     * Always returns false.
     */
    public boolean isAgreementRequired(){
        return false;
    }


    /**
     * Looked up lazily from CountryData; an empty result is not cached, so the lookup repeats on
     * the next call.
     */
    public String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryData.getCountryCode(view.getActivity());
        }
        return countryCode;
    }

    /**
     * Adds "+" only to a non-empty code, for example "91" becomes "+91"; an empty or null code is
     * returned as it is.
     */
    public String getCountryCodeWithPlus() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryData.getCountryCode(view.getActivity());
        }
        return TextUtils.isEmpty(countryCode) ? countryCode : ("+" + countryCode);
    }
}
