/*
 * Walks the introduction screens, opened from the main screen's help menu. showPage builds the
 * main and introduction activities once per test, keeps the ViewPager, and moves it to a page
 * while letting the main looper run. The first test checks the six page titles and what the
 * register, add-account and premium buttons open. The second installs premium first and checks
 * that the premium button is hidden.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvitra.ovchip.accounts.AccountCredentialsFragment;
import com.melvitra.ovchip.fragments.UpgradeDialogFragment;
import com.melvitra.ovchip.introduction.IntroductionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {
    /**
     * Null until the first showPage call in a test; JUnit makes a new instance for each test, so
     * nothing carries over between tests.
     */
    private IntroductionActivity intro;
    private ViewPager pager;

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    private void showPage(int page) {
        // The activities are built on the first call only; later calls just move the pager.
        if (intro == null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The introduction is started with the intent that the help menu item produced, as a
            // user tap would start it.
            intro = Robolectric.buildActivity(IntroductionActivity.class, TestSupport.clickMenu(main, R.id.menu_main_help)).setup().get();
            pager = (ViewPager) intro.findViewById(R.id.introductionViewPager);
        }
        pager.setCurrentItem(page);
        // Runs pending layout and fragment work so the chosen page's views exist before lookups.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sixPagesLeadToRegisteringAddingAnAccountAndPremium() {
        // Page 1 holds the register and add-account buttons.
        showPage(1);
        String titles = "";
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles += pager.getAdapter().getPageTitle(i) + " ";
        }
        // Every title is followed by a space, hence the trailing space; index 4 is Plus, the page
        // used for the premium button below.
        assertEquals("Welcome Accounts Cards Updates Plus Credits ", titles);

        intro.findViewById(R.id.btn_createaccount).performClick();
        // The register button opens the URL from R.string.url_ovchipkaart_register.
        assertEquals(intro.getString(R.string.url_ovchipkaart_register), shadowOf(intro).getNextStartedActivity().getDataString());
        intro.findViewById(R.id.btn_addccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add-account button shows AccountCredentialsFragment under the tag
        // "account_dialog_add".
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("account_dialog_add") instanceof AccountCredentialsFragment);

        showPage(4);
        intro.findViewById(R.id.btn_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpgradeDialogFragment);
    }

    @Test
    public void premiumHidesThePremiumButton() {
        // Premium has to be installed before the activity is built, so the page is laid out
        // already knowing about it.
        TestSupport.installPremium();
        showPage(4);
        assertEquals(View.GONE, intro.findViewById(R.id.btn_premium).getVisibility());
    }
}
