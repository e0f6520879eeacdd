/*
 * Contact list fragment. It fills a ContactsAdapter from the system contacts provider through
 * loader 1, and only when READ_CONTACTS is granted. By default a tapped entry starts an outgoing
 * call, with a URI built from the scheme and address plus a VIDEO extra, although a host activity
 * may replace the adapter's listener. Injection in onAttach has to come before onCreateView, which
 * uses both injected fields.
 */
package com.dravovio.eva.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dravovio.eva.sipphone.R;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Receives a chosen contact as a URI scheme, an address and whether video is wanted.
     */
    public interface ContactSelectedListener {
        void onContactSelected(String scheme, String address, Boolean isVideo);
    }

    @Inject
    public ContactCache contactsSource;

    @Inject
    public IntentFactory intentFactory;

    /**
     * Package-private so a host activity such as ContactsChooser can swap its actionListener. It
     * stays null until onCreateView runs.
     */
    ContactsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        adapter = new ContactsAdapter((AppCompatActivity) getActivity(), contactsSource);
        // Default tap handling: the scheme and address become an opaque URI with no fragment part,
        // and NEW_TASK lets the call screen start in its own task.
        adapter.actionListener = (scheme, address, isVideo) ->
                startActivity(intentFactory.createOutgoingCallIntent()
                        .setData(Uri.fromParts(scheme, address, null))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("VIDEO", isVideo));
        setListAdapter(adapter);
        // Loader id 1 is the only id that onCreateLoader recognises.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            case 1:
                // for contact list loader
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    return new CursorLoader(getContext(), ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
                } else {
                    // Without the permission a bare Loader is returned, which loads nothing, so
                    // onLoadFinished is not reached and the list stays empty.
                    return new Loader<>(getContext());
                }
        }
        // Any id other than 1 yields no loader.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        // Injection happens before super.onAttach so that contactsSource and intentFactory are set
        // before any view is created.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getActivity() != null) {
            // Rebuilds the host's options menu when the fragment's visibility hint changes. The
            // null check covers calls made before the fragment is attached.
            getActivity().invalidateOptionsMenu();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the old cursor so the adapter stops using it after the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Columns requested from the contacts provider for each row.
     */
    static final String[] projection = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
    };
}
