/*
 * Queries the contacts provider for its phone rows and turns each one into a ContactModel with a
 * name, a normalized number and a photo URI. The provider gives one row per stored number. The
 * loop skips rows with no usable number and rows whose contact and number pair it has already
 * seen.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the phone numbers of the device contacts. Needs READ_CONTACTS; runs a query, so call it
 * off the main thread.
 */
public class ContactsUtils {

    /**
     * Asks only for the four columns read below; their indexes are looked up once before the loop.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
    };

    /**
     * One entry per contact and number; the same number stored twice for one contact is listed
     * once. Numbers keep only digits and a leading '+', letters become their keypad digits
     * (PhoneNumberUtils.normalizeNumber). A contact without a name is named by its number. Empty
     * when the provider answers nothing.
     */
    public static List<ContactModel> getContacts(Context context) {
        List<ContactModel> contacts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null, null);
        // A null cursor from the resolver gives the empty list, not an error.
        if (cursor == null) {
            return contacts;
        }
        try {
            int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
            while (cursor.moveToNext()) {
                String phone = PhoneNumberUtils.normalizeNumber(cursor.getString(numberIndex));
                // A number that normalizes to nothing, such as one made only of separators, gives
                // no entry.
                if (TextUtils.isEmpty(phone)) {
                    continue;
                }
                String id = cursor.getString(idIndex);
                // The key joins contact id and normalized number. "+1 555-0100" and "+15550100" on
                // one contact become one entry, while the same number on two contacts gives two
                // entries.
                if (!seen.add(id + "/" + phone)) {
                    continue;
                }
                String name = cursor.getString(nameIndex);
                ContactModel model = new ContactModel();
                model.name = TextUtils.isEmpty(name) ? phone : name;
                model.phone = phone;
                model.photoURI = cursor.getString(photoIndex);
                contacts.add(model);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading throws.
            cursor.close();
        }
        return contacts;
    }

    public static class ContactModel {
        public String name;
        public String phone;
        /**
         * content:// URI of the contact's photo, or null.
         */
        public String photoURI;
    }
}
