/*
 * Presenter behind the user center screen. It loads and updates the profile, logs out, builds the
 * options list, and handles the result of a portrait upload. The account field holds the last
 * loaded profile; each load saves it through SdkHolder and shows it with view.showAccount. The
 * avatarUrl field is what the upload callback sends to updateAccount and what a successful update
 * copies into the account. Requests use ResponseCallback subclasses whose retry repeats the same
 * call and whose success handlers return once the view detaches. The upload callback moves its UI
 * work onto the main thread.
 */
package app.account.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.OptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.account.api.CloudConfigApi;
import app.account.api.LoginApi;
import app.account.api.OptionApi;
import app.account.api.ProfileApi;
import app.auth.sdk.SdkHolder;
import app.net.http.ResponseCallback;
import app.account.event.EventDispatcher;
import app.account.event.EventType;
import app.account.model.OptionContract;

public class UserCenterPresenter extends BasePresenter<UserCenterView> {

    /**
     * Null until a load returns data. loadAccount uses this to choose between showing an indicator
     * and a silent network check.
     */
    public AccountRes account;

    public ProfileApi accountModel = new ProfileApi();

    public CloudConfigApi configModel;

    public LoginApi logoutModel = new LoginApi();

    public OptionContract optionModel = new OptionApi();

    /**
     * Starts empty. PortraitUploadCallback sends this value as the "avatarUrl" parameter after a
     * successful upload.
     */
    public String avatarUrl = "";

    /**
     * The first load, with a null account, shows loading and requests without checking the
     * network. Later loads show no indicator and return silently when offline. The url is handed
     * to ResponseCallback together with the result class.
     */
    public void loadAccount(final String url) {

        if (account == null) {
            getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));
        } else {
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
        }

        try {
            accountModel.getProfile(getHostActivity(), new ResponseCallback(getHostActivity(), url, AccountRes.class) {
                @Override
                public void retry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    loadAccount(url);
                }

                @Override
                public void onSuccess(int code, Object result, final String message) {
                    AccountRes data = (AccountRes) result;
                    if (!isViewAttached()) {
                        return;
                    }
                    getHostActivity().hideLoading();
                    // A null result keeps the previous account, but saveAccount and showAccount
                    // still run, with null if nothing was ever loaded.
                    if (data != null) {
                        account = data;
                    }
                    SdkHolder.Singleton.INSTANCE.saveAccount(account);
                    view.showAccount(account, message);
                }
            });
        } catch (Exception e) {
            // Only errors thrown while issuing the call land here. They hide loading and show the
            // network toast.
            e.printStackTrace();
            getHostActivity().hideLoading();
            getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
        }
    }

    /**
     * No network check is made. The indicator shows the logout-in-progress text until the success
     * callback hides it.
     */
    public void logout() {
        getHostActivity().showLoading(getHostActivity().getString(R.string.xn_logout_now));
        logoutModel.logout(getHostActivity(), new ResponseCallback(getHostActivity(), BaseData.class) {
            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                logout();
            }

            @Override
            public void onSuccess(int code, Object result, String message) {
                if (!isViewAttached()) {
                    return;
                }
                getHostActivity().hideLoading();
                view.onLogout();
            }
        });
    }

    /**
     * Returns when the view is null. A false showLoading lets the upload callback update without a
     * second indicator, while a success still calls hideLoading.
     */
    public void updateAccount(final HashMap<String, String> params, final String tag, final boolean showLoading) {

        if (view == null) {
            return;
        }
        if (showLoading) {
            getHostActivity().showLoading(getHostActivity().getString(R.string.xn_loading));
        }

        try {
            accountModel.updateProfile(getHostActivity(), params, new ResponseCallback(getHostActivity(), tag, BaseData.class) {
                @Override
                public void retry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    // Retry resends the same params map and tag.
                    updateAccount(params, tag, showLoading);
                }

                @Override
                public void onSuccess(int code, Object result, String message) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getHostActivity().hideLoading();
                    // avatarUrl is copied into the account on every successful update, whatever
                    // params were sent. The field must therefore hold the current avatar before
                    // any update. A null account, left by a first load without a result, stays null.
                    if (account != null) {
                        account.avatarUrl = avatarUrl;
                    }
                    // Listeners get ACCOUNT_CHANGED before this screen redraws with the patched
                    // account.
                    EventDispatcher.post(getHostActivity(), EventType.ACCOUNT_CHANGED, null);
                    view.showAccount(account, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            getHostActivity().hideLoading();
            getHostActivity().showToast(getHostActivity().getString(R.string.xn_net_unavailable));
        }
    }

    /**
     * While optionModel is non-null, this returns one item of optionType 1 labelled with the
     * logout string; optionModel is not consulted further. Otherwise it returns null.
     */
    public List<OptionItem> getOptionItems() {
        if (optionModel != null) {
            Context context = getHostActivity();
            // Only option offered here is logging out
            ArrayList<OptionItem> items = new ArrayList<>();
            OptionItem item = new OptionItem();
            item.optionType = 1;
            item.optionName = context.getString(R.string.xn_logout);
            items.add(item);
            return items;
        }
        return null;
    }

    public final UserCenterActivity getHostActivity() {
        return (UserCenterActivity) view.getActivity();
    }

    /**
     * OkHttp callback for the portrait upload. OkHttp runs these callbacks off the main thread, so
     * toasts, the loading indicator and the profile update are posted with runOnUiThread.
     */
    public class PortraitUploadCallback implements Callback {

        /**
         * Captures the enclosing presenter so the callbacks below can reach its view and fields.
         */
        public final UserCenterPresenter presenter;

        public PortraitUploadCallback() {
            presenter = UserCenterPresenter.this;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("UploadPortraitPresenter", String.valueOf(e));

            // Attachment is checked here and again inside the Runnable, because the view can
            // detach before the main thread runs it.
            if (!presenter.isViewAttached()) {
                return;
            }

            presenter.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (presenter.isViewAttached()) {
                        presenter.getHostActivity().showToast(
                                presenter.getHostActivity().getString(R.string.xn_upload_img_failed));
                        presenter.getHostActivity().hideLoading();
                        // Both the activity's indicator and the view's own hideLoading are
                        // cleared.
                        presenter.view.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is not read; closing the response frees its connection.
            response.close();

            if (!presenter.isViewAttached()) {
                return;
            }

            presenter.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (presenter.isViewAttached()) {
                        presenter.view.hideLoading();
                    }
                }
            });
            // isSuccessful reads only the status code, so it still works after close. For example,
            // 200 leads to a profile update and 500 leads to the failure toast.
            if (response.isSuccessful()) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("avatarUrl", presenter.avatarUrl);
                presenter.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread with showLoading false, because the view's
                        // indicator was already hidden above.
                        presenter.updateAccount(params, "avatar", false);
                    }
                });
            } else {
                presenter.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        presenter.getHostActivity().showToast(
                                presenter.getHostActivity().getString(R.string.xn_upload_img_failed));
                    }
                });
            }
        }
    }
}
