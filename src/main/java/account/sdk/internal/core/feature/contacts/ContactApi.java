/*
 * Reads one contact from the device's contacts provider in three queries: the contact row for its
 * id and display name, then the first phone row and the first e-mail row whose contact id matches.
 * The result goes to a listener instead of being returned, and a contact that cannot be found
 * produces no callback at all.
 */
package account.sdk.internal.core.feature.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads a contact picked from the device's contacts.
 */
public class ContactApi {

    public interface ContactInfoListener {
        void onContactInfo(String name, String phone, String email);
    }

    /**
     * Hands the contact's name, first phone number and first e-mail (null where none) to the
     * listener.
     */
    public static void readContact(ContentResolver resolver, Uri contactUri, ContactInfoListener listener) {
        String id = null;
        String name = null;
        // try-with-resources closes the cursor even when reading throws, and it skips the close
        // for a null cursor, so a provider that returns null is handled.
        try (Cursor c = resolver.query(contactUri, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getString(0);
                name = c.getString(1);
            }
        }
        // A URI that matches nothing, or a null cursor, returns here without calling the listener,
        // so callers must not wait for it.
        if (id == null) {
            return;
        }
        String phone = first(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        String email = first(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
        listener.onContactInfo(name, phone, email);
    }

    private static String first(ContentResolver resolver, Uri uri, String column, String contactColumn, String id) {
        // The id is bound as a selection argument; only the column name is joined into the clause
        // text.
        try (Cursor c = resolver.query(uri, new String[]{column}, contactColumn + " = ?", new String[]{id}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
