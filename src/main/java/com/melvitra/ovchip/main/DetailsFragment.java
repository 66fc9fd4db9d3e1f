/*
 * Loads one DbItem by id from the ORMLite database and renders its icon, header, date, amount and
 * descriptive text according to its type: mutation, product loaded or trip. Trips without a
 * checkout get a button that opens a claim web page. When the check-in is recent, a
 * SimpleDialogFragment asks for confirmation first, and the answer arrives through
 * ISimpleDialogListener. When the host is DetailActivity, a menu offers deletion of the entry. The
 * item is read in onCreate before onCreateView uses it, and the database helper is obtained lazily
 * and released in onDestroy.
 */
package com.melvitra.ovchip.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment that shows the details of a specific database item
 */
public class DetailsFragment extends SherlockFragment implements ISimpleDialogListener {

    /**
     * Matches the confirmation dialog's answer in onPositiveButtonClicked.
     */
    private static final int REQUEST_CONFIRM_MISSINGCHECKOUT = 93573;

    private int entryId; // The original entry id.

    /**
     * Stays null when the query fails or no row has the id, and onCreateView then leaves the
     * layout unfilled.
     */
    private DbItem item = null;
    /**
     * sdf_main formats the day, month, year and time of the check-in; sdf_sub formats only the
     * checkout time. Both use the English locale.
     */
    private SimpleDateFormat sdf_main;
    private SimpleDateFormat sdf_sub;

    private DatabaseHelper databaseHelper;

    private View.OnClickListener missingCheckoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the check-in is less than two days old, show a dialog asking the user to confirm.
            // Otherwise, just open the missing checkout claimform screen
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Zeroing hour, minute and millisecond and stepping back two days puts the cutoff near
            // the start of the day two days ago. On a Wednesday, a Monday morning check-in falls
            // after the cutoff and triggers the dialog.
            cal.add(Calendar.DAY_OF_MONTH, -2);
            Date twoDaysAgo = cal.getTime();

