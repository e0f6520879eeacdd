/*
 * Resolves a SIP address or a contact lookup key to a ContactRecord built from the Android
 * contacts Data table, and memoizes results in one static LRU cache that both kinds of key share.
 * lookupByAddress finds a SIP-address row whose value matches, first in full and then by the part
 * before '@', takes that row's lookup key and hands it to lookupByKey. lookupByKey walks every
 * data row of that contact, collecting the display name, tel and sip addresses and decoded photo
 * bitmaps. All queries and decoding run synchronously on the caller's thread. A miss is cached as
 * well, as an empty record with a null lookupKey, until it is evicted or clearCache runs.
 */
package com.dravovio.eva.client;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactsProvider {
	
	public static final String TAG = "ContactsProvider";
	
	interface LookupContactReceiver {
		void contactFound(ContactRecord contact, String key);
	}
	
	/**
	 * Holds at most 200 entries, because LruCache counts each entry as 1 when sizeOf is not
	 * overridden. Address keys and lookup keys share this capacity, so heavy lookups of one kind
	 * can evict cached results of the other.
	 */
	static LruCache<String, ContactRecord> contactsCache = new LruCache<String, ContactRecord>(200) {
		@Override
		protected void entryRemoved(boolean evicted, String key, ContactRecord oldValue, ContactRecord newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			Log.d(TAG, "Entry " + key + " removed.");
		}
	};
	
	/**
	 * Drops every cached record, including cached misses, so the next lookup queries the contacts
	 * provider again.
	 */
	public static void clearCache() {
		contactsCache.evictAll();
	}
	
	/**
	 * Plain mutable snapshot of one contact; callers that get it from the cache share the same
	 * instance.
	 */
	static class ContactRecord {
		/**
		 * Stays 0 when no data row was found for the contact.
		 */
		public Long contactId = 0L;
		/**
		 * Non-null only when lookupByKey found at least one row, which makes it the way to tell a
		 * hit from a cached miss.
		 */
		public String lookupKey = null;
		/**
		 * Filled in cursor order with "tel" entries from phone rows and "sip" entries from
		 * SIP-address rows.
		 */
		public ArrayList<AddressRecord> addresses = new ArrayList<AddressRecord>();
		public String displayName = null;
		public Bitmap photoThumbnail = null;
		public Bitmap photo = null;
		
		public ContactRecord(String key) {
			lookupKey = key;
		}

		/**
		 * Convenience overload that passes no receiver.
		 */
		@SuppressLint("InlinedApi")
		public static ContactRecord lookupByAddress(String address) {
			return lookupByAddress(address, null);
		}
		
		/**
		 * Returns the cached record when one exists; otherwise it queries, caches the result under
		 * the address and returns it, an empty record if nothing matched.
		 */
		@SuppressLint("InlinedApi")
		public static ContactRecord lookupByAddress(String address, LookupContactReceiver receiver) {
			
			ContactRecord contact = contactsCache.get(address);
			if (contact == null) {
				// Returned unchanged if neither query finds a row.
				contact = new ContactRecord(null);
				
				// Wraps the caller's receiver so that a callback would report the original address
				// in place of the contact's lookup key.
				class PhoneLookupContactReceiver implements LookupContactReceiver {
					
					private LookupContactReceiver receiver;
					private String address;
					
					public PhoneLookupContactReceiver(String address, LookupContactReceiver receiver) {
						this.address = address;
						this.receiver = receiver;
					}

					@Override
					public void contactFound(ContactsProvider.ContactRecord contact, String key) {
						receiver.contactFound(contact, address);
					}
				}
				
				PhoneLookupContactReceiver phoneReceiver = new PhoneLookupContactReceiver(address, receiver);
				
				String[] PROJECTION = new String[] {
					ContactsContract.Data.LOOKUP_KEY, 
					ContactsContract.Data.MIMETYPE, 
					ContactsContract.Data.DATA1
				};
				
				// Matches rows whose DATA1 equals the address and whose MIME type marks them as
				// SIP addresses, so phone numbers with the same text are ignored.
				String where = String.format("%s=? AND %s=?", 
						ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE);
		        String[] args = new String[] { address, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };
		        Cursor cursor = SipApplication.getAppContext().getContentResolver().query(
		        	ContactsContract.Data.CONTENT_URI, PROJECTION, where, args, null);

		        // Only the first matching row is used; if several contacts list the address, the
		        // provider's row order decides which one wins.
		        if (cursor.moveToNext()) {
		        	int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
		        	String lookupKey = cursor.getString(lookupKeyIndex);
		        	contact = ContactsProvider.ContactRecord.lookupByKey(lookupKey, phoneReceiver);
		        }
		        else {
		        	// Closed before the cursor variable is reassigned, since the close on the
		        	// shared path reaches only the second cursor.
		        	cursor.close();
		        	
		        	// Retry with the user part only (before '@')
		        	String userPart = address.substring(0, address.indexOf("@") > 0? address.indexOf("@") : address.length());
		        	
			        PROJECTION = new String[] {
		    			ContactsContract.Data.LOOKUP_KEY, 
		    			ContactsContract.Data.MIMETYPE, 
		    			ContactsContract.Data.DATA1
		    		};
		    		
		    		where = String.format("%s=? AND %s=?", 
		    				ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE);
		            args = new String[] { userPart, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };
		            cursor = SipApplication.getAppContext().getContentResolver().query(
		            	ContactsContract.Data.CONTENT_URI, PROJECTION, where, args, null);

		            if (cursor.moveToNext()) {
		            	int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
		            	String lookupKey = cursor.getString(lookupKeyIndex);
		            	contact = ContactsProvider.ContactRecord.lookupByKey(lookupKey, phoneReceiver);
		            }
		        }
		        
		        // Closes whichever cursor was open last: the first one on a hit, the retry cursor
		        // otherwise.
		        cursor.close();
		        // Caches under the address as given, so different spellings of one address get
		        // separate entries that all point at the same contact data.
		        contactsCache.put(address, contact);
			}
			
			return contact;
		}
		
		/**
		 * Convenience overload that passes no receiver.
		 */
		@SuppressLint({
			"NewApi", 
			"InlinedApi"
		})
		public static ContactRecord lookupByKey(String key) {
			return lookupByKey(key, null);
		}
		
		/**
		 * Looks up a contact by its lookup key, using the cache first.
		 */
		@SuppressLint({
			"NewApi", 
			"InlinedApi"
		})
		public static ContactRecord lookupByKey(String key, LookupContactReceiver receiver) {
			
			ContactRecord contact = contactsCache.get(key);
			
			if (contact != null) {
				return contact;
			}
			
			// Its lookupKey stays null unless at least one row is read, which marks a miss.
			contact = new ContactRecord(null);
			
			// Photo URIs and Phone/SipAddress TYPE and LABEL columns are needed because one
			// contact has rows of several MIME types, each using the generic DATA columns
			// differently.
			String[] PROJECTION = new String[] {
				ContactsContract.Data.DATA1, 
				ContactsContract.Data.DATA2, 
				ContactsContract.Data.DATA3, 
				ContactsContract.Data.PHOTO_THUMBNAIL_URI, 
				ContactsContract.Data.PHOTO_URI, 
				ContactsContract.Data.DATA1, 
				ContactsContract.Data.DATA2, 
				ContactsContract.Data.DATA3, 
				ContactsContract.Data.IS_PRIMARY, 
				ContactsContract.Data.CONTACT_ID, 
				ContactsContract.Data.DISPLAY_NAME, 
				ContactsContract.Data.MIMETYPE
			};
			
			String where = String.format("%s=?", ContactsContract.Data.LOOKUP_KEY);
			String[] args = new String[] { key };
			Cursor cursor = SipApplication.getAppContext().getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, PROJECTION, where, args, null);
			
			// On a fresh cursor, isAfterLast is true only when it has no rows, so this branch runs
			// only when the key matched something.
			if (!cursor.isAfterLast()) {
				
				contact.lookupKey = key;
				
				// Each row is one data item of the contact; one field is filled per MIME type, and
				// rows of other types set only the ID.
				while (cursor.moveToNext()) {
					
					String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
					
					Log.d(TAG, mime);
					
					contact.lookupKey = key;
					// Rewritten on each row; the last row read decides the value.
					contact.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					
					// When the contact has several structured-name rows, the last one read wins.
					if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
						contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					}
					
					if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
						int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)); 
						// A null custom label is replaced with a single space before getTypeLabel,
						// which gives the custom label for a custom type and a localized type name
						// otherwise.
						if (customLabel == null) {
							customLabel = " " ;
						}
						
						String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
							SipApplication.getAppContext().getResources(), numberType, customLabel).toString();
					
						contact.addresses.add(contact.new AddressRecord("tel", 
							cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)), label));
					}
					
					if (mime.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
						
						int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE));
						String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.LABEL));
						if (customLabel == null) {
							customLabel = " " ;
						}
						
						String label = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(
								SipApplication.getAppContext().getResources(), numberType, customLabel).toString();
						
						contact.addresses.add(contact.new AddressRecord("sip", 
							cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)), label));
					}
					
					// Photo rows carry URIs for both the thumbnail and the full image; each is
					// opened and decoded separately.
					if (mime.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
						
						String photoThumbnailURI = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
						String photoURI = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));
						
						if (photoThumbnailURI != null) {
							// Try-with-resources closes the stream even if decoding fails. An
							// IOException only logs, and the bitmap field keeps its previous
							// value.
							try (InputStream is = SipApplication.getAppContext().getContentResolver()
									.openInputStream(Uri.parse(photoThumbnailURI))) {
								
								if (is != null) {
									// Returns null when the data cannot be decoded, which leaves
									// the field null.
									contact.photoThumbnail = BitmapFactory.decodeStream(is);
								} else {
									Log.w(TAG, "Null stream for photo thumbnail: " + photoThumbnailURI);
								}
							} catch (IOException e) {
								Log.w(TAG, "Can't find contact photo thumbnail: " + photoThumbnailURI);
							}
						} 
						
						if (photoURI != null) {
							try (InputStream is = SipApplication.getAppContext().getContentResolver()
									.openInputStream(Uri.parse(photoURI))) {
								
								if (is != null) {
									contact.photo = BitmapFactory.decodeStream(is);
								} else {
									Log.w(TAG, "Null stream for photo: " + photoURI);
								}
							} catch (IOException e) {
								Log.w(TAG, "Can't find contact photo: " + photoURI);
							}
						}
					}
				}
			}
			
			cursor.close();
			
			// Cached even when empty, so repeated lookups of an unknown key skip the query until
			// eviction or clearCache.
			contactsCache.put(key, contact);
			
			return contact;
		}

		/**
		 * Inner, non-static class, created through contact.new so each entry is tied to its owning
		 * record. scheme is "tel" or "sip", and label is the resolved type label.
		 */
		class AddressRecord implements CharSequence {
			
			String scheme;
			String number;
			String label;
			
			public AddressRecord(String scheme, String number, String label) {
				this.scheme = scheme;
				this.number = number;
				this.label = label;
			}
			
			/**
			 * toString and the CharSequence methods expose only the number, so wherever a
			 * CharSequence is shown the number appears without scheme or label.
			 */
			public String toString() {
				return number;
			}
			
			@Override
			public char charAt(int index) {
				return number.charAt(index);
			}
			
			@Override
			public int length() {
				return number.length();
			}
			
			@Override
			public CharSequence subSequence(int start, int end) {
				return number.subSequence(start, end);
			}
		}
	}
}
