/*
 * Rate-the-app dialog built through the BaseDialogFragment builder. Its message thanks the user
 * when they have just upgraded. Both buttons can write the hasRatedApp flag to the "ovchip"
 * preferences: Yes always sets it and then opens the store page, while No sets it only when the
 * remind-me-later box is unchecked.
 */
package com.melvitra.ovchip.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvitra.ovchip.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class RateDialogFragment extends BaseDialogFragment {
    /**
     * The flag is stored in the arguments so it is still there when the fragment is recreated and
     * build runs again.
     */
    public static RateDialogFragment newInstance(boolean userJustUpgraded) {
        RateDialogFragment f = new RateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("userJustUpgraded", userJustUpgraded);
        f.setArguments(args);
        return f;
    }

    @Override
    protected Builder build(Builder builder) {
        final Resources r = getResources();
        // Defaults to false, which selects the default message, when the argument is absent.
        final boolean userJustUpgraded = getArguments().getBoolean("userJustUpgraded", false);
        final SharedPreferences settings = getActivity().getSharedPreferences("ovchip", Context.MODE_PRIVATE);

        int msg;
        if (userJustUpgraded) {
            msg = R.string.dialog_rate_message_thanksforplus;
        } else {
            msg = R.string.dialog_rate_message_default;
        }

        builder.setTitle(R.string.dialog_rate_title);

        final View view = View.inflate(getActivity(), R.layout.dialog_rate, null);
        final CheckBox remindLater = (CheckBox) view.findViewById(R.id.dialog_remindmelater);
        ((TextView) view.findViewById(R.id.dialog_ratemessage)).setText(msg);
        builder.setView(view);
        builder.setPositiveButton(r.getString(R.string.dialog_yes), new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // commit writes synchronously, so the flag is stored before the store app is
                // launched.
                settings.edit().putBoolean("hasRatedApp", true).commit();
                Intent i = new Intent(Intent.ACTION_VIEW);
                String uri = r.getString(R.string.url_market_ovchip);
                i.setData(Uri.parse(uri));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles market:// links, fall back to the web address
                    i.setData(Uri.parse(uri.replaceFirst("market://", getResources().getString(R.string.url_market_base))));
                    startActivity(i);
                }
            }
        });
        builder.setNegativeButton(r.getString(R.string.dialog_no), new View.OnClickListener() {
            public void onClick(View v) {
                // With remind-later checked, hasRatedApp stays unset, so this prompt can appear
                // again.
                if (!remindLater.isChecked()) {
                    settings.edit().putBoolean("hasRatedApp", true).commit();
                }
                dismiss();
            }
        });
        return builder;
    }
}
