package com.melvitra.ovchip.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.viewpagerindicator.TabPageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The main screen: one page of transactions per stored card, in weight order, or an empty state
 * when there are no cards.
 */
public class MainFragment extends SherlockFragment {

    private DatabaseHelper databaseHelper;
    private final ArrayList<Card> cards = new ArrayList<Card>();
    private CardPagerAdapter adapter;
    private ViewPager pager;
    private TabPageIndicator indicator;
    private View cardsView, noCardsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        cardsView = view.findViewById(R.id.main_cards);
        noCardsView = view.findViewById(R.id.main_nocards);
        pager = (ViewPager) view.findViewById(R.id.main_pager);
        indicator = (TabPageIndicator) view.findViewById(R.id.main_indicator);

        loadCards();
        adapter = new CardPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        showCardsOrEmptyState();

        return view;
    }

    /**
     * Reads the cards again and rebuilds every page, for instance after an import or after cards
     * were renamed, reordered or removed. A new adapter holds no saved page states, so each page
     * reads its own card and rows afresh; the card that was open stays open.
     */
    public void reloadCards() {
        String open = cards.isEmpty() ? null : cards.get(pager.getCurrentItem()).getCardnumber();
        loadCards();
        if (adapter != null) {
            adapter = new CardPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
            indicator.notifyDataSetChanged();
            showCard(open);
            showCardsOrEmptyState();
        }
    }

    /**
     * Shows the page of the card with this number, if it is stored.
     */
    public void showCard(String cardnumber) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getCardnumber().equals(cardnumber)) {
                showCard(i);
            }
        }
    }

    /**
     * Shows the page at this position in weight order.
     */
    public void showCard(int position) {
        if (pager != null && position >= 0 && position < cards.size()) {
            indicator.setCurrentItem(position);
        }
    }

    private void loadCards() {
        cards.clear();
        try {
            cards.addAll(getHelper().getCardDao().queryBuilder().orderBy(Card.WEIGHT, true).query());
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    private void showCardsOrEmptyState() {
        cardsView.setVisibility(cards.isEmpty() ? View.GONE : View.VISIBLE);
        noCardsView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    private class CardPagerAdapter extends FragmentStatePagerAdapter {

        public CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return MainListFragment.newInstance(cards.get(position));
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return cards.get(position).getName();
        }
    }
}
