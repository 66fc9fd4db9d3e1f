/*
 * Shows a swipeable introduction of six fixed layouts with tab titles, built from a ViewPager, a
 * TabPageIndicator and an inner PagerAdapter that inflates each page on demand. Pages that contain
 * certain buttons get click handlers: one opens a registration URL in a browser, one opens an
 * account credentials dialog whose callbacks come back to this fragment, and one opens an upgrade
 * dialog unless premium is already held. The fragment acts as the account listener itself and only
 * confirms an added account with a toast.
 */
package com.melvitra.ovchip.introduction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TabPageIndicator;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.accounts.AccountCredentialsFragment;
import com.melvitra.ovchip.accounts.OnAccountListener;
import com.melvitra.ovchip.database.User;
import com.melvitra.ovchip.fragments.UpgradeDialogFragment;

import java.util.ArrayList;

/**
 * Fragment that introduces the user to the app
 */
public class IntroductionFragment extends SherlockFragment implements OnAccountListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        View wrapper = inflater.inflate(R.layout.fragment_introduction, null);

        // The order of additions is the display order, and titles are matched to pages by the same
        // index.
        ArrayList<Integer> pages = new ArrayList<Integer>();
        pages.add(R.layout.introduction_start);
        pages.add(R.layout.introduction_accounts);
        pages.add(R.layout.introduction_cards);
        pages.add(R.layout.introduction_update);
        pages.add(R.layout.introduction_premium);
        pages.add(R.layout.introduction_credits);

        // If this array is shorter than the page list, the extra pages get a null title (see
        // getPageTitle).
        String[] titles = getResources().getStringArray(R.array.help_titles);

        ViewPager vp = (ViewPager) wrapper.findViewById(R.id.introductionViewPager);
        IntroductionPagerAdapter pagerAdapter = new IntroductionPagerAdapter(getActivity(), pages, titles);
        vp.setAdapter(pagerAdapter);

        TabPageIndicator pages_indicator = (TabPageIndicator) wrapper.findViewById(R.id.introductionPagerIndicator);
        // The indicator builds its tabs from the adapter set above, so the adapter has to be
        // attached first.
        pages_indicator.setViewPager(vp);

        return wrapper;
    }

    @Override
    public void onAccountAdded(User user) {
        // Only additions give feedback; edits and removals do nothing during the introduction.
        Toast.makeText(getActivity(), R.string.settings_account_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAccountEdited(User user) {

    }

    @Override
    public void onAccountRemoved(User user) {

    }

    /**
     * Viewpager adapter to handle all shown pages in the introduction
     */
    private class IntroductionPagerAdapter extends PagerAdapter {

        /**
         * Must be a FragmentActivity because the dialogs are shown through its support fragment
         * manager.
         */
        private FragmentActivity context;
        private LayoutInflater inflater;
        private ArrayList<Integer> pages;
        private String[] titles;

        public IntroductionPagerAdapter(FragmentActivity context, ArrayList<Integer> pages, String[] titles) {
            super();
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.pages = pages;
            this.titles = titles;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it is removed from the pager
            // directly.
            container.removeView((View) object);
        }

        /**
         * Populates a viewpage with all views
         */
        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            // Each page is inflated fresh on every call, and pages.get(position) is a layout
            // resource id.
            final View view = inflater.inflate(pages.get(position), null);

            final View create_account = view.findViewById(R.id.btn_createaccount);
            // Every button is looked up on every page, so a handler is attached only where that
            // page's layout contains the button.
            if (create_account != null){
                create_account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(context.getResources().getString(R.string.url_ovchipkaart_register)));
                        context.startActivity(i);
                    }
                });
            }

            final View add_account = view.findViewById(R.id.btn_addccount);
            if (add_account != null){
                add_account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountCredentialsFragment newFragment = AccountCredentialsFragment.newInstance();
                        // The dialog's results reach this fragment's onAccountAdded,
                        // onAccountEdited and onAccountRemoved.
                        newFragment.setOnAccountListener(IntroductionFragment.this);
                        newFragment.show(context.getSupportFragmentManager(), "account_dialog_add");
                    }
                });
            }

            final View premium = view.findViewById(R.id.btn_premium);
            if(premium != null){
                // Premium holders never see the button; for everyone else it opens the upgrade
                // dialog.
                if (Statics.hasPremium(context)){
                    premium.setVisibility(View.GONE);
                } else {
                    premium.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment newFragment = UpgradeDialogFragment.newInstance();
                            newFragment.show(context.getSupportFragmentManager(), "dialog");
                        }
                    });
                }
            }

            // The pager must own the view before it is returned, because isViewFromObject matches
            // pages by identity.
            pager.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Guards against having fewer titles than pages: with five titles, position 5 returns
            // null.
            return position < titles.length ? titles[position] : null;
        }
    }

}
