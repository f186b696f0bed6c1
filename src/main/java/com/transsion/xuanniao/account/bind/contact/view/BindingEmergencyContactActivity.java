/*
 * Edits one emergency contact. onCreate attaches an EmergencyContactPresenter and wires the inputs
 * to it. When the intent carries an id, onCreate also gives the presenter its current contact and
 * fills the fields, splitting a stored phone at its first dash into a country code and a number.
 * Picking a contact hands the chosen URI to ContactApi with a ContactFieldFiller bound to this
 * screen, and the save button calls the presenter's submit. The presenter holds this view from
 * onCreate until onDestroy detaches it.
 */
package com.transsion.xuanniao.account.bind.contact.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.PhoneInput;
import com.transsion.xuanniao.account.model.data.EmergencyListRes;

import account.bind.contact.callback.ContactFieldFiller;
import account.bind.contact.presenter.EmergencyContactPresenter;
import account.bind.contact.presenter.EmergencyContactView;
import account.sdk.internal.core.feature.contacts.ContactApi;

/**
 * Adds an emergency contact, or updates the one whose "id" (with "name", "phone", "email") the
 * intent carries; the fields can be filled from a picked contact.
 */
public class BindingEmergencyContactActivity extends BaseActivity implements EmergencyContactView {
    /**
     * Marks the contact picker's result in onActivityResult; results under any other request code
     * are ignored there.
     */
    public static final int REQUEST_PICK = 3001;

    public EmergencyContactPresenter contactPresenter;
    public EditText nameInput;
    public PhoneInput phoneInput;
    public EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_emergency_contact);
        nameInput = findViewById(R.id.name);
        phoneInput = findViewById(R.id.phone);
        emailInput = findViewById(R.id.email);
        // The presenter is created and attached before the intent is read, because the edit branch
        // writes its currentContact and countryCode.
        contactPresenter = new EmergencyContactPresenter();
        contactPresenter.attachView(this);

        Intent intent = getIntent();
        // Only an "id" extra turns on edit mode; a missing name, phone or email extra comes back
        // null and leaves that field blank.
        if (intent.hasExtra("id")) {
            // Only the id goes into the new contact object; the other values go straight into the
            // inputs.
            EmergencyListRes.Emergency contact = new EmergencyListRes.Emergency();
            contact.id = intent.getStringExtra("id");
            contactPresenter.currentContact = contact;
            nameInput.setText(intent.getStringExtra("name"));
            emailInput.setText(intent.getStringExtra("email"));
            String phone = intent.getStringExtra("phone");
            // A stored phone such as "44-7700" splits at its first dash, so countryCode becomes
            // "44" and the field shows "7700"; a phone with no dash is shown whole and countryCode
            // is left untouched.
            if (phone != null && phone.contains("-")) {
                contactPresenter.countryCode = phone.substring(0, phone.indexOf('-'));
                phone = phone.substring(phone.indexOf('-') + 1);
            }
            phoneInput.setText(phone);
        }
        // This runs after the edit branch, so any country code that branch stored is in place
        // before the dial code is read.
        phoneInput.setCc(contactPresenter.getDialCode());
        findViewById(R.id.pick_contact).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK));
        findViewById(R.id.save).setOnClickListener(v -> contactPresenter.submit());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data does nothing, and the fields keep what was
        // typed.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            ContactApi.readContact(getContentResolver(), data.getData(), new ContactFieldFiller(this));
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy clears the presenter's view, so isViewAttached reports
        // false from here on.
        contactPresenter.detachView();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String getUserName() {
        return nameInput.getText().toString().trim();
    }

    @Override
    public String getPhoneText() {
        return phoneInput.getText();
    }

    @Override
    public String getPhone() {
        // Rebuilds the "code-number" shape that onCreate splits, e.g. code "44" and number "7700"
        // give "44-7700".
        return contactPresenter.getCountryCode() + "-" + getPhoneText();
    }

    @Override
    public String getEmail() {
        return emailInput.getText().toString().trim();
    }
}
