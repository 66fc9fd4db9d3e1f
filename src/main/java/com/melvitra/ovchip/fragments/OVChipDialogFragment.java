/*
 * Base dialog fragment that, from Honeycomb on, gives the positive, negative and neutral buttons
 * of its AlertDialog the holo light item background when the fragment starts.
 */
package com.melvitra.ovchip.fragments;

import android.app.AlertDialog;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.melvitra.ovchip.R;

public class OVChipDialogFragment extends DialogFragment {
    public static final String TAG = "OVChipDialogFragment";

    protected void changeButtonDrawables() {
        // Subclasses must build an AlertDialog in onCreateDialog, or this cast throws.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.item_background_holo_light);
        }
        btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.item_background_holo_light);
        }
        btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.item_background_holo_light);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart, when the dialog has been shown and its buttons exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getDialog() != null) {
                changeButtonDrawables();
            }
        }
    }
}
