/*
 * Resolves contacts from the Android contacts provider into ContactInfo records and keeps them in
 * one shared LRU cache. findBySipAddress matches a SIP address row and hands that row's lookup key
 * to lookupByLookupKey, which reads all data rows of the contact. Both results are cached, one
 * under the address and one under the lookup key. Each public lookup first calls ensureReady,
 * which needs the contacts permission and registers, once, an observer that empties the whole
 * cache on any contact change. getDisplayName reads the device owner's profile name separately and
 * does not use the cache.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ContactCache {
    /**
     * Holds at most 200 entries. Addresses and lookup keys share this key space, and
     * ContactsAdapter reads it directly by lookup key to fill its call dialog.
     */
    final LruCache<String, ContactInfo> cache = new LruCache<>(200);
    private ContentObserver contentObserver;
    private final Context context;

    public ContactCache(Context context) {
        // Keeps the application context, so the long-lived observer registered later does not hold
        // on to a short-lived component such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null instead of failing when the cursor lacks the column, because getColumnIndex
     * gives -1 then.
     */
    private static String getColumnString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index >= 0) {
            return cursor.getString(index);
        }
        return null;
    }

    /**
     * The null check is repeated inside the lock, so two threads that both pass the first check
     * still register only one observer.
     */
    private void registerObserver() {
        if (contentObserver == null) {
            synchronized (this) {
                if (contentObserver == null) {
                    // Drop all cached contacts whenever the contacts change
                    contentObserver = new ContentObserver(null) {
                        // Both onChange overloads evict, so a notification delivered through
                        // either form clears the cache.
                        @Override
                        public final void onChange(boolean selfChange) {
                            super.onChange(selfChange);
                            ContactCache.this.cache.evictAll();
                        }

                        @Override
                        public final void onChange(boolean selfChange, Uri uri) {
                            super.onChange(selfChange, uri);
                            ContactCache.this.cache.evictAll();
                        }
                    };

                    // notifyForDescendants is true, so changes to any URI below
                    // Contacts.CONTENT_URI also trigger eviction.
                    context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
                }
            }
        }
    }

    private boolean hasContactsPermission() {
        // Checked on every lookup, so granting or revoking the permission takes effect without
        // recreating the cache.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
    }

    public final ContactInfo findBySipAddress(String address) {
        ContactInfo contactInfo;
        if (!ensureReady()) {
            return new ContactInfo();
        }
        contactInfo = cache.get(address);
        if (contactInfo != null) {
            return contactInfo;
        }
        contactInfo = new ContactInfo();
        SipLookupKey sipLookupKey = new SipLookupKey(address);
        String[] projection = {"lookup", "mimetype", "data1"};
        String selection = String.format("%s=? AND %s=?", "data1", "mimetype");
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, new String[]{address, "vnd.android.cursor.item/sip_address"}, null);
        if (cursor.moveToNext()) {
            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
            contactInfo = lookupByLookupKey(lookupKey);
        } else {
            cursor.close();
            // Retry with the part of the address before '@'
            String user = address.substring(0, (address.indexOf("@") > 0) ? address.indexOf("@") : address.length());
            projection = new String[]{"lookup", "mimetype", "data1"};
            selection = String.format("%s=? AND %s=?", "data1", "mimetype");
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, new String[]{user, "vnd.android.cursor.item/sip_address"}, null);
            if (cursor.moveToNext()) {
                String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
                contactInfo = lookupByLookupKey(lookupKey);
            }
        }
        cursor.close();
        // A found contact is now cached under both the address and its lookup key.
        cache.put(address, contactInfo);
        return contactInfo;
    }

    /**
     * Package-private so that CallChooserDialog can check the permission and register the observer
     * before it reads the cache directly.
     */
    final boolean ensureReady() {
        if (hasContactsPermission()) {
            registerObserver();
            return true;
        }
        return false;
    }

    /**
     * Reads every data row with this lookup key and folds them into one ContactInfo. Name rows set
     * displayName. Phone and SIP rows each add a PhoneEntry typed "tel" or "sip", with data1 as
     * the address. Photo rows decode the thumbnail and the full photo. lookupKey stays null when
     * the query returns no rows, and callers read that as "not found". The result, found or not,
     * is cached under the key.
     */
    public final ContactInfo lookupByLookupKey(String lookupKey) {
        if (!ensureReady()) {
            return new ContactInfo();
        }
        ContactInfo contactInfo = cache.get(lookupKey);
        if (contactInfo != null) {
            return contactInfo;
        }
        contactInfo = new ContactInfo();
        String[] projection = new String[]{"data1", "data2", "data3", "photo_thumb_uri", "photo_uri", "data1", "data2", "data3", "is_primary", "contact_id", "display_name", "mimetype"};
        String selection = String.format("%s=?", "lookup");
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, new String[]{lookupKey}, null);
        // isAfterLast is true for an empty cursor, so only a cursor with rows marks the contact as
        // found.
        if (!cursor.isAfterLast()) {
            contactInfo.lookupKey = lookupKey;
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                Log.d("ContactsProvider", mimeType);

                contactInfo.lookupKey = lookupKey;
                // Every row carries the contact id, and the last row's value is the one kept.
                contactInfo.contactId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("contact_id")));

                if (mimeType.equals("vnd.android.cursor.item/name")) {
                    contactInfo.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                }
                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    int typeNumber = cursor.getInt(cursor.getColumnIndex("data2"));
                    String data = cursor.getString(cursor.getColumnIndex("data3"));
                    // data3 is the custom label that getTypeLabel uses for the custom type. When
                    // data3 is null, a single space is passed instead.
                    String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeNumber, data == null ? " " : cursor.getString(cursor.getColumnIndex("data3"))).toString();
                    // The "tel" type means CallChooserDialog never shows its video button for this
                    // entry.
                    String labelPrefixed = "tel";
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    contactInfo.phones.add(new PhoneEntry(labelPrefixed, number, label));
                }
                if (mimeType.equals("vnd.android.cursor.item/sip_address")) {
                    int typeNumber = cursor.getInt(cursor.getColumnIndex("data2"));
                    String data = cursor.getString(cursor.getColumnIndex("data3"));
                    String label = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(context.getResources(), typeNumber, data == null ? " " : cursor.getString(cursor.getColumnIndex("data3"))).toString();
                    String labelPrefixed = "sip";
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    contactInfo.phones.add(new PhoneEntry(labelPrefixed, number, label));
                }
                if (mimeType.equals("vnd.android.cursor.item/photo")) {
                    String uriThumbnail = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                    String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                    // Failing to open or decode a photo is logged and leaves that bitmap null; the
                    // lookup still completes.
                    if (uriThumbnail != null) {
                        try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uriThumbnail))) {
                            if (inputStream != null) {
                                contactInfo.thumbnail = BitmapFactory.decodeStream(inputStream);
                            } else {
                                Log.w("ContactsProvider", "Null stream for photo thumbnail: " + uriThumbnail);
                            }
                        } catch (IOException e) {
                            Log.w("ContactsProvider", "Can't find contact photo thumbnail: " + uriThumbnail);
                        }
                    }
                    if (uri != null) {
                        try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                            if (inputStream != null){
                                contactInfo.photo = BitmapFactory.decodeStream(inputStream);
                            } else {
                                Log.w("ContactsProvider", "Null stream for photo: " + uri);
                            }
                        } catch (IOException e) {
                            Log.w("ContactsProvider", "Can't find contact photo: " + uri);
                        }
                    }
                }
            }
        }
        cursor.close();
        cache.put(lookupKey, contactInfo);
        return contactInfo;
    }

    /**
     * Builds the device owner's name from the profile's name rows, primary row first. For each
     * row, the given name replaces name and the family name is appended after a space. The display
     * name is used only while name is still empty. name carries over between rows, so the last row
     * processed decides the result. Example: given "Ana" with family "Ruiz" gives "Ana Ruiz", and
     * family "Ruiz" alone gives "Ruiz" after the trim. Any error is logged and the name built so
     * far is returned. Without permission the method returns null.
     */
    public final String getDisplayName() {
        String name = null;
        if (!hasContactsPermission()) {
            return null;
        }
        // data2, data3 and data1 of a name row hold the given, family and display name
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"),
                new String[] { "data2", "data3", "data1" }, "mimetype=?", new String[] { "vnd.android.cursor.item/name" }, "is_primary DESC")) {
            while (cursor.moveToNext()) {
                String givenName = getColumnString(cursor, "data2");
                if (!TextUtils.isEmpty(givenName)) {
                    name = givenName.trim();
                }
                String familyName = getColumnString(cursor, "data3");
                if (!TextUtils.isEmpty(familyName)) {
                    name = (name == null ? "" : name) + " " + familyName.trim();
                }
                if (TextUtils.isEmpty(name)) {
                    String displayName = getColumnString(cursor, "data1");
                    if (!TextUtils.isEmpty(displayName)) {
                        name = displayName;
                    }
                }
                if (!TextUtils.isEmpty(name)) {
                    name = name.trim();
                }
            }
        } catch (Throwable throwable) {
            Log.e("ContactsProvider", "Can not get name", throwable);
        }
        return name;
    }

    /**
     * Exposes only the number as its character content, so TextUtils.join in ContactsAdapter lists
     * numbers, not labels. type is "tel" or "sip" as set by lookupByLookupKey.
     */
    public static final class PhoneEntry implements CharSequence {
        String label;
        String number;
        String type;

        public PhoneEntry(String type, String number, String label) {
            this.type = type;
            this.number = number;
            this.label = label;
        }

        @Override
        public final char charAt(int index) {
            return number.charAt(index);
        }

        @Override
        public final int length() {
            return number.length();
        }

        @Override
        public final CharSequence subSequence(int start, int end) {
            return number.subSequence(start, end);
        }

        @Override
        public final String toString() {
            return number;
        }
    }

    interface LookupKey {}

    final class SipLookupKey implements ContactCache.LookupKey {
        private String lookupKey;
        private ContactCache.LookupKey key;

        public SipLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
            key = null;
        }
    }

    /**
     * A fresh instance has contactId 0, an empty phones list and a null lookupKey, which is what
     * callers get when the permission is missing or nothing matches.
     */
    public static final class ContactInfo {
        public Long contactId = Long.valueOf(0L);
        public ArrayList<ContactCache.PhoneEntry> phones = new ArrayList<>();
        public String displayName = null;
        public Bitmap thumbnail = null;
        public Bitmap photo = null;
        public String lookupKey = null;
    }
}
