/*
 * Sends the emergency-contact form to the server, posting to the add endpoint when no contact is
 * loaded and to the update endpoint when one is. Both branches read the fields from the view, show
 * a loading state and check connectivity. They then enqueue an OkHttp POST with a Gson JSON body
 * and hand the response to a callback. The country code is cached on the presenter, and other code
 * can also assign the public countryCode field directly.
 */
package account.bind.contact.presenter;

import app.net.http.HttpClientProvider;
import app.net.http.HttpRequest;
import app.util.SdkUtils;
import app.net.error.NetworkErrorHandler;
import app.account.api.ContactRequester;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.contact.view.BindingEmergencyContactActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AddContactReq;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.EmergencyListRes;
import com.transsion.xuanniao.account.model.data.UpdateContactReq;

import okhttp3.Request;
import okhttp3.RequestBody;

public class EmergencyContactPresenter extends BasePresenter<EmergencyContactView> {
    public ContactRequester netHelper = new ContactRequester();
    /**
     * Contact being edited; while it is null, getContactId returns an empty string and submit
     * takes the add path.
     */
    public EmergencyListRes.Emergency currentContact;

    public EmergencyContactPresenter() {
    }

    public void submit() {
        if (TextUtils.isEmpty(this.getContactId())) {
            this.getActivityView().showLoading(this.getActivityView().getString(R.string.xn_loading));
            AddContactReq request = new AddContactReq();
            request.userName = this.view.getUserName();
            request.email = this.view.getEmail();
            // Phone is only filled when the phone input has text; otherwise it stays null, and
            // Gson's default serialization leaves null fields out of the JSON.
            if (!TextUtils.isEmpty(this.view.getPhoneText())) {
                request.phone = this.view.getPhone();
            }

            BindingEmergencyContactActivity activity = this.getActivityView();
            ContactAddCallback callback = new ContactAddCallback(this, this.getActivityView(), BaseData.class);
            String path = "/app/contact/new";
            NetworkInfo networkInfo;
            // The request is only sent while a network connection is available
            if (activity != null
                    && (networkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) != null
                    && networkInfo.isAvailable()) {
                String url = SdkUtils.buildUrl(path);
                try {
                    Request.Builder builder = new Request.Builder().url(url);
                    String json = new Gson().toJson(request);
                    Log.d("NetWorkProxy", "requestParams: " + url + "  " + json);
                    builder.post(RequestBody.create(HttpRequest.mediaType, json));
                    // The call runs asynchronously, and its result reaches ContactAddCallback,
                    // which holds this presenter and the activity.
                    HttpClientProvider.getClient(activity).newCall(builder.build()).enqueue(callback);
                } catch (Exception e) {
                    Log.e("NetWorkProxy", Log.getStackTraceString(e));
                }
            } else {
                // Without an active, available network, the loading state shown above is hidden
                // here and the shared network error handling runs instead of a request.
                if (activity instanceof BaseActivity) {
                    activity.hideLoading();
                }
                NetworkErrorHandler.handle(activity);
            }
        } else {
            this.getActivityView().showLoading(this.getActivityView().getString(R.string.xn_loading));
            UpdateContactReq req = new UpdateContactReq();
            req.userName = this.view.getUserName();
            req.email = this.view.getEmail();
            if (!TextUtils.isEmpty(this.view.getPhoneText())) {
                req.phone = this.view.getPhone();
            }

            // The update request differs from the add request only by carrying the id of the
            // loaded contact.
            req.id = this.getContactId();
            BindingEmergencyContactActivity activity = this.getActivityView();
            ContactUpdateCallback callback = new ContactUpdateCallback(this, this.getActivityView(), BaseData.class);
            String path = "/app/contact/update";
            NetworkInfo networkInfo;
            // The request is only sent while a network connection is available
            if (activity != null
                    && (networkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) != null
                    && networkInfo.isAvailable()) {
                String url = SdkUtils.buildUrl(path);
                try {
                    Request.Builder builder = new Request.Builder().url(url);
                    String json = new Gson().toJson(req);
                    Log.d("NetWorkProxy", "requestParams: " + url + "  " + json);
                    builder.post(RequestBody.create(HttpRequest.mediaType, json));
                    HttpClientProvider.getClient(activity).newCall(builder.build()).enqueue(callback);
                } catch (Exception e) {
                    Log.e("NetWorkProxy", Log.getStackTraceString(e));
                }
            } else {
                if (activity instanceof BaseActivity) {
                    activity.hideLoading();
                }
                NetworkErrorHandler.handle(activity);
            }
        }

    }

    /**
     * Example: with countryCode "1" this returns "+1"; if the code is empty, getCountryCode looks
     * it up first.
     */
    public String getDialCode() {
        return "+" + this.getCountryCode();
    }

    public String countryCode;
    /**
     * Lazily fills countryCode from CountryData for the view's activity when the field is null or
     * empty, then returns the cached value; a value assigned directly to the field is kept.
     */
    public String getCountryCode() {
        if (TextUtils.isEmpty(this.countryCode)) {
            this.countryCode = CountryData.getCountryCode(this.view.getActivity());
        }

        return this.countryCode;
    }

    public String getContactId() {
        return this.currentContact != null ? this.currentContact.id : "";
    }

    /**
     * Casts the view's activity to the contact activity, so it throws ClassCastException if any
     * other activity hosts the view.
     */
    public final BindingEmergencyContactActivity getActivityView() {
        return (BindingEmergencyContactActivity)this.view.getActivity();
    }

}
