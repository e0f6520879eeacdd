/*
 * Looks up a caller's display name and photo on a background thread. start() launches one lookup
 * when a SIP address is set and none is running. run() queries ContactsProvider by the address
 * without its scheme, copies any non-null name or photo and posts CONTACT_CHANGED_INDICATION to
 * the handler. stop() interrupts the thread and forgets it. The cursor helpers instead scan the
 * platform contacts Data table by phone number or SIP user name and share tryGetData for reading a
 * matched row.
 */
package com.dravovio.eva.client;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.dravovio.eva.client.ContactsProvider.ContactRecord;

public class SipContact implements Runnable {
	private static final String THIS_CLASS = SipContact.class.getSimpleName();
	@SuppressWarnings("unused")
	private String mServer;
	private Bitmap mPhoto;
	private String mDisplayName;
	private String mSipAddress;
	private final ContentResolver mResolver;
	private Thread mThread;
	private String mPhotoUri;
	private final SipHandlerInterface mHandler;
	
	public SipContact(SipHandlerInterface handler) {
		mResolver = SipApplication.getAppContext().getContentResolver();
		
		mHandler = handler;
	}

	private static String extractDomain(String sipAddress) {
		String domain = null;
		
		int pos = sipAddress.indexOf('@');
		if (pos != -1) {
			domain = sipAddress.substring(pos + 1).trim();					
		}
		
		return domain;
	}
	
	private static String extractName(String sipAddress) {
		int start = sipAddress.startsWith("sip:") ? 4 : 0;
		int pos = sipAddress.indexOf('@', start);
		if (pos == -1) {
			pos = sipAddress.length();
		}
		
		return sipAddress.substring(start, pos).trim(); 
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	public String getSipAddress() {
		return mSipAddress;
	}	
	
	public String getPureSipAddress() {
		return Uri.parse(mSipAddress).getSchemeSpecificPart();
	}

	/**
	 * Takes the first phone row that PhoneNumberUtils.compare treats as equal, so differently
	 * formatted numbers still match.
	 */
	private boolean queryAndFindByPhone(String phone) {		
		Cursor cursor = mResolver.query(
				Data.CONTENT_URI,
				new String [] { Data.DISPLAY_NAME, Data.PHOTO_URI, Phone.DATA },
				String.format("%s=?", Data.MIMETYPE),
				new String [] { Phone.CONTENT_ITEM_TYPE },
				null);
		
		Thread thread = Thread.currentThread();				
		if (thread.isInterrupted() || cursor == null) {
			return false;
		}
		
		try {
			int dataIndex = cursor.getColumnIndex(Phone.DATA);		
			String data;
			
			// Checking the interrupt flag on each row lets stop() end a long scan early.
			while (!thread.isInterrupted() &&
					cursor.moveToNext()) {
				
				data = cursor.getString(dataIndex);				
				if (data != null &&					
					PhoneNumberUtils.compare(phone, data)) {
					
					return tryGetData(cursor);					
				}
			}
			
		} finally {
			cursor.close();
		}
		
		return false;		
	}

	/**
	 * Matches the user part of each stored SIP address case-insensitively and skips rows without
	 * one.
	 */
	private boolean queryAndFindBySipName(String sipName) {		
		Cursor cursor = mResolver.query(
				Data.CONTENT_URI,
				new String [] { Data.DISPLAY_NAME, Data.PHOTO_URI, SipAddress.SIP_ADDRESS },
				String.format("%s=?", Data.MIMETYPE),
				new String [] { SipAddress.CONTENT_ITEM_TYPE },
				null);
		
		Thread thread = Thread.currentThread();				
		if (thread.isInterrupted() || cursor == null) {
			return false;
		}
		
		try {
			int dataIndex = cursor.getColumnIndex(SipAddress.SIP_ADDRESS);
			String sip;
			String name;
			
			while (!thread.isInterrupted() &&
					cursor.moveToNext()) {
				
				sip = cursor.getString(dataIndex);				
				
				if (sip == null) {
					continue;
				}
				
				name = extractName(sip);
				if (name.compareToIgnoreCase(sipName) == 0) {					
					return tryGetData(cursor);
				}				
			}
			
		} finally {
			cursor.close();
		}
		
		return false;		
	}

	/**
	 * The projection must include DISPLAY_NAME and PHOTO_URI, which tryGetData reads from the
	 * first row.
	 */
	private boolean queryAndGetFirst(String [] projection,
									String selection,
									String [] selectionArgs,
									String sortOrder) {
		
		Cursor cursor = mResolver.query(
				Data.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				sortOrder);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return tryGetData(cursor);
				}				
			} finally {
				cursor.close();
			}
		}
		
		return false;
	}

	@Override
	public void run() {
		try {
			ContactRecord record = ContactsProvider.ContactRecord.lookupByAddress(getPureSipAddress());
			// A null record makes the field reads throw, which the catch below logs.
			tryGetDataFromContactRecord(record);
		} 
		catch (Throwable e) {
			Log.e(THIS_CLASS, "Contact lookup thread failed", e);
		}
		finally
		{
			// Cleared on exit so that start() can launch another lookup, unless stop() and start()
			// have already handed the field to a newer thread.
			if (mThread == Thread.currentThread()) {
				mThread = null;
			}
		}
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public void setServer(String server) {
		mServer = server;
	}
	
	public void setSipAddress(String sipAddress) {
		mSipAddress = sipAddress;
	}
	
	public void start() {
		if (mThread == null &&
				mSipAddress != null) {
			
			mThread = new Thread(this);
			
			mThread.start();
		}
	}
	
	/**
	 * Clears the field even if the old thread has not finished, so start() can launch a new lookup
	 * at once; that old run() then leaves the field alone.
	 */
	public void stop() {
		if (mThread != null &&
				mThread.isAlive()) {
			
			mThread.interrupt();
		}
		
		mThread = null;
	}
	
	/**
	 * Either a name or a photo URI counts as success and posts one change event; only the URI is
	 * stored here, not a loaded bitmap.
	 */
	private boolean tryGetData(Cursor cursor) {
		boolean success = false;
		
		String displayName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
		if (displayName != null) {
			mDisplayName = displayName;
			success = true;
		}
		
		String photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
		if (photoUri != null) {
			mPhotoUri = photoUri;
			success = true;
		}
		
		if (success) {
			mHandler.handle(new SipEvent(SipEvents.CONTACT_CHANGED_INDICATION));
		}		
		
		return success;
	}

	private boolean tryGetDataFromContactRecord(ContactRecord record) {
		boolean success = false;
		
		String displayName = record.displayName;
		if (displayName != null) {
			mDisplayName = displayName;
			success = true;
		}
		
		Bitmap photo = record.photo;
		if (photo != null) {
			mPhoto = photo;
			success = true;
		}
		
		if (success) {
			mHandler.handle(new SipEvent(SipEvents.CONTACT_CHANGED_INDICATION));
		}		
		
		return success;
	}
}
