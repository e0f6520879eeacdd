package com.dravovio.eva.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class HomeActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Only the ones still missing are requested, all together, in requestMissingPermissions.
     */
    private static final String[] PERMISSIONS = new String[] {
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_CALL_LOG"
    };

    /**
     * Set once the SipService start is sent and cleared on exit. onPause and onResume signal the
     * service only while it is true.
     */
    private boolean serviceStarted;
    public IntentFactory intentFactory;
    public ReadinessChecker readinessChecker;
    private ViewPager pager;

    private static void setTabIcon(TabLayout.Tab tab, int iconResId) {
        if (tab != null) {
            tab.setIcon(iconResId);
        }
    }

    // True when the permission is still missing and has to be requested.
    private boolean isPermissionMissing(String permission) {
        // CAMERA is never requested while readinessChecker is not ready, because returning false keeps
        // it out of the request list.
        if ("android.permission.CAMERA".equals(permission) && !readinessChecker.isReady()) {
            return false;
        }
        return androidx.core.app.ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void openAccountSetupIfNeeded() {
        // getBoolean2 yields false when the flag is unset or can't be read, so account setup opens
        // in those cases too.
        if (!Preferences.getInstance().getBoolean2(R.string.auto_configured_key)) {
            startActivity(new Intent(this, AccountMasterActivity.class));
        }
    }

    /**
     * Second step after the battery exemption. Account setup runs here only when no permission is
     * missing; otherwise it waits for the permission result.
     */
    private void requestMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (isPermissionMissing(permission)) {
                permissions.add(permission);
            }
        }
        if (permissions.isEmpty()) {
            openAccountSetupIfNeeded();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 2);
        }
    }

    @SuppressLint("BatteryLife")
    protected final void requestBatteryOptimizationExemption() {
        // Battery optimization exemption only exists from API 23, so older devices go straight to
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Request code 1 is matched in onActivityResult, which continues with permissions
                // whatever the user chose.
                startActivityForResult(intent, 1);
                return;
            }
        }

        requestMissingPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            requestMissingPermissions();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        // With only two tabs, a limit of 2 keeps both pages alive when switching.
        pager.setOffscreenPageLimit(2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // Tab icons follow TabsAdapter's order: 0 is the dialer, 1 the contacts.
        setTabIcon(tabLayout.getTabAt(0), R.drawable.ic_call);
        setTabIcon(tabLayout.getTabAt(1), R.drawable.ic_person);

        // onResume follows onCreate, so the service receives ACTION_ACTIVE right after
        // ACTION_START.
        serviceStarted = true;
        startService(new Intent(this, SipService.class).setAction(SipService.ACTION_START));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options, menu);
        if (pager != null) {
            // The first menu entry is visible only on the contacts tab.
            menu.getItem(0).setVisible(pager.getCurrentItem() == 1);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            case R.id.account_master:
                startActivity(new Intent(this, AccountMasterActivity.class));
                return true;

            case R.id.add_account: {
                Intent addIntent = new Intent(Intent.ACTION_INSERT);
                addIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(addIntent);
                return true;
            }

            case R.id.preferences:
                startActivity(intentFactory.createPreferencesIntent());
                return true;

            case R.id.exit:
                // Clearing the flag before finish() keeps the onPause that follows from sending
                // ACTION_PASSIVE after the stop request.
                if (serviceStarted) {
                    serviceStarted = false;
                    startService(new Intent(SipService.ACTION_STOP, null, this, SipService.class));
                }
                SipApplication.init();
                finish();
                return true;
        }
    }

    @Override
    public void onPause() {
        if (serviceStarted) {
            startService(new Intent(SipService.ACTION_PASSIVE, null, this, SipService.class));
        }
        super.onPause();

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 moves on to the account setup check.
        if (requestCode == 2) {
            openAccountSetupIfNeeded();
        }
    }

    @Override
    public void onResume() {
        if (serviceStarted) {
            startService(new Intent(SipService.ACTION_ACTIVE, null, this, SipService.class));
        }
        super.onResume();
    }

    static final class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private TabsAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Dialer();
                case 1:
                    return new ContactsFragment();
            }
            // Only two pages exist; any other position throws.
            throw new IllegalStateException("No fragment at position " + position);
        }
    }
}
