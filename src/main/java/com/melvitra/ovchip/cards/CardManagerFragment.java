/*
 * Lists the stored Cards in a drag-sortable list, ordered by their weight column. onCreate loads
 * the cards and builds the adapter, and onCreateView attaches it. Tapping a row opens
 * CardEditFragment, whose result makes onActivityResult reload that row. Dragging calls the
 * adapter's drop, which renumbers and saves each card's weight. The remove menu item starts a
 * contextual action mode with multiple choice, whose delete action removes the checked cards and
 * their DbItem rows. mActionMode, the adapter and cardDao are shared across these paths, and
 * onDestroy releases the helper and broadcasts CARDS_CHANGED.
 */
package com.melvitra.ovchip.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CardManagerFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "AccountFragment";

    /**
     * Target request code given to the edit dialog; onActivityResult acts only on results carrying
     * this value.
     */
    private static final int REQUEST_CODE_CARD_EDIT = 195637;


    private DragSortListView listView;
    private CardListAdapter adapter;

    /**
     * Non-null while the contextual delete mode is active; onItemClick and onOptionsItemSelected
     * check it to block editing and a second mode.
     */
    private Object mActionMode;

    private DatabaseHelper databaseHelper;
    /**
     * Set in onCreate and then used by drop and onActivityResult, which rely on onCreate having
     * obtained it.
     */
    private Dao<Card, String> cardDao;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_cards_contextual, menu);

            // Multiple choice lets several rows be checked for deletion while the mode is shown.
            listView.setChoiceMode(DragSortListView.CHOICE_MODE_MULTIPLE);

            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.card_delete:
                    SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();

                    // Checked cards are collected first and deleted afterwards, because each
                    // removal shifts later adapter positions. For example, with rows 1 and 2
                    // checked, deleting row 1 inside the loop would move the old row 2 to position
                    // 1, and it would be skipped.
                    ArrayList<Card> removeCards = new ArrayList<Card>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (checkedPositions.get(i)) {
                            removeCards.add(adapter.getItem(i));
                        }
                    }

                    // Choices are cleared before the removals so the old checked positions don't
                    // stay on the rows that slide into them.
                    listView.clearChoices();

                    for (Card card : removeCards) {
                        removeCard(card);
                    }
                    removeCards.clear();

                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field re-enables tap-to-edit in onItemClick and lets the menu start a
            // new mode; requestLayout redraws the rows.
            mActionMode = null;
            listView.requestLayout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        getSherlockActivity().setTitle(R.string.cards_activity_title);
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<Card> cards = new ArrayList<Card>();

        try {
            cardDao = getHelper().getCardDao();
            // Ascending weight gives the order last saved by drop. On a database error the list
            // stays empty and the error is only logged.
            cards = cardDao.queryBuilder()
                    .orderBy("weight", true).query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        adapter = new CardListAdapter(getActivity(), cards);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.cards_fragment, null);

        Statics.showAd(this.getActivity(), layout);

        TextView emptyView = (TextView) layout.findViewById(android.R.id.empty);
        listView = (DragSortListView) layout.findViewById(android.R.id.list);

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(this);

        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mActionMode == null) {
            ((ListView) parent).setItemChecked(position, false);
            Card card = adapter.getItem(position);
            showEditCardDialog(card);
        }
    }

    private void showEditCardDialog(Card card) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        CardEditFragment f = CardEditFragment.newInstance(card);
        // The target fragment and request code route CardEditFragment's result back to
        // onActivityResult here.
        f.setTargetFragment(this, REQUEST_CODE_CARD_EDIT);
        f.show(fm, "card_dialog_edit");
    }

    @Override
    public void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edited card is matched by card number and refreshed in place. The dialog saved its
        // own copy, so this adapter's object still holds the old name until it is reloaded. The
        // search stops at the first match, and on a refresh error the list is left as it was.
        if( requestCode == REQUEST_CODE_CARD_EDIT && resultCode == CardEditFragment.RESULT_CARD_EDITED && data != null ){
            String cardNumber = data.getStringExtra(CardEditFragment.BUNDLE_CARD_NUMBER);
            for(int pos = 0; pos < adapter.getCount(); pos ++ ) {
                Card card = adapter.getItem(pos);
                if( card != null && card.getCardnumber().equals(cardNumber)){
                    try {
                        cardDao.refresh(card);
                        adapter.notifyDataSetChanged();
                        return;
                    } catch (SQLException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true on success and false if a database step throws; the adapter row is removed only
     * after both deletes have succeeded.
     */
    private boolean removeCard(final Card card) {
        boolean success = true;

        try {
            Dao<Card, String> cardDao = getHelper().getCardDao();

            Dao<DbItem, Integer> itemDao = getHelper().getItemDao();
            DeleteBuilder<DbItem, Integer> delItem = itemDao.deleteBuilder();
            // The card's item rows are deleted before the card itself, so none are left pointing
            // at a removed card.
            delItem.where().eq("card_id", card);
            itemDao.delete(delItem.prepare());

            cardDao.delete(card);
            // The list update is posted to the UI thread, where adapter changes and redraws
            // belong.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.remove(card);
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (SQLException e) {
            success = false;
        }
        return success;
    }

    /**
     * Holds a row's TextViews in the view's tag so recycled rows skip findViewById.
     */
    private static class CardViewHolder {
        public TextView cardname;
        public TextView cardnumber;
    }

    /**
     * Main Card list adapter - dragSortListView
     */
    private class CardListAdapter extends ArrayAdapter<Card> implements DragSortListView.DropListener {
        private Context context;
        private LayoutInflater inflater;

        public CardListAdapter( Context context,  List<Card> cards) {
            super(context, R.layout.card_listitem, cards);

            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView( int position,  View v,  ViewGroup parent) {
            CardViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the recycled row's
            // holder is reused.
            if ( v == null) {
                v = inflater.inflate(R.layout.card_listitem, null);
                holder = new CardViewHolder();
                holder.cardname = (TextView) v.findViewById(R.id.card_name);
                holder.cardnumber = (TextView) v.findViewById(R.id.card_number);
                v.setTag(holder);
            } else {
                holder = (CardViewHolder) v.getTag();
            }
            holder.cardname.setText(getItem(position).getName());
            holder.cardnumber.setText(getItem(position).getCardnumber());

            return v;
        }

        /**
         * Ids come from the database id in getItemId, so the list keeps row identity across drops
         * and deletions.
         */
        public boolean hasStableIds() {
            return true;
        }

        public long getItemId( int position) {
            return getItem(position).getId();
        }

        /**
         * Moves the card and rewrites the weight of every row so it equals its new index. For
         * example, a drop from 1 to 4 shifts cards 2–4 up to 1–3 and stores weights 0, 1, 2, …
         * for all rows, also those that came with an import's weight 50.
         */
        public void drop( int from, int to) {
            Card card = getItem(from);
            remove(card);
            insert(card, to);
            // Each row is saved, not only the moved one. Errors are logged per row and the loop
            // carries on, so a failure leaves only that card's stored weight behind.
            for( int i = 0; i < getCount(); i++ ){
                try {
                    card = getItem(i);
                    card.setWeight(i);
                    cardDao.update(card);
                } catch( SQLException e ){
                    Crashlytics.logException(e);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cards, menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task instead
                // of stacking a new one.
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.menu_card_remove:
                // A second tap while the mode is active is refused, so only one action mode runs.
                if (mActionMode != null) {
                    return false;
                } else {
                    mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Same lazy helper pattern as CardEditFragment, balanced by releaseHelper in onDestroy.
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
        // Sent when the screen is destroyed so receivers can reload cards after renames, reorders
        // or deletions.
        Intent i = new Intent("com.melvitra.ovchip.CARDS_CHANGED");
        getActivity().sendBroadcast(i);

        super.onDestroy();
    }
}
