package account.bind.contact.presenter;

import android.app.Activity;

public interface EmergencyContactView {
    Activity getActivity();

    String getUserName();

    /**
     * The phone field's text as typed.
     */
    String getPhoneText();

    /**
     * The phone as sent: country code, '-', number.
     */
    String getPhone();

    String getEmail();
}
