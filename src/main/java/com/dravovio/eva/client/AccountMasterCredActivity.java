/*
 * Collects a username, password and display name for a provider chosen earlier; its hints, logo,
 * domain, proxy and STUN server arrive as intent extras. attemptLogin checks that both credential
 * fields are filled, then runs SignInTask, which only waits half a second off the main thread.
 * When that wait completes, onPostExecute writes the entered credentials and the provider's server
 * details into Preferences. It then sets the auto-configured flag, notifies SipService through
 * ACTION_CHANGED and closes the screen. loginTask guards against a second task and is cleared when
 * the task ends or is cancelled.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.sipphone.R;

public class AccountMasterCredActivity extends AppCompatActivity {
    public ContactCache accountDefaults;
    private Bundle extras;
    private View loginForm;
    private View loginStatus;
    private EditText nameInput;
    private String password;
    private EditText passwordInput;

    private SignInTask loginTask = null;
    private TextView statusMessage;
    private String username;
    private EditText usernameInput;

    /**
     * Progress panel and form are mutually exclusive.
     */
    private void showProgress(boolean show) {
        int formVisibility = View.VISIBLE;
        this.loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            formVisibility = View.GONE;
        }
        this.loginForm.setVisibility(formVisibility);
    }

    /**
     * No-op while a task is running, so the button and the keyboard action cannot start two.
     */
    public final void attemptLogin() {
        if (this.loginTask != null) {
            return;
        }

        // Errors from a previous attempt are cleared before checking again.
        this.usernameInput.setError(null);
        this.passwordInput.setError(null);

        this.username = this.usernameInput.getText().toString();
        this.password = this.passwordInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Password is checked first and username second. When both are empty, both fields get an
        // error, but focus goes to the username field because its assignment to focusView comes
        // last.
        if (TextUtils.isEmpty(this.password)) {
            this.passwordInput.setError(getString(R.string.error_field_required));
            focusView = this.passwordInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(this.username)) {
            this.usernameInput.setError(getString(R.string.error_field_required));
            focusView = this.usernameInput;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here, since cancel is only set together with it.
            focusView.requestFocus();
        } else {
            this.statusMessage.setText(R.string.login_progress_signing_in);
            showProgress(true);
            this.loginTask = new SignInTask();
            this.loginTask.execute(new Void[]{null});
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_account_master_cred);
        this.usernameInput = (EditText) findViewById(R.id.username);
        this.passwordInput = (EditText) findViewById(R.id.password);
        this.nameInput = (EditText) findViewById(R.id.name);
        this.extras = getIntent().getExtras();
        // The intent must carry extras; with none, getExtras returns null and this line throws.
        this.usernameInput.setHint(this.extras.getString("username_hint"));
        this.passwordInput.setHint(this.extras.getString("password_hint"));
        this.nameInput.setText(this.accountDefaults.getDisplayName());
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, this.extras.getInt("provider_logo"));
        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only an action id of R.id.login or IME_NULL, as sent for Enter on a hardware
                // keyboard, submits; other actions return false and get the default handling.
                if (id != R.id.login && id != EditorInfo.IME_NULL) {
                    return false;
                }
                AccountMasterCredActivity.this.attemptLogin();
                return true;
            }
        });
        this.loginForm = findViewById(R.id.login_form);
        this.loginStatus = findViewById(R.id.login_status);
        this.statusMessage = (TextView) findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                AccountMasterCredActivity.this.attemptLogin();
            }
        });
    }

    public final class SignInTask extends AsyncTask {
        /**
         * Returns TRUE after a 500 ms sleep and FALSE if interrupted; no credentials are checked
         * here.
         */
        private Boolean delay() {
            try {
                Thread.sleep(500);
                return Boolean.TRUE;
            } catch (InterruptedException e) {
                return Boolean.FALSE;
            }
        }

        protected final Object doInBackground(Object[] objArr) {
            return delay();
        }

        protected final void onCancelled() {
            AccountMasterCredActivity.this.loginTask = null;
            AccountMasterCredActivity.this.showProgress(false);
        }

        protected final void onPostExecute(Object aBoolean) {
            loginTask = null;
            showProgress(false);
            // Saved values are read from the input fields at this moment, not from the username
            // and password captured in attemptLogin.
            if (((Boolean) aBoolean)) {
                Preferences.PreferencesEditor edit = Preferences.getInstance().edit();
                edit.putString(R.string.account_auth_key, null);
                edit.putString(R.string.account_name_key, nameInput.getText().toString());
                edit.putString(R.string.account_password_key, passwordInput.getText().toString());
                // Server, proxy and STUN come from the provider extras; voicemail and auth id are
                // written as null.
                edit.putString(R.string.account_proxy_key, extras.getString("proxy"));
                edit.putString(R.string.account_server_key, extras.getString("domain"));
                edit.putString(R.string.account_user_key, usernameInput.getText().toString());
                edit.putString(R.string.account_voicemail_key, null);
                edit.putString(R.string.network_stun_server_key, extras.getString("stun"));
                edit.putTrue(R.string.auto_configured_key);
                edit.commit();
                AccountMasterCredActivity.this.startService(new Intent(SipService.ACTION_CHANGED, null, AccountMasterCredActivity.this.getBaseContext(), SipService.class));
                AccountMasterCredActivity.this.finish();
                return;
            }
            // Reached only when the task result is FALSE.
            AccountMasterCredActivity.this.passwordInput.setError(AccountMasterCredActivity.this.getString(R.string.error_field_incorrect));
            AccountMasterCredActivity.this.passwordInput.requestFocus();
        }
    }
}
