/*
 * Fills the emergency-contact form from a picked contact: a non-empty name and email go straight
 * into their inputs. A phone that starts with "+" is split so that its leading digits become the
 * presenter's country code, and the rest is stripped down to digits.
 */
package account.bind.contact.callback;

import account.sdk.internal.core.feature.contacts.ContactApi;

import android.text.TextUtils;

import com.transsion.xuanniao.account.bind.contact.view.BindingEmergencyContactActivity;

public class ContactFieldFiller implements ContactApi.ContactInfoListener {
    public final BindingEmergencyContactActivity activity;

    public ContactFieldFiller(BindingEmergencyContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactInfo(String name, String phone, String email) {
        if (!TextUtils.isEmpty(name)) {
            this.activity.nameInput.setText(name);
        }

        String p = phone;
        if (!TextUtils.isEmpty(p)) {
            // Example: "+1-555-0100" becomes "+1 555 0100" and the first space is at index 2, so
            // countryCode becomes "1" and the number part becomes " 555 0100".
            if (p.contains("+") && p.indexOf("+") == 0) {
                // 分割+号，和国家码  p remove -
                p = p.replace("-", " ");
                int index = p.indexOf(" ");
                if (index > 0) {
                    String prefix = p.substring(0, index);
                    p = p.substring(index);
                    this.activity.contactPresenter.countryCode = prefix.substring(1);
                    this.activity.phoneInput.setCc(this.activity.contactPresenter.getDialCode());
                }
            }
            phone = p.replaceAll("[\\s\\p{Punct}]", "");
            this.activity.phoneInput.setText(phone);
        }

        if (!TextUtils.isEmpty(email)) {
            this.activity.emailInput.setText(email);
        }
    }

}
