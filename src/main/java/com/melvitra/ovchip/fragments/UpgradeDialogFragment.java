package com.melvitra.ovchip.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvitra.ovchip.R;

/**
 * Tells what Plus adds and opens the Plus app's market page.
 */
public class UpgradeDialogFragment extends OVChipDialogFragment {

    public static UpgradeDialogFragment newInstance() {
        return new UpgradeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_message)
                .setPositiveButton(R.string.upgrade_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = getString(R.string.url_market_ovplus);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No app handles market:// links, fall back to the web address
                            i.setData(Uri.parse(uri.replaceFirst("market://", getString(R.string.url_market_base))));
                            startActivity(i);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create();
    }
}
