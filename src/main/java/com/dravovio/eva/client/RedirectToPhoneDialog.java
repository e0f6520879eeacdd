package com.dravovio.eva.client;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dravovio.eva.sipphone.R;

/**
 * Gets a target number for the call redirection.
 */
public class RedirectToPhoneDialog extends androidx.f.a.c_2 {

    private EditText targetEdit;
    public IntentFactory router;

    @Override
    public final void a(Context context) {
        a.a.a.a_2.a(this);
        super.a(context);
    }

    @Override
    public final Dialog c(Bundle savedInstanceState) {

        View view = LayoutInflater.from(k())
                .inflate(R.layout.redirect_to_phone_fragment, null);
        // The key "TARGET" is used both for saved state and for the broadcast extra.
        targetEdit = view.findViewById(R.id.target_edit);
        if (savedInstanceState != null) {
            targetEdit.setText(savedInstanceState.getString("TARGET"));
        }

        final Dialog dialog = new androidx.appcompat.app.b_2.a_2(k())
                .b(android.R.drawable.ic_menu_share)
                .a(R.string.enter_number_title)
                .a()
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so input made only of spaces counts as empty and nothing is
                        // sent.
                        String number = targetEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(number)) {
                            Context cxt = RedirectToPhoneDialog.this.k();
                            // router must be non-null by the time OK is pressed with a non-empty
                            // number.
                            Intent intent = router.createIntent()
                                    .putExtra("TARGET", number);
                            androidx.j.a.a_2.a(cxt).a(intent);
                        }
                        RedirectToPhoneDialog.this.a(false);
                    }
                })
                .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        RedirectToPhoneDialog.this.a(false);
                    }
                })
                .a(view)
                .b();

        // Keeps the keyboard up when the dialog opens, so a number can be typed straight away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );

        return dialog;
    }

    @Override
    public final void e(Bundle outState) {
        super.e(outState);
        // Saves raw untrimmed text, which c() puts back on recreation.
        outState.putString("TARGET", targetEdit.getText().toString());
    }
}
