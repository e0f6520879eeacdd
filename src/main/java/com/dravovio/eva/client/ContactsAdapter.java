/*
 * Shows contacts from a contacts cursor as list rows and lets the user pick a number to call.
 * bindView fills each row from ContactCache by the row's lookup key and tags the row with that
 * key. A tap opens CallChooserDialog with the key as its fragment tag. The dialog reads the key
 * back through getTag, takes the ContactInfo already cached for it, and lists its numbers and SIP
 * addresses through NumberAdapter. Choosing an entry passes the type, the address and a video flag
 * to the listener the adapter supplied, then closes the dialog.
 */
package com.dravovio.eva.client;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;
import java.util.List;

public final class ContactsAdapter extends CursorAdapter {
    private final androidx.appcompat.app.AppCompatActivity activity;
    private final ContactCache contactCache;
    private View itemView;
    private Bitmap defaultPhoto;

    /**
     * Must be set before a row is tapped. It is copied into each new dialog and called when an
     * entry is chosen.
     */
    ContactsFragment.ContactSelectedListener actionListener = null;
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ContactsAdapter.CallChooserDialog dialog = new ContactsAdapter.CallChooserDialog();
            dialog.listener = actionListener;
            // The row's lookup key, set as the view tag in bindView, becomes the fragment tag,
            // which the dialog then uses as its cache key.
            dialog.show(activity.getSupportFragmentManager(), (String) view.getTag());
        }
    };

    public ContactsAdapter(androidx.appcompat.app.AppCompatActivity activity, ContactCache contactCache) {
        // With flags 0 the adapter registers no content observer on its cursor.
        super(activity, null, 0);
        this.activity = activity;
        this.contactCache = contactCache;
        // Decoded once and shared by every row that has no thumbnail.
        defaultPhoto = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_contact_picture_180_holo_dark);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();
        String contactId = cursor.getString(cursor.getColumnIndex("_id"));
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Lets the badge open the system quick-contact view for this contact id.
        contactViewHolder.photo.assignContactUri(contactUri);
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        contactViewHolder.photo.setTag(lookupKey);
        contactViewHolder.container.setTag(lookupKey);

        // An empty ContactInfo (lookupKey null) comes back without contacts permission or when the
        // key matches no data rows. Only a found contact gets its phones text; any other row's is
        // cleared, so a recycled row shows no numbers of the contact it showed before.
        ContactCache.ContactInfo contactInfo = contactCache.lookupByLookupKey(lookupKey);
        if (contactInfo.lookupKey != null) {
            if (contactInfo.thumbnail != null) {
                contactViewHolder.photo.setImageBitmap(contactInfo.thumbnail);
            } else {
                contactViewHolder.photo.setImageBitmap(defaultPhoto);
            }
            contactViewHolder.phones.setText(TextUtils.join(", ", contactInfo.phones));
        } else {
            contactViewHolder.photo.setImageBitmap(defaultPhoto);
            contactViewHolder.phones.setText(null);
        }
        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        contactViewHolder.name.setText(displayName);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        itemView = LayoutInflater.from(context).inflate(R.layout.contacts_fragment_item, null);
        ContactViewHolder contactViewHolder = new ContactViewHolder();
        contactViewHolder.name = (TextView) itemView.findViewById(R.id.name);
        contactViewHolder.phones = (TextView) itemView.findViewById(R.id.phones);
        contactViewHolder.photo = (QuickContactBadge) itemView.findViewById(R.id.quick_contact_photo);
        contactViewHolder.container = (LinearLayout) itemView.findViewById(R.id.contact_item);
        contactViewHolder.container.setOnClickListener(itemClickListener);
        itemView.setTag(contactViewHolder);
        return itemView;
    }

    static final class ContactViewHolder {
        public QuickContactBadge photo;
        public TextView name;
        public TextView phones;
        public LinearLayout container;
    }

    public static class CallChooserDialog extends androidx.fragment.app.DialogFragment {
        ContactsFragment.ContactSelectedListener listener;

        public ContactCache contactCache;
        public ReadinessChecker capabilities;

        @Override
        public final void onAttach(Context context) {
            // Fills contactCache and capabilities before onCreateDialog and getView use them.
            dagger.android.support.AndroidSupportInjection.inject(this);
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Only the adapter hands in the listener, so a dialog that the system restores (after
            // a rotation) has none: it closes instead of failing on a tap.
            if (listener == null) {
                dismiss();
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle bundle) {
            List<String> numbers = new ArrayList<>();
            List<String> types = new ArrayList<>();
            // Only contacts already in the cache are offered
            ContactCache.ContactInfo contactInfo;
            if (contactCache.ensureReady()) {
                contactInfo = contactCache.cache.get(getTag());
            } else {
                contactInfo = null;
            }
            if (contactInfo != null) {
                for (ContactCache.PhoneEntry phoneEntry : contactInfo.phones) {
                    numbers.add(phoneEntry.number);
                    types.add(phoneEntry.type);
                }
            }
            // numbers become the adapter's items and types (the "tel"/"sip" types) go alongside;
            // getView relies on that order.
            NumberAdapter numberAdapter = new NumberAdapter(getActivity(), numbers, types);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            // The click listener is null because taps are handled by the row views in
            // NumberAdapter.getView, not by the dialog.
            builder.setTitle(R.string.call_which).setAdapter(numberAdapter, null);
            return builder.create();
        }

        public final class NumberAdapter extends ArrayAdapter<String> {
            private List<String> numbers;
            private List<String> types;

            public NumberAdapter(Context context, List<String> numbers, List<String> types) {
                // numbers backs the ArrayAdapter, so its size sets the row count. types must be
                // the same length, because getView indexes both lists by the same position.
                super(context, R.layout.contacts_fragment_item_call , numbers);
                this.numbers = numbers;
                this.types = types;
            }

            @Override
            public final View getView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.contacts_fragment_item_call , null);
                    NumberViewHolder numberViewHolder = new NumberViewHolder();
                    numberViewHolder.address = (TextView) convertView.findViewById(R.id.address);
                    numberViewHolder.videoButton = (ImageButton) convertView.findViewById(R.id.video_action_icon);
                    numberViewHolder.audioButton = (ImageView) convertView.findViewById(R.id.audio_action_icon);
                    convertView.setTag(numberViewHolder);
                }
                // Listeners are bound on every call, so a recycled row acts on the entry it shows.
                NumberViewHolder numberViewHolder = (NumberViewHolder) convertView.getTag();
                    // A tap on the address area calls with the video flag false, whether or not
                    // the audio icon is shown.
                    View textContainer = convertView.findViewById(R.id.address_button);
                    textContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            listener.onContactSelected(types.get(position), numbers.get(position), false);
                            dismiss();
                        }
                    });
                    numberViewHolder.videoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            listener.onContactSelected(types.get(position), numbers.get(position), true);
                            dismiss();
                        }
                    });

                // The audio icon needs readiness. The video button also needs a "sip" entry.
                boolean isReady = capabilities.isReady();
                // Example: when ready, a "tel" entry shows only the audio icon and a "sip" entry
                // shows both. When not ready, neither icon shows, but tapping the address still
                // calls.
                if (types.get(position).equals("sip") && isReady) {
                    numberViewHolder.videoButton.setVisibility(View.VISIBLE);
                } else {
                    numberViewHolder.videoButton.setVisibility(View.GONE);
                }
                if (isReady) {
                    numberViewHolder.audioButton.setVisibility(View.VISIBLE);
                } else {
                    numberViewHolder.audioButton.setVisibility(View.GONE);
                }
                numberViewHolder.address.setText(numbers.get(position));
                return convertView;
            }

            /**
             * Holds the views found on first inflate, so recycled rows skip those lookups.
             */
            final class NumberViewHolder {
                public TextView address;
                public ImageButton videoButton;
                public ImageView audioButton;
            }
        }
    }
}
