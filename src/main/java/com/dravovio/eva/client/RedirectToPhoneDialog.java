/*
 * Asks for a phone number to redirect the call to. On OK it sends a local broadcast with the
 * router's redirect intent and the trimmed number in the "TARGET" extra. Blank input only
 * dismisses, and the typed text survives recreation.
 */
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
public class RedirectToPhoneDialog extends androidx.fragment.app.DialogFragment {

    private EditText targetEdit;
    public IntentFactory router;

    @Override
    public final void onAttach(Context context) {
        // Injection fills router before super.onAttach, as Dagger's support injection requires.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.redirect_to_phone_fragment, null);
        targetEdit = view.findViewById(R.id.target_edit);
        if (savedInstanceState != null) {
            targetEdit.setText(savedInstanceState.getString("TARGET"));
        }

        final Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle(R.string.enter_number_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Trimming means "  123 " sends "123", while input of only spaces is empty
                        // and sends no broadcast.
                        String number = targetEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(number)) {
                            Context cxt = RedirectToPhoneDialog.this.getActivity();
                            Intent intent = router.createRedirectIntent()
                                    .putExtra("TARGET", number);
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
                        }
                        RedirectToPhoneDialog.this.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        RedirectToPhoneDialog.this.dismiss();
                    }
                })
                .setView(view)
                .create();

        // The keyboard opens with the dialog so the number can be typed at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );

        return dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves raw untrimmed text, which onCreateDialog() puts back on recreation.
        outState.putString("TARGET", targetEdit.getText().toString());
    }
}
