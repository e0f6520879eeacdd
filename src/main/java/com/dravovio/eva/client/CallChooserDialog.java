package com.dravovio.eva.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose a call to merge with the current one.
 */
public final class CallChooserDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Creates the dialog.
     *
     * @param savedInstanceState The last saved instance state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     * @return An instance of {@link android.app.Dialog}.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException unless the host is a CallActivity.
        CallActivity activity = (CallActivity) getActivity();
        SipCall call = activity.call;
        SipService service = activity.service;

        final List<SipCall> callList;
        if (service != null) {
            callList = service.userAgent.getCallSessions();
            // Removes the current call so it is never offered as a merge partner with itself.
            callList.remove(call);
        } else {
            // With no service, the list is empty and no calls are offered.
            callList = new ArrayList<>();
        }

        String[] items = new String[callList.size()];
        for (int i = 0; i < callList.size(); i++) {
            ContactLookup desc = callList.get(i).contact;
            // Each entry is two lines, display name then URI. Entry i matches callList index i,
            // which onClick depends on.
            items[i] = String.format("%s\n%s", desc.displayName, desc.uri);
        }

        return new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle(R.string.choose_call_title)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    /**
                     * Selects call.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SipCall selectedCall = callList.get(which);
                        // With no current call, a choice only dismisses the dialog.
                        if (call != null) {
                            // hold(false) on the current call runs before the selected call is
                            // merged into it.
                            call.hold(false);
                            call.mergeFrom(selectedCall);
                        }
                        dismiss();
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    /**
                     * Cancels selection.
                     */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
