/*
 * Dialog that lets the user rename one stored Card. newInstance puts only the card number into the
 * arguments. onCreate reloads the Card from the database by that key, onCreateView fills the name
 * field, and onClick writes the new name back. After a successful update it broadcasts
 * DATA_UPDATED, reports the card number to its target fragment through onActivityResult, and
 * closes. After a failed update it stays open and shows a toast. The DatabaseHelper is fetched
 * lazily and released in onDestroy.
 */
package com.melvitra.ovchip.cards;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;

import java.sql.SQLException;

public class CardEditFragment extends SherlockDialogFragment implements
        View.OnClickListener {

    public static final String TAG = "CardEditFragment";
    /**
     * Argument key for the card number; onClick reuses it as the extra key in the result Intent
     * sent to the target fragment.
     */
    public static final String BUNDLE_CARD_NUMBER = "bundle_card_id";
    /**
     * Result code handed to the target fragment's onActivityResult after a rename is saved; the
     * receiver compares against this exact value.
     */
    public static final int RESULT_CARD_EDITED = 1359728;

    private Card card;
    private DatabaseHelper databaseHelper;

    /**
     * Only the card number goes into the arguments, so the dialog can be rebuilt after recreation
     * and edits a copy read from the database, not the caller's object.
     */
    public static CardEditFragment newInstance(Card card) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_CARD_NUMBER, card.getCardnumber());
        CardEditFragment f = new CardEditFragment();
        f.setArguments(bundle);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ovchip_dialog);
        String cardId = getArguments().getString(BUNDLE_CARD_NUMBER);
        try {
            Dao<Card, String> cardDao = getHelper().getCardDao();
            // If no row has this id, card stays null and onCreateView skips filling the name
            // field.
            card = cardDao.queryForId(cardId);

        } catch (SQLException e) {
            Toast.makeText(getActivity(), R.string.cards_error_edit, Toast.LENGTH_SHORT).show();
            // The dialog does not exist yet in onCreate; the fragment is removed instead.
            dismiss();
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cards_edit_fragment, null);

        EditText et;

        // Card Name
        et = (EditText) view.findViewById(R.id.cards_edit_cardname);
        // The field stays empty when the stored name equals the public card number, so the hint
        // shows that number instead. For example, a card still named by its public number opens
        // with a blank field and that number as hint.
        if( et != null && card != null ){
            String userCardname = card.getName();
            String publicCardnumber = card.getPublicCardNumber();
            if(!userCardname.equals(publicCardnumber)){
                et.setText(card.getName());
                // Puts the cursor after the existing name so typing continues it.
                et.setSelection(et.getText().length());
            }
            et.setHint(publicCardnumber);
        }
        view.findViewById(R.id.cards_edit_submit).setOnClickListener(this);
        return view;
    }


    public void onClick(View v) {
        // Clicks that arrive after the view is gone are ignored, since the name is read through
        // getView.
        if( getView() == null ){
            return;
        }
        if (v.getId() == R.id.cards_edit_submit) {
            EditText et;

            String name = null;

            // Card Name
            et = (EditText) getView().findViewById(R.id.cards_edit_cardname);
            // An empty field leaves name null, and that null is what gets stored, so clearing the
            // field drops the custom name.
            if( et.getText() != null && et.getText().length() > 0 ){
                name = et.getText().toString();
            }

            boolean success = false;
            try {
                Dao<Card, String> dao = getHelper().getCardDao();
                card.setName(name);
                dao.update(card);
                success = true;
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
            if( success ){
                // Broadcast that the stored data changed.
                Intent broadcastIntent = new Intent("com.melvitra.ovchip.DATA_UPDATED");
                getActivity().sendBroadcast(broadcastIntent);

                // Tell the target fragment which card was edited.
                Intent result = new Intent();
                result.putExtra(BUNDLE_CARD_NUMBER, card.getCardnumber());
                // Calls the target fragment directly, so the caller must have set one, as
                // CardManagerFragment.showEditCardDialog does.
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_CARD_EDITED, result);

                // Dismissed only on success, so after the failure toast the user can try again.
                this.dismiss();
            }
            else {
                Toast.makeText(getActivity(), R.string.cards_edit_cardname_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lazily fetches the ORMLite helper from OpenHelperManager; each fetch is balanced by the
     * releaseHelper call in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }
}
