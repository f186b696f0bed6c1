package account.bind.contact.presenter;

import android.app.Activity;

import com.transsion.xuanniao.account.bind.contact.view.BindingEmergencyContactActivity;

import app.net.http.ResponseCallback;

/**
 * Closes the contact screen with success once the server has stored the contact; a refusal
 * shows the server's message and leaves the screen open.
 */
public class ContactAddCallback<T> extends ResponseCallback<T> {
    public final EmergencyContactPresenter presenter;
    public final BindingEmergencyContactActivity activity;

    public ContactAddCallback(EmergencyContactPresenter presenter, BindingEmergencyContactActivity activity, Class<T> cls) {
        super(activity, cls);
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void onSuccess(int code, Object data, String tag) {
        if (!presenter.isViewAttached()) {
            return;
        }
        activity.hideLoading();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void retry() {
        if (presenter.isViewAttached()) {
            presenter.submit();
        }
    }
}
