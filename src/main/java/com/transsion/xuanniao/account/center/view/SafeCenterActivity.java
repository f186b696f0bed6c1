/*
 * Shows and edits the account's safety settings. onCreate attaches a SafeCenterPresenter, gives it
 * the signed-in user's info from the SDK holder, and fills the username, password and contact
 * labels from presenter getters. It also wires buttons that open the emergency-contact and
 * phone-binding screens, or add or delete this install's fingerprint key. onStart reloads the
 * contacts each time the screen comes back. The presenter's emergency field decides whether the
 * contact row opens the editor in edit mode or empty.
 */
package com.transsion.xuanniao.account.center.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.contact.view.BindingEmergencyContactActivity;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.EmergencyListRes;

import java.util.UUID;

import app.account.presenter.SafeCenterPresenter;
import app.account.presenter.SafeCenterView;
import app.auth.sdk.SdkHolder;
import app.storage.PreferencesManager;

/**
 * The account's safety: the emergency contact, the phone binding and this device's fingerprint
 * key.
 */
public class SafeCenterActivity extends BaseActivity implements SafeCenterView {
    public SafeCenterPresenter presenter;
    public TextView emergencyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_safe_center);
        emergencyText = findViewById(R.id.emergency);
        presenter = new SafeCenterPresenter();
        presenter.attachView(this);
        // The account is set right after attaching and before any of the presenter getters below
        // are called.
        presenter.account = SdkHolder.Singleton.INSTANCE.getUserInfo();

        ((TextView) findViewById(R.id.username)).setText(presenter.getUsername());
        ((TextView) findViewById(R.id.password_state)).setText(presenter.hasPassword() ? R.string.xn_has_password : R.string.xn_no_password);
        ((TextView) findViewById(R.id.contact_state)).setText(presenter.hasEmailOrPhone() ? R.string.xn_has_contact : R.string.xn_no_contact);
        // With an emergency contact loaded, tapping the row opens it for editing; with none, it
        // opens an empty form, just like the add button.
        emergencyText.setOnClickListener(v -> {
            EmergencyListRes.Emergency e = presenter.emergency;
            Intent intent = new Intent(this, BindingEmergencyContactActivity.class);
            if (e != null) {
                // These keys match the extras BindingEmergencyContactActivity reads, and its edit
                // mode hinges on "id".
                intent.putExtra("id", e.id).putExtra("name", e.userName).putExtra("phone", e.phone).putExtra("email", e.email);
            }
            startActivity(intent);
        });
        findViewById(R.id.add_emergency).setOnClickListener(v -> startActivity(new Intent(this, BindingEmergencyContactActivity.class)));
        findViewById(R.id.bind_phone).setOnClickListener(v -> startActivity(new Intent(this, BindingPhoneActivity.class)));
        // Both add and delete pass fingerKey(), which creates the key on first use, so the two
        // buttons always act on the same key.
        findViewById(R.id.add_finger).setOnClickListener(v -> presenter.addFinger(fingerKey()));
        findViewById(R.id.delete_finger).setOnClickListener(v -> presenter.deleteFinger(fingerKey()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so returning from the contact screen reloads the list and
        // shows any change made there.
        presenter.loadContacts();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * This device's fingerprint key, made once.
     */
    public String fingerKey() {
        SharedPreferences prefs = PreferencesManager.getInstance(this).prefs;
        // Only the first call stores a random UUID; later calls find the key and return the same
        // value until the preferences are cleared.
        if (!prefs.contains("finger_key")) {
            prefs.edit().putString("finger_key", UUID.randomUUID().toString()).apply();
        }
        // Reading back right after apply works because apply updates the in-memory preferences at
        // once, so the null default is not reached after the put.
        return prefs.getString("finger_key", null);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showEmergency(EmergencyListRes.Emergency emergency) {
        if (emergency == null) {
            emergencyText.setText(R.string.xn_no_emergency);
        } else {
            // A contact without a phone shows its name followed by two spaces and nothing else.
            emergencyText.setText(emergency.userName + "  " + (emergency.phone == null ? "" : emergency.phone));
        }
    }

    @Override
    public void showFingerAdded(String finger) {
        showToast(getString(R.string.xn_finger_added));
    }

    @Override
    public void showFingerDeleted() {
        showToast(getString(R.string.xn_finger_deleted));
    }
}
