/*
 * Lets the user pick a SIP provider from the app's resource-defined provider list, or jump to
 * manual account settings. onCreate builds a title list and a logo TypedArray that run in parallel
 * with R.array.providers, so one index selects the same provider in all three. A tapped row, or
 * the lone provider when only one exists, goes through startProviderActivity. That method copies
 * the provider's resource metadata into the next screen's extras and closes this one. Row 0 maps
 * to the automatic setup screen on click, but getView renders that row collapsed.
 */
package com.dravovio.eva.client;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;

public class AccountMasterActivity extends ListActivity {
    /**
     * One-pixel-high, full-width params given to the collapsed first row.
     */
    private static final AbsListView.LayoutParams dividerParams;
    private static final AbsListView.LayoutParams fillWidthParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public IntentFactory intentFactory;
    /**
     * Logo resource ids indexed like R.array.providers; recycled in onDestroy, so nothing may read
     * it after that.
     */
    private TypedArray providerLogos;
    /**
     * Display titles in the same order as R.array.providers, each taken from entry 0 of that
     * provider's own array.
     */
    private ArrayList<String> providerTitles;

    static {
        dividerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    }

    /**
     * idx must be valid for both provider arrays. The provider name must also name a string-array
     * resource whose entries 0 to 7 are title, url, username hint, password hint, domain, proxy,
     * STUN server and auth id hint, in that order. A shorter array throws
     * ArrayIndexOutOfBoundsException here. Example: idx 2 reads the third provider name, looks up
     * the array of that name and sends its entry 4 as "domain".
     */
    private void startProviderActivity(Intent intent, int idx) {
        intent.putExtra("provider_logo", this.providerLogos.getResourceId(idx, -1));
        intent.putExtra("provider_index", idx);
        String provider = getResources().getStringArray(R.array.providers)[idx];
        intent.putExtra("provider", provider);
        String[] meta = getResources().getStringArray(getResources().getIdentifier(provider, "array", getPackageName()));
        intent.putExtra("title", meta[0]);
        intent.putExtra("url", meta[1]);
        intent.putExtra("username_hint", meta[2]);
        intent.putExtra("password_hint", meta[3]);
        intent.putExtra("domain", meta[4]);
        intent.putExtra("proxy", meta[5]);
        intent.putExtra("stun", meta[6]);
        intent.putExtra("auth_id_hint", meta[7]);
        startActivity(intent);
        // Finishing takes the chooser off the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_master);
        findViewById(R.id.manual_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The flag cleared when this screen opens is set again before the preferences
                // screen is shown; the "KEY" extra opens it at the account category.
                Preferences.getInstance().edit().putTrue(R.string.auto_configured_key).commit();
                AccountMasterActivity.this.startActivity(AccountMasterActivity.this.intentFactory.createPreferencesIntent().putExtra("KEY", R.string.account_category_key));
                AccountMasterActivity.this.finish();
            }
        });
        this.providerLogos = getResources().obtainTypedArray(R.array.providers_logos);
        this.providerTitles = new ArrayList<>();
        // getIdentifier resolves each provider name to an array resource of the same name in this
        // package.
        for (String provider : getResources().getStringArray(R.array.providers)) {
            this.providerTitles.add(getResources().getStringArray(getResources().getIdentifier(provider, "array", getPackageName()))[0]);
        }
        setListAdapter(new ProviderAdapter(this, getResources().getStringArray(R.array.providers)));
        // The flag stays cleared unless the manual button or a later setup screen sets it again.
        Preferences.PreferencesEditor edit = Preferences.getInstance().edit();
        edit.remove(R.string.auto_configured_key);
        edit.commit();
        // A single provider needs no choice; go straight to its credentials screen.
        if (this.providerTitles.size() == 1) {
            // The only row would be position 0, which getView collapses, so index 0 goes straight
            // to the credentials screen and this activity finishes.
            startProviderActivity(new Intent(this, AccountMasterCredActivity.class), 0);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Releases the logo array; getView must not run after this.
        this.providerLogos.recycle();
    }

    public void onListItemClick(ListView parent, View v, int position, long id) {
        // Position 0 would open the automatic setup screen, though its row is collapsed; every
        // other position opens the yes/no selector.
        startProviderActivity(new Intent(this, position > 0 ? AccountMasterSelectorActivity.class : AccountMasterAutoActivity.class), position);
    }

    /**
     * Binds rows by position: the adapter holds the provider names, but each row shows the
     * matching providerTitles entry and logo.
     */
    public final class ProviderAdapter extends ArrayAdapter<String> {
        public ProviderAdapter(Context context, String[] objects) {
            super(context, R.layout.account_master_provider, objects);
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            // Inflate only when no recycled row is offered; the ViewHolder tag caches both child
            // lookups for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_master_provider, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.provider_title);
                viewHolder.logoView = (ImageView) convertView.findViewById(R.id.provider_logo);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String item = AccountMasterActivity.this.providerTitles.get(position);
            holder.titleView.setText(item);
            holder.logoView.setImageResource(AccountMasterActivity.this.providerLogos.getResourceId(position, -1));
            // The first entry is the automatic setup and is kept out of the visible list.
            if (position > 0) {
                convertView.setVisibility(View.VISIBLE);
                // Visibility and params are reset on every bind, because a recycled row that was
                // collapsed at position 0 may come back for another position.
                convertView.setLayoutParams(AccountMasterActivity.fillWidthParams);
                return convertView;
            }
            convertView.setVisibility(View.GONE);
            // GONE alone is not enough inside the list; dividerParams pins the hidden row to one
            // pixel.
            convertView.setLayoutParams(AccountMasterActivity.dividerParams);
            return convertView;
        }

        final class ViewHolder {
            public ImageView logoView;
            public TextView titleView;
        }
    }
}
