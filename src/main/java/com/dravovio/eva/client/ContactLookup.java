package com.dravovio.eva.client;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

/**
 * Performs remote contact lookup requests.
 */
public final class ContactLookup implements Runnable {
    /** Pending lookup thread. */
    Thread thread;
    /** Remote display name. */
    String displayName;
    /** Remote caller associated contact name. */
    String contactName;
    /** Remote contact thumbnail. */
    Bitmap photo;
    /** Remote contact address. */
    String uri;

    /** Events listener. */
    private final CallSignalListener listener;

    /** Contact details source. */
    private final ContactCache lookupSource;

    /**
     * Creates the remote call info using the specified address.
     *
     * @param lookupSource The contact details source.
     * @param listener The listener to notify on the signal.
     */
    public ContactLookup(ContactCache lookupSource, CallSignalListener listener) {
        super();
        this.lookupSource = lookupSource;
        this.listener = listener;
    }

    /**
     * Gets the related phone number.
     *
     * @return A local part of a SIP address.
     */
    public final String getNumber() {
        // Returns everything after the scheme, so "sip:100@host" gives "100@host".
        return Uri.parse(uri).getSchemeSpecificPart();
    }

    /**
     * Starts remote information lookup. Ignored if a lookup is already running.
     */
    public final void startLookup() {
        // Needs uri to be set. thread is cleared at the end of run(), so a later call can start a
        // new lookup.
        if (thread == null && uri != null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Performs contact lookup.
     */
    @Override
    public final void run() {
        try {
            ContactCache.ContactInfo info = lookupSource.findBySipAddress(getNumber());
            boolean contactModified = false;
            // Only non-null results overwrite the current values. contactName is never set here.
            if (info.displayName != null) {
                this.displayName = info.displayName;
                contactModified = true;
            }
            if (info.thumbnail != null) {
                this.photo = info.thumbnail;
                contactModified = true;
            }
            if (contactModified) {
                // Runs on the lookup thread, and only when a name or photo changed.
                listener.onSignal(new CallSignal(101));
            }
        } catch (Throwable ex) {
            Log.e("SipContact", "Contact lookup thread failed", ex);
        } finally {
            this.thread = null;
        }
    }
}
