/*
 * Offers the user an in-app purchase of video calls. onAttach injects dependencies and builds a
 * billing flow whose connection follows the fragment lifecycle. Yes starts the purchase of the
 * "video" item, and its subscription is kept in disposables and cleared on detach. No, the back
 * key and a failed purchase all send MainActivity a cancelled result with request code 102. The
 * Details button toggles the detail text, and its visibility is saved and restored across
 * recreation.
 */
package com.dravovio.eva.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gen.rxbilling.lifecycle.BillingConnectionManager;
import com.dravovio.eva.sipphone.R;

import dagger.android.support.AndroidSupportInjection;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Asks to purchase the video call.
 */
public class PurchaseVideoDialog extends DialogFragment {

    public VideoPurchaseGate callController;
    private com.gen.rxbilling.flow.RxBillingFlow billing;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View detailsText;

    /**
     * Handles the back key to return to the main activity.
     */
    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean intercept = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            intercept = false;
            returnToMain();
        }
        return intercept;
    }

    /**
     * Returns to main activity.
     */
    public final void returnToMain() {
        // Outside a MainActivity host this does nothing, so the dialog stays as it is.
        FragmentActivity evaActivity = getActivity();
        if (evaActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) evaActivity;
            mainActivity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public final void onAttach(Context context) {
        // Dagger's support injection is done before super.onAttach, as that library requires.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);

        // Initialize the Billing library
        Context cxt = context.getApplicationContext();
        // Billing is built on the application context so it does not hold on to the activity.
        com.gen.rxbilling.connection.BillingServiceFactory client = new com.gen.rxbilling.connection.BillingServiceFactory(cxt, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>());
        billing = new com.gen.rxbilling.flow.RxBillingFlow(cxt, client);

        // Apply the billing connection manager component
        getLifecycle().addObserver(new BillingConnectionManager(billing));
    }

    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.purchase_video_view, null);

        detailsText = view.findViewById(R.id.details_text);
        if (detailsText != null) {
            int visibility = View.GONE;
            if (savedInstanceState != null) {
                // Restores the state written by onSaveInstanceState(); with no saved state the details start hidden.
                visibility = savedInstanceState.getInt("DETAILS_VISIBILITY", View.GONE);
                // A stored value of -1 is treated the same as no saved state.
                if (visibility == -1) {
                    visibility = View.GONE;
                }
            }
            detailsText.setVisibility(visibility);
        }

        // The purchase request uses the same request code, 102, that returnToMain reports as
        // cancelled.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_video)
                .setNegativeButton(R.string.no,(DialogInterface dialog1, int which) -> returnToMain())
                .setNeutralButton(R.string.details, null)
                .setPositiveButton(R.string.yes, (DialogInterface dialog1, int which) -> disposables.add(billing.buyItem(
                            new com.gen.rxbilling.flow.BuyItemRequest("inapp", "video", 102),
                            new com.gen.rxbilling.flow.delegate.ActivityFlowDelegate(getActivity()))
                    .subscribe(PurchaseVideoDialog::onPurchaseDone, error -> { logPurchaseError(error); returnToMain(); }))
                )
                .setTitle(R.string.video_call)
                .setView(view)
                .create();

        dialog.setOnKeyListener((dlg, keyCode, event) -> onKey(dlg, keyCode, event));
        // Outside taps cannot close the dialog, so leaving it always goes through a path that
        // calls returnToMain.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialog1) {
                // Dialog buttons exist only once shown, and a View listener set on the button
                // toggles the details without dismissing the dialog.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {

                        if (detailsText != null) {
                            int v1 = View.VISIBLE;
                            if (detailsText.getVisibility() == View.VISIBLE) {
                                v1 = View.GONE;
                            }
                            detailsText.setVisibility(v1);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visibility that onCreateDialog() restores on recreation.
        outState.putInt("DETAILS_VISIBILITY", detailsText.getVisibility());
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing disposes any pending purchase subscription, so its callbacks cannot reach a
        // detached fragment.
        disposables.clear();
    }

    /**
     * Notifies about the purchase has been done.
     */
    private static void onPurchaseDone() {
        // done
    }

    /**
     * Logs the error occurred during purchase the video call.
     */
    private static void logPurchaseError(Throwable error) {
        Log.e("PurchaseVideoDialog", "Error starting purchase the video.", error);
    }
}
