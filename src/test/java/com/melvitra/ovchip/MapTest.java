/*
 * Checks the charge-point map: opened from the main menu, it centres on each location fix and
 * shows the points that come back as one marker overlay. openFromMainMenu goes through the main
 * menu and checks which activity was started, fix enables the network provider and feeds in a
 * location, and mapOf finds the MapView. The first test taps a marker, reads its dialog, and
 * refreshes at a second location; the second test has no network and expects a toast, a stopped
 * spinner and no markers.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melvitra.ovchip.map.Itemizer;
import com.melvitra.ovchip.map.MapOplaadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Asserts that the map item starts MapOplaadActivity, then builds that activity from the same
     * intent.
     */
    private MapOplaadActivity openFromMainMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.menu_main_map);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The main activity is only needed for its menu; it is destroyed before the map activity
        // is built.
        controller.destroy();
        assertEquals(MapOplaadActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MapOplaadActivity.class, started).setup().get();
    }

    /**
     * Turns on the network provider before simulating a location, so listeners on that provider
     * receive the fix.
     */
    private static void fix(Context context, double latitude, double longitude) {
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locations.simulateLocation(location);
    }

    private static MapView mapOf(MapOplaadActivity activity) {
        // Relies on the MapView being the first child of the content view.
        return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void fixCentresMapFetchesPointsAndRefreshAsksAgain() throws Exception {
        // The charge points come from the ChargePoints server, so it must be running before the
        // first fix.
        TestSupport.startSites();
        MapOplaadActivity activity = openFromMainMenu();
        // The menu is built first so the refresh item can be clicked later.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        final MapView map = mapOf(activity);

        fix(activity, 52.0894, 5.1100);
        // The points are fetched in the background, so the test waits for the overlay to appear.
        TestSupport.waitFor(() -> map.getOverlays().size() == 1);
        // GeoPoint takes microdegrees: 52.0894 degrees becomes 52089400 and 5.1100 becomes
        // 5110000.
        assertEquals(new GeoPoint(52089400, 5110000), map.getMapCenter());
        assertEquals(16, map.getZoomLevel());
        Itemizer markers = (Itemizer) map.getOverlays().get(0);
        // Four charge points come back for the first location.
        assertEquals(4, markers.size());

        GeoPoint tapped = markers.getItem(0).getPoint();
        // Tapping exactly at the first marker's point is handled and opens that point's dialog.
        assertTrue(markers.onTap(tapped, map));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oplaadautomaat Utrecht Centraal", shadowOf(dialog).getTitle().toString());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message lists what can be done at that charge point, one line per item.
        assertEquals("Hier kunt u:\n\nsaldo opladen;\n producten laden", text);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        fix(activity, 52.3786, 4.9003);
        // After the refresh and the new fix, the overlay at index 0 holds the three points for the
        // second location.
        TestSupport.waitFor(() -> ((Itemizer) map.getOverlays().get(0)).size() == 3);
        assertEquals(new GeoPoint(52378600, 4900300), map.getMapCenter());
        // The old overlay is replaced, not kept beside the new one.
        assertEquals(1, map.getOverlays().size());
    }

    @Test
    public void withoutNetworkToastsAndDownloadsNothing() throws Exception {
        MapOplaadActivity activity = openFromMainMenu();
        final MapView map = mapOf(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The refresh item shows an action view, the spinner, while a fix is awaited.
        assertNotNull(menu.findItem(R.id.menu_refresh).getActionView());

        fix(activity, 52.0894, 5.1100);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_connection_title), ShadowToast.getTextOfLatestToast());
        // the refresh spinner stops
        assertNull(menu.findItem(R.id.menu_refresh).getActionView());
        // The map still centres on the fix even though nothing is downloaded.
        assertEquals(new GeoPoint(52089400, 5110000), map.getMapCenter());
        assertTrue(map.getOverlays().isEmpty());
    }
}
