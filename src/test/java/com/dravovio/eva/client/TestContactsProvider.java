/*
 * Serves contacts to tests from an in-memory SQLite database registered under the contacts
 * authority through Robolectric. Rows go into the data table through add or insert, and the
 * contacts view folds them into one row per contact_id. query and insert take the table or view
 * name from the URI's first path segment.
 */
package com.dravovio.eva.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** Contacts for tests: table "data", and "contacts" as a view over it. */
public class TestContactsProvider extends ContentProvider {
    /**
     * Created in onCreate, which Robolectric's setupContentProvider runs, so add and query need an
     * installed provider.
     */
    private SQLiteDatabase db;

    public static TestContactsProvider install() {
        return Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
    }

    /** Adds a data row (name, phone or sip address) of the contact with this id. */
    public void add(long contactId, String name, String mimeType, String data1) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        // One lookup key per contact: contact 7 gets "key7" on each of its rows.
        v.put("lookup", "key" + contactId);
        v.put("display_name", name);
        // A short type such as phone_v2 is stored as vnd.android.cursor.item/phone_v2.
        v.put("mimetype", "vnd.android.cursor.item/" + mimeType);
        v.put("data1", data1);
        v.put("data2", 0);
        insert(Uri.parse("content://com.android.contacts/data"), v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, is_primary INTEGER, photo_thumb_uri TEXT, photo_uri TEXT)");
        // GROUP BY with bare columns: a contact with several data rows shows lookup and
        // display_name from one of them, so its rows should share a name.
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup, display_name FROM data GROUP BY contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that -1 then ends the returned URI.
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        // As the real provider does, any data change is a change of the contacts.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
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
