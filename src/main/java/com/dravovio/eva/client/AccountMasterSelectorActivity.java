/*
 * Second step after the chooser for providers other than the first. Both buttons forward every
 * extra of this intent to the credentials screen and close this one; the no button also opens the
 * provider's url extra in a viewing app. Without a url, the no button is disabled.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.sipphone.R;

public class AccountMasterSelectorActivity extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_master_selector);
        final String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            findViewById(R.id.no_button).setEnabled(false);
        } else {
            findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Intent intent = new Intent(AccountMasterSelectorActivity.this, AccountMasterCredActivity.class);
                    intent.putExtras(AccountMasterSelectorActivity.this.getIntent());
                    AccountMasterSelectorActivity.this.startActivity(intent);
                    AccountMasterSelectorActivity.this.finish();
                    // Started last, so the url opens on top of the credentials screen, which stays
                    // behind it in the back stack.
                    AccountMasterSelectorActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
            });
        }
        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(AccountMasterSelectorActivity.this, AccountMasterCredActivity.class);
                intent.putExtras(AccountMasterSelectorActivity.this.getIntent());
                AccountMasterSelectorActivity.this.startActivity(intent);
                AccountMasterSelectorActivity.this.finish();
            }
        });
    }
}
