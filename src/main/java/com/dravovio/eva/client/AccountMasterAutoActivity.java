/*
 * Registers the device for an automatically configured SIP account. The user confirms a display
 * name, prefilled from accountDefaults, and the sign-in button starts RegisterTask on a background
 * thread. The task polls a setup URL built from the device id until a JSON configuration comes
 * back. It writes the account, server, proxy and voicemail settings into Preferences, sets the
 * auto-configured flag and sends SipService an ACTION_CHANGED intent. loginTask holds the running
 * task so repeated taps start nothing and onDestroy can cancel it; showProgress swaps the form and
 * the status view meanwhile.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountMasterAutoActivity extends AppCompatActivity {
    /**
     * Supplies the display name shown in the name field at start.
     */
    public ContactCache accountDefaults;
    /**
     * Non-null exactly while a task runs; onPostExecute or onCancelled clears it on the main
     * thread.
     */
    RegisterTask loginTask = null;
    TextView statusMessage;
    private Bundle extras;
    private EditText nameInput;
    private View loginForm;
    private View loginStatus;

    /**
     * Shows either the progress panel or the form, never both: true gives status VISIBLE and form
     * GONE, false the reverse.
     */
    final void showProgress(boolean show) {
        int statusVisibility;
        int formVisibility = View.GONE;
        if (show) {
            statusVisibility = View.VISIBLE;
        } else {
            statusVisibility = View.GONE;
        }
        this.loginStatus.setVisibility(statusVisibility);
        if (!show) {
            formVisibility = View.VISIBLE;
        }
        this.loginForm.setVisibility(formVisibility);
    }

    public void onCreate(Bundle savedInstanceState) {
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_account_master_auto);
        this.nameInput = (EditText) findViewById(R.id.name);
        this.extras = getIntent().getExtras();
        this.nameInput.setText(this.accountDefaults.getDisplayName());
        // The intent must carry extras: with none, getExtras returns null and this line throws
        // NullPointerException.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, this.extras.getInt("provider_logo"));
        this.loginForm = findViewById(R.id.login_form);
        this.loginStatus = findViewById(R.id.login_status);
        this.statusMessage = (TextView) findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Taps are ignored while a task is running.
                if (AccountMasterAutoActivity.this.loginTask == null) {
                    AccountMasterAutoActivity.this.statusMessage.setText(R.string.login_progress_signing_in);
                    AccountMasterAutoActivity.this.showProgress(true);
                    AccountMasterAutoActivity.this.loginTask = new RegisterTask();
                    AccountMasterAutoActivity.this.loginTask.execute(new Void[]{null});
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A registration still polling ends with the screen: the interrupt ends its wait.
        if (this.loginTask != null) {
            this.loginTask.cancel(true);
        }
    }

    public final class RegisterTask extends AsyncTask {
        private Boolean registerAccount() {
            // The Settings.Secure android_id is the device id; Build.SERIAL is used only when it
            // is null.
            String ssaid = Settings.Secure.getString(AccountMasterAutoActivity.this.getContentResolver(), "android_id");
            if (ssaid == null) {
                ssaid = Build.SERIAL;
            }
            String name = AccountMasterAutoActivity.this.nameInput.getText().toString();
            // The "user" parameter is always sent empty.
            String accountUri = "";
            // The device id goes both into the URL and into the "device" parameter.
            String url = Constants.setupUrl(ssaid);
            List<org.apache.http.NameValuePair> params = new ArrayList<>(3);
            params.add(new org.apache.http.message.BasicNameValuePair("device", ssaid));
            params.add(new org.apache.http.message.BasicNameValuePair("name", name));
            params.add(new org.apache.http.message.BasicNameValuePair("user", accountUri));
            // Keep polling the registration endpoint until it returns an account configuration.
            try {
                while (true) {
                    try {
                        // A null result means no configuration yet; the loop sleeps 5 seconds and
                        // asks again.
                        JSONObject metaJson = JsonProvider.fetchJson(url, params);
                        if (metaJson != null) {
                            Preferences.PreferencesEditor edit = Preferences.getInstance().edit();
                            // CONN, SIP and VM and every key read with getString are required; a
                            // missing one throws JSONException before commit, which counts as a
                            // failed attempt. optString makes proxy optional, stored as an empty
                            // string when absent.
                            JSONObject conn = metaJson.getJSONObject("CONN");
                            JSONObject sip = metaJson.getJSONObject("SIP");
                            JSONObject vm = metaJson.getJSONObject("VM");
                            // Auth id and STUN server are written as null instead of being left
                            // unchanged.
                            edit.putString(R.string.account_auth_key, null);
                            edit.putString(R.string.account_name_key, sip.getString("name"));
                            edit.putString(R.string.account_password_key, sip.getString("secret"));
                            edit.putString(R.string.account_proxy_key, conn.optString("proxy"));
                            edit.putString(R.string.account_server_key, conn.getString("host"));
                            edit.putString(R.string.account_user_key, sip.getString("id"));
                            edit.putString(R.string.account_voicemail_key, vm.getString("vm_phone"));
                            edit.putString(R.string.network_stun_server_key, null);
                            edit.putTrue(R.string.auto_configured_key);
                            edit.commit();
                            // The 3-second pause falls after commit and before SipService is told
                            // the settings changed.
                            Thread.sleep(3000);
                            AccountMasterAutoActivity.this.startService(new Intent(SipService.ACTION_CHANGED, null, AccountMasterAutoActivity.this.getBaseContext(), SipService.class));
                            return Boolean.TRUE;
                        }
                    } catch (Throwable tr) {
                        // Any failure, including network and JSON errors, is logged and retried;
                        // the loop has no attempt limit.
                        Log.e("AccountMasterAutoActivity", "Setup failed", tr);
                    }
                    // This sleep sits outside the inner try, so an interrupt here reaches the
                    // outer catch and ends polling with FALSE.
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                return Boolean.FALSE;
            }
        }

        protected final Object doInBackground(Object[] objArr) {
            return registerAccount();
        }

        /**
         * Runs instead of onPostExecute after cancel; restores the form and allows a new attempt.
         */
        protected final void onCancelled() {
            AccountMasterAutoActivity.this.loginTask = null;
            AccountMasterAutoActivity.this.showProgress(false);
        }

        protected final void onPostExecute(Object obj) {
            Boolean success = (Boolean) obj;
            AccountMasterAutoActivity.this.loginTask = null;
            AccountMasterAutoActivity.this.showProgress(false);
            // On FALSE the activity stays open with the form visible again.
            if (success.booleanValue()) {
                AccountMasterAutoActivity.this.finish();
            }
        }
    }
}
