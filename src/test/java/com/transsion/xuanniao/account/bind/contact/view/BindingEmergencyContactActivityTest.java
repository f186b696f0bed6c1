/*
 * Drives the emergency-contact screen against the test server: adding and editing a contact,
 * filling the fields from a picked device contact, saving with an empty phone, and being refused
 * without a name. A fake contacts provider serves one contact, id 7, for the pick flow. Each test
 * signs in through start before the activity is built. Success is judged by the activity finishing
 * and by the contact stored on the server account.
 */
package com.transsion.xuanniao.account.bind.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class BindingEmergencyContactActivityTest extends ServerTestBase {
    static final String PHONE = "1-5550100";

    /** The device's contacts: one contact, id 7. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.startsWith("/contacts/7")) {
                cursor.addRow(new Object[]{"7", "Mum"});
            } else if (path.endsWith("phones") && "7".equals(args[0])) {
                // The stored number has punctuation in it; the pick test expects "+44" to land in
                // the country code and the digits "207946" in the number.
                cursor.addRow(new Object[]{"+44-(20)-79.46"});
            } else if (path.endsWith("emails") && "7".equals(args[0])) {
                cursor.addRow(new Object[]{"mum@example.com"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    BindingEmergencyContactActivity start(Intent intent) {
        // Signs in before building, so the screen starts with an account on both the server and
        // the SDK.
        signIn(PHONE);
        return Robolectric.buildActivity(BindingEmergencyContactActivity.class, intent).setup().get();
    }

    BindingEmergencyContactActivity fill(String name, String phone) {
        // A null intent opens the screen for a new contact, with no id.
        BindingEmergencyContactActivity a = start(null);
        a.nameInput.setText(name);
        a.phoneInput.setText(phone);
        a.emailInput.setText("mum@example.com");
        a.findViewById(R.id.save).performClick();
        return a;
    }

    @Test
    public void addsAContact() throws Exception {
        BindingEmergencyContactActivity a = fill("Mum", "5550111");
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AccountServer.Contact contact = server.account(PHONE).contacts.get(0);
        assertEquals("Mum", contact.userName);
        // The typed local number is stored with the prefix "1-", joined by a dash.
        assertEquals("1-5550111", contact.phone);
        assertEquals("mum@example.com", contact.email);
    }

    @Test
    public void updatesAContact() throws Exception {
        signIn(PHONE);
        AccountServer.Contact old = new AccountServer.Contact();
        old.id = "c1";
        old.userName = "Mum";
        old.phone = "44-5550111";
        // Seeds an existing contact c1 on the server, which the intent below then opens for
        // editing.
        server.account(PHONE).contacts.add(old);
        Intent intent = new Intent().putExtra("id", "c1").putExtra("name", "Mum").putExtra("phone", "44-5550111");
        BindingEmergencyContactActivity a = start(intent);
        // The intent's "44-5550111" is split, so the input holds only the local part "5550111".
        assertEquals("5550111", a.phoneInput.getText());
        a.nameInput.setText("Mother");
        a.findViewById(R.id.save).performClick();
        await(a::isFinishing);
        List<AccountServer.Contact> contacts = server.account(PHONE).contacts;
        // Editing replaces the contact in place: still one entry, with the new name and the phone
        // unchanged.
        assertEquals(1, contacts.size());
        assertEquals("Mother", contacts.get(0).userName);
        assertEquals("44-5550111", contacts.get(0).phone);
    }

    @Test
    public void fillsTheFieldsFromAPickedContact() {
        // Registers the fake provider under the contacts authority, so the activity's queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        BindingEmergencyContactActivity a = start(null);
        a.findViewById(R.id.pick_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the contact URI ending in /7, which the provider's first branch matches.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Mum", a.nameInput.getText().toString());
        assertEquals("207946", a.phoneInput.getText());
        assertEquals("+44", a.phoneInput.cc.getText().toString());
        assertEquals("mum@example.com", a.emailInput.getText().toString());
    }

    @Test
    public void sendsNoPhoneWhenEmptyAndStaysOpenWhenRefused() throws Exception {
        BindingEmergencyContactActivity a = fill("Mum", "");
        await(a::isFinishing);
        // An empty phone is sent as no phone at all, so the server stores null rather than "".
        assertNull(server.account(PHONE).contacts.get(0).phone);

        // A second fill signs in again and opens a fresh screen; without a name the save is
        // refused with this toast, and the screen stays open.
        BindingEmergencyContactActivity refused = fill("", "5550111");
        await(() -> "the contact's name is required".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }
}
