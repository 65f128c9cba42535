/*
 * Stands in the contacts authority for the app's queries as a ContentProvider holding phone rows
 * in memory. install registers it with Robolectric and must run before add or any app query. add
 * inserts through the app's ContentResolver, which reaches insert, and query then rebuilds the
 * stored rows as a MatrixCursor with the asked-for columns.
 */
package com.zenbenex.cbline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, as the device's contacts provider keeps them, registered with Robolectric
 * under ContactsContract's authority: phone numbers are inserted and queried at
 * Phone.CONTENT_URI with Phone's columns.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Guarded by its own monitor, since inserts and queries may come from the test thread and the
     * app's threads.
     */
    private final List<ContentValues> phones = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact with one number, added as the contacts app adds it. */
    public static void add(android.content.Context context, long contactId, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        context.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI other than Phone.CONTENT_URI gets null, not an empty cursor, and selection,
        // arguments and sort order are ignored.
        if (!Phone.CONTENT_URI.equals(uri))
            return null;
        // The default columns include PHOTO_URI, which add never sets, so that column always reads
        // null for added contacts.
        String[] columns = projection != null ? projection
                : new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI};
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (phones) {
            for (ContentValues phone : phones) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = phone.get(columns[i]);
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (phones) {
            // A copy is stored, so later changes to the caller's ContentValues leave the stored
            // row unchanged.
            phones.add(new ContentValues(values));
            // The returned URI ends with the new list size: the second insert gives
            // Phone.CONTENT_URI followed by "/2".
            return Uri.withAppendedPath(uri, String.valueOf(phones.size()));
        }
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes remove nothing and report zero rows, so stored contacts last as long as the
        // provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates likewise change nothing and report zero rows.
        return 0;
    }
}
