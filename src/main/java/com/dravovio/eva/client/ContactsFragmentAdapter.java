/*
 * Binds rows of a contacts cursor to list items that show a name, a photo and addresses, and turns
 * a tap on a row into a call. Each row's button carries the contact's lookup key as its tag. The
 * shared click listener opens a CallDialogFragment under that tag and passes it the adapter's
 * Action. The dialog looks the contact up in ContactsProvider.contactsCache by its tag and lists
 * its addresses. On a tap it hands the scheme, the address and a video flag to the Action, then
 * closes.
 */
package com.dravovio.eva.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragmentAdapter extends CursorAdapter {

    static final String TAG = "ContactsFragmentAdapter";

    /** What a tapped address does: call it by its scheme (sip or tel), with video or without. */
    public interface Action {
        void call(String type, String address, boolean video);
    }

    /**
     * Only newView uses it, and each call overwrites it with the newest inflated row.
     */
    private View rowView;
    private final Activity act;
    /**
     * Null until setAction is called; a dialog opened while it is null dismisses itself in
     * onCreate.
     */
    private Action action = null;

    public static class CallDialogFragment extends DialogFragment {
        private Action mAction;

        public void setCallBackAction(Action _action) {
            mAction = _action;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the adapter sets mAction, so a dialog that the system restores (after a
            // rotation) has none: it closes instead of failing on a tap.
            if (mAction == null) {
                dismiss();
            }
        }

        public class CallAdapter extends ArrayAdapter<String> {

            private Activity context;
            /**
             * items and types are parallel lists: index i holds an address and its scheme.
             */
            private List<String> items;
            private List<String> types;

            public CallAdapter(Activity context, List<String> items, List<String> types) {
                // The base adapter gets the same items list, so its count equals the number of
                // addresses.
                super(context, R.layout.contacts_fragment_item_call, items);
                this.types = types;
                this.items = items;
                this.context = context;
            }

            @Override
            public View getView(final int position, View rowView, ViewGroup parent) {

                if (rowView == null) {

                    LayoutInflater inflater = context.getLayoutInflater();
                    rowView = inflater.inflate(R.layout.contacts_fragment_item_call, null);

                    // configure view holder
                    ViewHolder viewHolder = new ViewHolder();

                    viewHolder.address = (TextView) rowView.findViewById(R.id.address);
                    viewHolder.button = (ImageButton) rowView.findViewById(R.id.video_action_icon);
                    viewHolder.audio = (ImageView) rowView.findViewById(R.id.audio_action_icon);

                    rowView.setTag(viewHolder);
                }
                ViewHolder holder = (ViewHolder) rowView.getTag();

                // Listeners are rebound on each call so a recycled row acts on its current position
                rowView.findViewById(R.id.address_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAction.call(types.get(position), items.get(position), false);
                        getDialog().dismiss();
                    }
                });

                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAction.call(types.get(position), items.get(position), true);
                        getDialog().dismiss();
                    }
                });

                // With video on, a tel address shows the audio icon but no video button, while a
                // sip address shows both; with video off, neither icon appears.
                Boolean video_enabled = Preferences.getInstance().isVideoEnabled();
                // && binds tighter than ?:, so the test is whether the scheme is sip and video is
                // on.
                holder.button.setVisibility(
                        types.get(position).equals(Constants.SCHEME_SIP)
                        && (video_enabled) ? View.VISIBLE : View.GONE
                );
                holder.audio.setVisibility(
                        (video_enabled) ? View.VISIBLE : View.GONE
                );
                holder.address.setText(items.get(position));
                return rowView;
            }

            class ViewHolder {
                public TextView address;
                public ImageButton button;
                public ImageView audio;
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getTag() is the lookup key that the row listener passed to show, so contactsCache
            // must hold that key when the dialog is built.
            List<String> phones = new ArrayList<String>();
            List<String> schemes = new ArrayList<String>();
            for (ContactsProvider.ContactRecord.AddressRecord addr : ContactsProvider.contactsCache.get(getTag()).addresses) {
                phones.add(addr.number);
                schemes.add(addr.scheme);
            }
            ListAdapter pa = new CallAdapter(getActivity(), phones, schemes);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // No item listener is set on the list; each row handles its own clicks and dismisses
            // the dialog.
            builder.setTitle(R.string.call_which).setAdapter(pa, null);
            return builder.create();
        }

    }
    /**
     * The view's tag is the lookup key set in bindView; it becomes the fragment tag that the
     * dialog uses to find the contact.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallDialogFragment f = new CallDialogFragment();
            f.setCallBackAction(action);
            f.show(act.getFragmentManager(), (String) v.getTag());
        }
    };
    private Bitmap DP;

    public ContactsFragmentAdapter(Activity act, Cursor cursor) {
        super(act, cursor, 0);
        this.act = act;
        // Decoded once and shared by every row that has no cached thumbnail.
        DP = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_contact_picture_180_holo_dark);
    }

    public void setActionCallbackIntent(Intent _intent) {
    }

    public void setAction(Action _action) {
        this.action = _action;
    }

    public void setBadgesState(boolean enabled) {
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView; a recycled row skips newView and is only rebound
        // here.
        ViewHolder holder = (ViewHolder) view.getTag();

        final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // The badge opens the contact identified by the _ID column.
        holder.badge.assignContactUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));

        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        holder.badge.setTag(lookupKey);
        holder.button.setTag(lookupKey);

        // A record with a null lookupKey counts as not cached, and the row gets the default
        // picture.
        ContactsProvider.ContactRecord contactRecord = ContactsProvider.ContactRecord.lookupByKey(lookupKey);
        if (contactRecord.lookupKey != null) {
            if (contactRecord.photoThumbnail != null) {
                holder.badge.setImageBitmap(contactRecord.photoThumbnail);
            } else {
                holder.badge.setImageBitmap(DP);
            }
            // TextUtils.join uses the toString of each AddressRecord to build the text.
            holder.phones.setText(TextUtils.join(", ", contactRecord.addresses));
        } else {
            holder.badge.setImageBitmap(DP);
        }

        final String contact_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        holder.name.setText(contact_name);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = act.getLayoutInflater();

        rowView = inflater.inflate(R.layout.contacts_fragment_item, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) rowView.findViewById(R.id.name);
        viewHolder.phones = (TextView) rowView.findViewById(R.id.phones);
        viewHolder.badge = (QuickContactBadge) rowView.findViewById(R.id.quick_contact_photo);
        viewHolder.button = (LinearLayout) rowView.findViewById(R.id.contact_item);

        // The listener is attached once per inflated row. The contact it opens comes from the tag
        // that bindView sets, so a recycled row opens the right contact.
        viewHolder.button.setOnClickListener(actionClickListener);
        rowView.setTag(viewHolder);
        return rowView;
    }

    static class ViewHolder {

        public TextView name;
        public QuickContactBadge badge;
        public TextView phones;
        public LinearLayout button;
    }
}