            // A null item skips the dialog and opens the form directly.
            if (item != null && item.getDateTime().after(twoDaysAgo)){
                SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                        .setTitle(R.string.details_claim_title)
                        .setMessage(R.string.details_claim_message)
                        .setPositiveButtonText(R.string.details_claim_confirm)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setRequestCode(REQUEST_CONFIRM_MISSINGCHECKOUT)
                        .show();
            } else {
                openClaimForm();
            }
        }
    };

    /**
     * The id is stored in the arguments Bundle so it survives fragment recreation.
     */
    public static DetailsFragment newInstance(int entry_id){
        DetailsFragment f = new DetailsFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", entry_id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);

        sdf_main = new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.ENGLISH);
        sdf_sub = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

        // Without arguments, the entry id is read from the hosting activity's intent.
        if(getArguments()==null){
            entryId = getActivity().getIntent().getIntExtra("entry_id", 0);
        } else {
            entryId = getArguments().getInt("entry_id", 0);
        }

        try {
            Dao<DbItem, Integer> dao = getHelper().getItemDao();
            // ORMLite's queryForId returns null rather than throwing when no row matches, which
            // leaves item null.
            item = dao.queryForId(entryId);

        } catch (SQLException e) {
            Toast.makeText(getActivity(), R.string.error_db_entryNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    public int getEntryId() {
        return entryId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The remove menu is offered only inside the standalone DetailActivity, not when the
        // fragment is embedded in another host.
        if (getActivity() instanceof DetailActivity){
            inflater.inflate(R.menu.menu_card_item, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_dbitem_remove){
            // On success the host activity is finished, since the entry it shows no longer exists.
            if(removeDbItem()){
                Toast.makeText(getActivity(), R.string.details_transaction_removed, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.details_transaction_removefailed, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the loaded item from its table and reports whether exactly one row went away. Any
     * SQLException yields false.
     */
    private boolean removeDbItem(){
        boolean success;
        try {
            Dao<DbItem, Integer> idao = getHelper().getItemDao();
            // Only a removed row counts; a missing entry deletes none.
            success = idao.delete(this.item) == 1;
        } catch (SQLException e) {
            success= false;
        }
        return success;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScrollView wrapper = (ScrollView) inflater.inflate(R.layout.details_fragment, container, false);

        if (item != null){
            Activity context = getActivity();
            FragmentManager fm = getFragmentManager();
            // A main fragment in the same manager means a two-pane layout, and there the left
            // padding is set to 3 dp.
            MainFragment main = (MainFragment) fm.findFragmentById(R.id.main_fragment);
            if(main != null){
                wrapper.setPadding(Statics.convertDpToPx(context, 3), wrapper.getPaddingTop(), wrapper.getPaddingRight(), wrapper.getPaddingBottom());
            }
            Resources r = context.getResources();

            int iconResource;
            int headerStringResource;

            ImageView icon = (ImageView) wrapper.findViewById(R.id.det_top_icon);
            // Any type that is neither mutation nor product loaded is drawn as a trip, with its
            // icon chosen by checkout state.
            switch(item.getType()){
                case DbItem.TYPE_MUTATION:
                    iconResource = R.drawable.icon_plus;
                    headerStringResource = R.string.details_header_mutation;
                    break;
                case DbItem.TYPE_PRODUCTLOADED:
                    iconResource = R.drawable.icon_plus;
                    headerStringResource = R.string.details_header_productloaded;
                    break;
                default:
                    if (item.isCheckedOut()){
                        iconResource = R.drawable.icon_checkin_out;
                    } else {
                        iconResource = R.drawable.icon_nocheckout;
                    }
                    headerStringResource = R.string.details_header_trip;
                    break;
            }
            icon.setImageResource(iconResource);

            TextView textView = (TextView) wrapper.findViewById(R.id.det_top_header);
            textView.setText(headerStringResource);

            TextView topDetails = (TextView) wrapper.findViewById(R.id.det_top_details);
            StringBuilder sb = new StringBuilder();
            sb.append(sdf_main.format(item.getDateTime()));
            // A checked-out trip shows a range, such as the sdf_main start followed by a dash and
            // the sdf_sub checkout time. A trip that is not checked out instead gets the
            // missed-checkout button.
            if (item.getType() == DbItem.TYPE_TRIP && item.isCheckedOut()){
                sb.append("-").append(sdf_sub.format(item.getCheckoutDateTime()));
            } else if (item.getType() == DbItem.TYPE_TRIP){
                ViewStub stub = (ViewStub) wrapper.findViewById(R.id.stub_btn_missedcheckout);
                // ViewStub.inflate may run only once per stub, which holds because each
                // onCreateView call inflates a fresh layout.
                View btnMissedCheckout = stub.inflate();
                btnMissedCheckout.setOnClickListener(missingCheckoutClickListener);
            }
            topDetails.setText(sb.toString());

            textView = (TextView) wrapper.findViewById(R.id.det_amount);
            // Product loads hide the amount, while mutations and trips format it with different
            // templates.
            if(item.getType() == DbItem.TYPE_PRODUCTLOADED){
                textView.setVisibility(View.GONE);
            } else if(item.getType() == DbItem.TYPE_MUTATION){
                // The decimal point in the amount's text is swapped for a comma, so a string 2.50
                // becomes 2,50.
                textView.setText(String.format(r.getString(R.string.details_mutation_amount), item.getAmount().toString().replace(".", ",")));
            } else {
                textView.setText(String.format(r.getString(R.string.details_trip_cost), item.getAmount().toString().replace(".",",")));
            }

            textView = (TextView) wrapper.findViewById(R.id.det_bottom);
            StringBuilder bottomText = new StringBuilder();
            // The bottom text follows the same type switch, and types not listed leave it empty.
            switch(item.getType()){
                case DbItem.TYPE_MUTATION:
                    if(item.getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE){
                        bottomText.append(r.getString(R.string.details_charge_autocharge));
                    } else {
                        bottomText.append(String.format(r.getString(R.string.details_charge_company), item.getCompany()));
                    }
                    textView.setText(bottomText.toString());
                    break;
                case DbItem.TYPE_TRIP:

                    CharSequence charSequence;
                    // A trip whose check-in location contains this marker shows an HTML
                    // hidden-details message instead of its stations.
                    boolean detailsArePrivate = item.getCheckinLocation().contains("afgeschermd");

                    if (detailsArePrivate){
                        if (item.isCheckedOut()){
                            charSequence = Html.fromHtml(r.getString(R.string.details_trip_hidden));
                        } else {
                            charSequence = Html.fromHtml(r.getString(R.string.details_trip_hidden_nocheckout));
                        }
                        textView.setText(charSequence);

                    } else {
                        bottomText.append(String.format(r.getString(R.string.trip_from), item.getCheckinLocation().trim()));

                        // A missing checkout replaces the destination line with a notice and adds
                        // a second note at the end.
                        if (item.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT){
                            bottomText.append("\n");
                            bottomText.append(r.getString(R.string.details_trip_nocheckout));
                        } else if (!detailsArePrivate) {
                            bottomText.append("\n");
                            bottomText.append(String.format(r.getString(R.string.trip_to), item.getCheckoutLocation().trim()));
                        }

                        bottomText.append("\n\n").append(String.format(r.getString(R.string.details_trip_company), item.getCompany()));

                        // The product line appears only when details are present.
                        if (item.getDetails() != null){
                            bottomText.append("\n").append(String.format(r.getString(R.string.details_trip_product), item.getDetails()));
                        }
                        if (item.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT){
                            bottomText.append("\n\n");
                            bottomText.append(r.getString(R.string.details_trip_nocheckout_early));
                        }
                        textView.setText(bottomText.toString());
                    }
                    break;
                case DbItem.TYPE_PRODUCTLOADED:
                    // A product load shows only its details text.
                    bottomText.append(item.getDetails());
                    textView.setText(bottomText.toString());
                    break;
            }
        }
        return wrapper;
    }

    @Override
    public void onDestroy() {
        if (databaseHelper != null){
            // The helper is acquired at most once per fragment, so this one release balances it.
            // Clearing the field keeps a later call from releasing it again.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Gets the DatabaseHelper from the OpenHelperManager
     * @return DatabaseHelper instance
     */
    private DatabaseHelper getHelper(){
        if (databaseHelper == null) {
            // Cached so that the OpenHelperManager reference count is raised only once per
            // fragment instance.
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Opens an intent to browse to the missing checkout claim page.
     */
    private void openClaimForm(){
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the claim URL in whichever app handles ACTION_VIEW.
        i.setData(Uri.parse(getResources().getString(R.string.url_ovchipkaart_nocheckout)));
        startActivity(i);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Answers to other request codes are ignored.
        if (requestCode == REQUEST_CONFIRM_MISSINGCHECKOUT){
            openClaimForm();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    // Canceled
    }
}
