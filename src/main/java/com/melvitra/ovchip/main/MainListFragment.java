/*
 * Shows one card's balance header and a sticky-header list of its stored items, newest first, read
 * from the ORMLite database in pages of 50 on an AsyncTask as the user scrolls near the end. The
 * fragment registers with MainActivity as an UpdateListener: the update-started and update-state
 * calls only change the empty view, while onUpdateCompleted refreshes the card, swaps in a fresh
 * adapter and reloads from offset zero. Loaded rows, the end-of-data flag and the scroll position
 * are saved in the instance Bundle, and the scroll position also survives view teardown. Tapping a
 * row opens its details in a side pane when one is visible, or in DetailActivity otherwise.
 */
package com.melvitra.ovchip.main;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.views.BlockButton;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, UpdateListener {
    public static final String TAG = "MainListFragment";

    private static final String BUNDLE_CARD = "bundle_card";
    private static final String BUNDLE_LIST_FIRST_ITEM = "bundle_list_item";
    private static final String BUNDLE_LIST_ITEM_OFFSET = "bundle_list_offset";
    private static final String BUNDLE_LIMIT_REACHED = "bundle_limit_reached";
    private static final String BUNDLE_DBITEMS = "bundle_dbitems";

    /**
     * Prefetch threshold: a new page is requested once the last visible row is within this many
     * rows of the end of the list.
     */
    private static final int ROW_RELOAD_LIMIT = 30;
    /**
     * Page size for each database query; each page is appended to the adapter.
     */
    private static final long LOAD_ROW_LIMIT = 50;

    /**
     * The card travels as a Parcelable argument; onCreate throws if neither the arguments nor the
     * saved state supply one.
     */
    public static MainListFragment newInstance(Card card) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_CARD, card);
        MainListFragment f = new MainListFragment();
        f.setArguments(args);
        return f;
    }

    private DatabaseHelper databaseHelper;

    private MainListAdapter adapter;

    private StickyListHeadersListView listView;
    private TextView balance;
    private TextView details;
    private TextView balanceTitle;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.ENGLISH);

    private View mEmptyView;
    private AsyncTask<Long, Void, ArrayList<DbItem>> mAsyncTask;
    private boolean mLoadingItems = false;
    private boolean limitReached = false;
    private boolean mSynchronizing = false;
    private Card card;

    /**
     * Scroll position captured in onDestroyView or restored from the Bundle, then applied by the
     * next onCreateView; the offset is the first child's top in pixels and may be negative when
     * that row is partly scrolled off.
     */
    private int restoreListItemPosition;
    private int restoreListItemOffset;

    /**
     * Keeps the position of the item shown in the details pane. This number is used to
     * decide the animation for replacing the details fragment.
     */
    private int fragmentPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The cast must succeed because update callbacks and the import screen both come from
        // MainActivity, so any other host fails here rather than later.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.registerUpdateListener(this);

            mSynchronizing = activity.isUpdateServiceRunning();
        } else {
            throw new RuntimeException("Activity no instance of MainActivity.");
        }

        adapter = new MainListAdapter(getActivity());

        // On recreation the rows already loaded are reused instead of queried again, and no load
        // starts here; further pages come only from scrolling or a completed update.
        if (savedInstanceState != null) {
            card = savedInstanceState.getParcelable(BUNDLE_CARD);

            ArrayList<DbItem> items = savedInstanceState.getParcelableArrayList(BUNDLE_DBITEMS);
            adapter.addAll(items);

            restoreListItemPosition = savedInstanceState.getInt(BUNDLE_LIST_FIRST_ITEM);
            restoreListItemOffset = savedInstanceState.getInt(BUNDLE_LIST_ITEM_OFFSET);

            limitReached = savedInstanceState.getBoolean(BUNDLE_LIMIT_REACHED);

        } else if (getArguments() != null) {
            card = getArguments().getParcelable(BUNDLE_CARD);
            loadItems(0, LOAD_ROW_LIMIT);
        }

        if (card == null) {
            throw new RuntimeException("Fragment is created without a Card.");
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes any load that finishes after this point skip its
        // onPostExecute work.
        adapter = null;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).unregisterUpdateListener(this);
        }
        // The helper is only released if getHelper acquired it, keeping ORMLite's per-acquisition
        // release balanced.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_CARD, card);

        outState.putParcelableArrayList(BUNDLE_DBITEMS, adapter.getItems());
        outState.putBoolean(BUNDLE_LIMIT_REACHED, limitReached);

        // getChildAt(0) is null when the list has no rows laid out, so scroll state is saved only
        // when a row is on screen.
        if (listView != null && listView.getChildAt(0) != null) {
            outState.putInt(BUNDLE_LIST_FIRST_ITEM, listView.getFirstVisiblePosition());
            outState.putInt(BUNDLE_LIST_ITEM_OFFSET, listView.getChildAt(0).getTop());

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container != null) {
            // When there is no container nothing is inflated and null is returned, leaving every
            // view field null; the methods that touch views check for this.
            view = inflater.inflate(R.layout.fragment_main_page, null);

            mEmptyView = view.findViewById(R.id.empty);
            initEmptyView();

            View header = view.findViewById(R.id.main_card_header);
            if (header != null) {
                header.setOnClickListener(importDataClickListener);
            }

            balanceTitle = (TextView) view.findViewById(R.id.card_balance_title);
            balance = (TextView) view.findViewById(R.id.card_balance_amount);
            details = (TextView) view.findViewById(R.id.card_details);
            updateHeader();

            listView = (StickyListHeadersListView) view.findViewById(R.id.list);
            listView.setEmptyView(mEmptyView);

            listView.setOnCreateContextMenuListener(this);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(this);

            listView.setAdapter(adapter);

            // Before Jelly Bean the Roboto Light font is loaded from assets for the two balance
            // labels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
                balanceTitle.setTypeface(robotoLight);
                balance.setTypeface(robotoLight);
            }

            // Position 0 is skipped because a fresh list already starts at the top, so the stored
            // offset is ignored there.
            if (restoreListItemPosition > 0) {
                listView.setSelectionFromTop(restoreListItemPosition, restoreListItemOffset);
            }
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        // The position is stored in fields because a fragment kept on the back stack gets a new
        // view from onCreateView without a saved Bundle.
        if (listView != null && listView.getChildAt(0) != null) {
            restoreListItemPosition = listView.getFirstVisiblePosition();
            restoreListItemOffset = listView.getChildAt(0).getTop();
        }

        listView = null;
        balance = null;
        details = null;
        balanceTitle = null;
        mEmptyView = null;

        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
            // A cancelled task never reaches onPostExecute, which would clear the flag.
            mLoadingItems = false;
        }

        super.onDestroyView();
    }

    private void initEmptyView() {
        if (mEmptyView != null) {
            // Equivalent to !limitReached || mSynchronizing: the spinner shows until a page has
            // come back empty and no update is running; otherwise the "no items" message shows.
            boolean loading = !(limitReached && !mSynchronizing);

            // The loading and empty states are switched only while the adapter holds no rows; once
            // rows exist the list itself hides the empty view.
            if (adapter != null && adapter.getCount() == 0) {
                mEmptyView.findViewById(R.id.main_empty_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
                mEmptyView.findViewById(R.id.main_empty_empty).setVisibility(!loading ? View.VISIBLE : View.GONE);
            }

            BlockButton syncButton = (BlockButton) mEmptyView.findViewById(R.id.main_empty_sync_old_btn);
            syncButton.setOnClickListener(importDataClickListener);
        }
    }

    public void setIsUpdating(boolean isUpdating) {
        mSynchronizing = isUpdating;
        initEmptyView();
    }

    public void onUpdateStarted() {
        mSynchronizing = true;
        initEmptyView();
    }

    public void onUpdateCompleted() {
        mSynchronizing = false;

        // A failed refresh is ignored, so the header then shows the card values already in memory.
        if (card != null) {
            try {
                getHelper().getCardDao().refresh(card);
            } catch (SQLException ignored) {
            }

            // A new adapter rather than clearing the old one, so rows from before the update are
            // dropped and the first page is fetched again from offset 0.
            adapter = new MainListAdapter(getActivity());
            limitReached = false;
            // A page load still running belongs to the old rows: it is dropped, not added here.
            if (mAsyncTask != null) {
                mAsyncTask.cancel(true);
            }
            // The cancelled task will not reach onPostExecute, so the flag is cleared here or
            // loadItems(0) would be skipped.
            mLoadingItems = false;
            loadItems(0);

            if (listView != null) {
                listView.setAdapter(adapter);
            }

            updateHeader();
            initEmptyView();
        }
    }

    private void updateHeader() {
        if (balance != null && details != null) {
            // With a hidden balance the amount label is hidden and the details line shows an
            // explanation instead of the last update time.
            if (card.isBalanceHidden()) {
                balanceTitle.setText(R.string.card_balance_hidden);
                balance.setVisibility(View.GONE);
                details.setText(R.string.card_balance_hidden_explanation);
            } else {
                balanceTitle.setText(R.string.card_balance_title);
                balance.setVisibility(View.VISIBLE);
                // The balance's decimal point is replaced with a comma, so "12.50" is shown as
                // "12,50" inside the card_balance format string.
                String amount = String.format(getResources().getString(R.string.card_balance),
                        card.getBalance().toString().replace(".", ","));
                balance.setText(amount);

                details.setText(String.format(getResources().getString(R.string.card_details), sdf.format(card.getLastUpdate())));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 50 rows, first visible 15, 8 visible gives 23 >= 50 - 30 = 20, so loadItems(50)
        // asks for rows 50 to 99. Repeated scroll events while a load runs are dropped by
        // mLoadingItems, and an empty page sets limitReached to stop further requests.
        if (!limitReached && view.getAdapter() != null && view.getAdapter().getCount() > 0 &&
                firstVisibleItem + visibleItemCount >= totalItemCount - ROW_RELOAD_LIMIT) {
            loadItems(totalItemCount);
        }
    }

    private void loadItems(long offset) {
        loadItems(offset, LOAD_ROW_LIMIT);
    }

    private void loadItems(long offset, long limit) {
        // Only one load runs at a time; a request made while one is running is dropped, not
        // queued.
        if (!mLoadingItems) {

            mAsyncTask = new AsyncTask<Long, Void, ArrayList<DbItem>>() {
                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the main thread inside execute(), so the flag is
                    // already set before loadItems returns.
                    mLoadingItems = true;
                }

                @Override
                protected ArrayList<DbItem> doInBackground(Long... params) {
                    // Arguments are read in the order passed to execute(limit, offset), limit
                    // first.
                    long limit = params[0], offset = params[1];
                    final ArrayList<DbItem> arrayList;

                    try {
                        Dao<DbItem, Integer> itemDao = getHelper().getItemDao();
                        QueryBuilder<DbItem, Integer> qb = itemDao.queryBuilder();

                        // Rows belonging to this card, newest datetime first, so each offset
                        // continues the list below the rows already shown.
                        qb.limit(limit).offset(offset).orderBy("datetime", false).where().eq("card_id", card);

                        arrayList = (ArrayList<DbItem>) itemDao.query(qb.prepare());
                    } catch (SQLException e) {
                        Crashlytics.logException(e);
                        // A null result tells onPostExecute to show the load-error toast instead
                        // of treating the page as empty.
                        return null;
                    }

                    return arrayList;
                }

                @Override
                protected void onPostExecute(ArrayList<DbItem> dbItems) {
                    if (!isCancelled() && adapter != null) {
                        if (dbItems == null) {
                            Toast.makeText(getActivity(), R.string.error_db_couldnotloaddata, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only an empty page marks the end; a short but non-empty page is
                            // appended and the next scroll still queries once more.
                            limitReached = dbItems.size() == 0;

                            if (!limitReached) {
                                adapter.addAll(dbItems);
                            }
                        }

                        initEmptyView();
                    }

                    mLoadingItems = false;
                }

            }.execute(limit, offset);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DbItem item = (DbItem) adapter.getItem(position);
        int newEntryId = item.getId();

        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        boolean dualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (dualPane) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DetailsFragment details = (DetailsFragment) fm.findFragmentById(R.id.details_fragment);
            // Tapping the entry already shown in the pane does nothing, so no duplicate back-stack
            // entry is added.
            if (details == null || details.getEntryId() != newEntryId) {

                int animation_in, animation_out, animation_reverse_in, animation_reverse_out;
                // Animation direction follows list order: a row further down (or the first
                // selection, when fragmentPosition is still 0) slides the new details in upward, a
                // row higher up slides it downward, and back navigation plays the opposite pair.
                if (fragmentPosition == 0 || position > fragmentPosition) {
                    animation_in = R.anim.slide_in_up;
                    animation_out = R.anim.slide_out_up;
                    animation_reverse_in = R.anim.slide_in_down;
                    animation_reverse_out = R.anim.slide_out_down;
                } else {
                    animation_in = R.anim.slide_in_down;
                    animation_out = R.anim.slide_out_down;
                    animation_reverse_in = R.anim.slide_in_up;
                    animation_reverse_out = R.anim.slide_out_up;
                }

                fragmentPosition = position;
                details = DetailsFragment.newInstance(newEntryId);
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(animation_in, animation_out, animation_reverse_in, animation_reverse_out)
                        .replace(R.id.details_fragment, details)
                        .addToBackStack(null).commit();

            }
        } else {
            // Without a visible details pane the entry opens in its own activity.
            DetailActivity.callMe(getActivity(), newEntryId);
        }
    }

    /**
     * Navigates user to the screen where they can import data.
     */
    private View.OnClickListener importDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).showImportDataFragment();
        }
    };

    /**
     * Created lazily on first use and cached for the fragment's lifetime; onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }

        return databaseHelper;
    }
}
