package account.bind.contact.presenter;

import com.transsion.xuanniao.account.bind.contact.view.BindingEmergencyContactActivity;

/**
 * The answer to a contact update: handled as the answer to an added contact.
 */
public class ContactUpdateCallback<T> extends ContactAddCallback<T> {

    public ContactUpdateCallback(EmergencyContactPresenter presenter, BindingEmergencyContactActivity activity, Class<T> cls) {
        super(presenter, activity, cls);
    }
}
