/*
 * Presenter behind the safety center screen. It loads the emergency contact list and binds or
 * unbinds a fingerprint value for the loaded account, and it drives the host activity's loading
 * indicator and the view callbacks. Each request method first asks ConnectivityManager for the
 * active network, then sends its call through a ResponseCallback subclass. In that subclass, retry
 * calls the same method again, and the result handlers stop early once the view has detached. The
 * account field must be set before the finger methods run, and the emergency field carries the
 * last contact found from one load to the next.
 */
package app.account.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.center.view.SafeCenterActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.EmergencyListRes;
import com.transsion.xuanniao.account.model.data.FingerReq;

import java.util.HashMap;

import app.account.api.ContactRequester;
import app.account.api.FingerApi;
import app.net.http.HttpRequest;
import app.net.http.ResponseCallback;
import app.net.error.NetworkErrorHandler;
import app.util.SdkUtils;

public class SafeCenterPresenter extends BasePresenter<SafeCenterView> {

    /**
     * Read by the finger requests, which dereference it without a check, and by the query helpers
     * at the end, which fall back to false or "" when it is null.
     */
    public AccountRes account;

    /**
     * First contact of the latest non-empty list. It is never cleared, so an empty result or a
     * failure shows the view the earlier contact again, or null if none was ever found.
     */
    public EmergencyListRes.Emergency emergency;

    public ContactRequester contactModel = new ContactRequester();

    public FingerApi fingerModel = new FingerApi();

    /**
     * When there is no active network this returns silently, with no indicator and no error.
     * Otherwise it shows loading and posts to "/app/contact/list" with null parameters.
     */
    public void loadContacts() {

        boolean available = false;
        Context context = getHostActivity();
        if (context != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                available = networkInfo.isAvailable();
            }
        }
        if (!available) {
            return;
        }

        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));
        SafeCenterActivity activity = getHostActivity();
        // The callback is built before the request so that retry can reference it. The result is
        // parsed as EmergencyListRes.
        ResponseCallback callback = new ResponseCallback(getHostActivity(), EmergencyListRes.class) {
            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                // Retry re-enters loadContacts, so it repeats the network check and does nothing
                // while offline.
                loadContacts();
            }

            @Override
            public void onSuccess(int code, Object result, String message) {
                EmergencyListRes data = (EmergencyListRes) result;
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                // A list of two contacts stores the first one. A null or empty list leaves the
                // field as it was.
                if (data.contacts != null && data.contacts.size() > 0) {
                    emergency = data.contacts.get(0);
                }
                view.showEmergency(emergency);
            }

            @Override
            public void onFailure(BaseData data, String message) {
                if (!isViewAttached()) {
                    return;
                }
                // The inherited failure handling runs first. The view then still gets the stored
                // contact, which may be null.
                super.onFailure(data, message);
                view.showEmergency(emergency);
            }
        };

        // Request the emergency contact list, or report the missing network
        HashMap params = null;
        boolean connected = false;
        if (activity != null) {
            NetworkInfo activeNetwork = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isAvailable();
            }
        }
        // The request is sent only if the second network check passes. Otherwise the indicator is
        // hidden, which the instanceof test limits to a non-null activity, and NetworkErrorHandler
        // reports the error.
        if (connected) {
            new HttpRequest().send(activity, SdkUtils.buildUrl("/app/contact/list"), params, callback);
        } else {
            if (activity instanceof BaseActivity) {
                activity.hideLoading();
            }
            NetworkErrorHandler.handle(activity);
        }
    }

    /**
     * Unlike loadContacts, a missing network is reported through NetworkErrorHandler. The request
     * carries the device id, the given finger string and account.xuanniaoId, so account must be
     * set first.
     */
    public void addFinger(String finger) {

        boolean available = false;
        Context context = getHostActivity();
        if (context != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                available = networkInfo.isAvailable();
            }
        }
        if (!available) {
            NetworkErrorHandler.handle(getHostActivity());
            return;
        }

        FingerReq fingerReq = new FingerReq();
        fingerReq.deviceId = SdkUtils.getDeviceId(getHostActivity());
        fingerReq.finger = finger;
        fingerReq.palmAccountId = account.xuanniaoId;
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));

        // Only errors thrown while issuing the call reach this catch. Request failures go to
        // ResponseCallback's own onFailure, since it is not overridden here.
        try {
            // Failures of the request itself go to the inherited onFailure. A success hides
            // loading and passes the same finger string back to the view.
            fingerModel.bindFinger(getHostActivity(), fingerReq, new ResponseCallback(getHostActivity(), BaseData.class) {
                @Override
                public void retry() {
                    if (isViewAttached()) {
                        // Retry rebuilds the whole request, reading the device id and account
                        // again.
                        addFinger(finger);
                    }
                }

                @Override
                public void onSuccess(int code, Object result, String message) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getHostActivity().hideLoading();
                    view.showFingerAdded(finger);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (isViewAttached()) {
                getHostActivity().hideLoading();
                getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
            }
        }
    }

    /**
     * Mirrors addFinger, but calls unbindFinger, and its success callback passes nothing back to
     * the view.
     */
    public void deleteFinger(String finger) {

        boolean available = false;
        Context context = getHostActivity();
        if (context != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                available = networkInfo.isAvailable();
            }
        }
        if (!available) {
            NetworkErrorHandler.handle(getHostActivity());
            return;
        }

        FingerReq fingerReq = new FingerReq();
        fingerReq.deviceId = SdkUtils.getDeviceId(getHostActivity());
        fingerReq.finger = finger;
        fingerReq.palmAccountId = account.xuanniaoId;
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));

        try {
            fingerModel.unbindFinger(getHostActivity(), fingerReq, new ResponseCallback(getHostActivity(), BaseData.class) {
                @Override
                public void retry() {
                    if (isViewAttached()) {
                        deleteFinger(finger);
                    }
                }

                @Override
                public void onSuccess(int code, Object result, String message) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getHostActivity().hideLoading();
                    view.showFingerDeleted();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (isViewAttached()) {
                getHostActivity().hideLoading();
                getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
            }
        }
    }

    /**
     * False when no account is loaded, otherwise the account's existPassword flag.
     */
    public boolean hasPassword() {
        if (account != null) {
            return account.existPassword;
        }
        return false;
    }

    /**
     * True if either field is non-empty. For example, an empty email with phone "123" gives true,
     * and a null account gives false.
     */
    public boolean hasEmailOrPhone() {
        if (account != null) {
            return !TextUtils.isEmpty(account.email) || !TextUtils.isEmpty(account.phone);
        }
        return false;
    }

    public String getUsername() {
        if (account != null) {
            return account.username;
        }
        return "";
    }

    /**
     * Casts the view's activity and dereferences view directly, so a null view throws here.
     */
    public final SafeCenterActivity getHostActivity() {
        return (SafeCenterActivity) view.getActivity();
    }
}
