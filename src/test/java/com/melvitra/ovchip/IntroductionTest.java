package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.melvitra.ovchip.accounts.AccountCredentialsFragment;
import com.melvitra.ovchip.fragments.UpgradeDialogFragment;
import com.melvitra.ovchip.introduction.IntroductionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Opens the introduction from the main screen's menu and shows the page at this position.
     */
    static IntroductionActivity openPage(int page) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.menu_main_help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
        ((ViewPager) intro.findViewById(R.id.introductionViewPager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return intro;
    }

    @Test
    public void sixPagesLeadToRegisteringAddingAnAccountAndPremium() {
        IntroductionActivity intro = openPage(1);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.introductionViewPager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        assertEquals("Welcome Accounts Cards Updates Plus Credits", titles.toString().trim());

        intro.findViewById(R.id.btn_createaccount).performClick();
        Intent register = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(intro.getString(R.string.url_ovchipkaart_register), register.getDataString());

        intro.findViewById(R.id.btn_addccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("account_dialog_add") instanceof AccountCredentialsFragment);

        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.btn_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpgradeDialogFragment);
    }

    @Test
    public void premiumHidesThePremiumButton() {
        TestSupport.installPremium();
        assertEquals(View.GONE, openPage(4).findViewById(R.id.btn_premium).getVisibility());
    }
}
