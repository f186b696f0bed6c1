/*
 * Checks the security centre screen: the emergency contact summary with and without a stored
 * contact, adding and deleting a fingerprint key on the server, and the password and contact
 * labels drawn from the saved account. Each test signs in before start builds the activity.
 */
package com.transsion.xuanniao.account.center.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SafeCenterActivityTest extends ServerTestBase {
    static final String PHONE = "1-5550100";

    SafeCenterActivity start() {
        return Robolectric.buildActivity(SafeCenterActivity.class).setup().get();
    }

    @Test
    public void listsTheEmergencyContacts() throws Exception {
        signIn(PHONE);
        SafeCenterActivity empty = start();
        // The text is read only after the loading dialog closes, when the empty list has produced
        // xn_no_emergency.
        await(() -> !empty.loading.isShowing());
        assertEquals(empty.getString(R.string.xn_no_emergency), empty.emergencyText.getText().toString());

        AccountServer.Contact contact = new AccountServer.Contact();
        contact.id = "c1";
        contact.userName = "Mum";
        contact.phone = "1-5550111";
        // The contact is added on the server before a new activity is built, so its load picks it
        // up.
        server.account(PHONE).contacts.add(contact);
        SafeCenterActivity a = start();
        await(() -> a.emergencyText.getText().toString().contains("Mum"));
        assertEquals("c1", a.presenter.emergency.id);
    }

    @Test
    public void addsAndDeletesTheFingerprintKey() throws Exception {
        signIn(PHONE);
        SafeCenterActivity a = start();
        AccountServer.Account account = server.account(PHONE);
        a.findViewById(R.id.add_finger).performClick();
        await(() -> a.getString(R.string.xn_finger_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account.fingers.size());
        // The string stored on the server must end with the activity's fingerKey.
        assertTrue(account.fingers.iterator().next().endsWith(a.fingerKey()));

        a.findViewById(R.id.delete_finger).performClick();
        // Deleting removes the only stored finger, so the set is empty again.
        await(() -> a.getString(R.string.xn_finger_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account.fingers.isEmpty());
    }

    @Test
    public void showsTheSavedAccountsFacts() {
        signIn(PHONE).account.existPassword = true;
        SafeCenterActivity a = start();
        assertEquals(a.presenter.account.username, ((TextView) a.findViewById(R.id.username)).getText().toString());
        assertEquals(a.getString(R.string.xn_has_password), ((TextView) a.findViewById(R.id.password_state)).getText().toString());
        assertEquals(a.getString(R.string.xn_has_contact), ((TextView) a.findViewById(R.id.contact_state)).getText().toString());

        // An email account without a phone and with existPassword left false shows both "no"
        // labels.
        signIn("a@example.com").account.phone = null;
        SafeCenterActivity none = start();
        assertEquals(none.getString(R.string.xn_no_password), ((TextView) none.findViewById(R.id.password_state)).getText().toString());
        assertEquals(none.getString(R.string.xn_no_contact), ((TextView) none.findViewById(R.id.contact_state)).getText().toString());
    }
}
