/*
 * Stand-in for the map library's host activity (not served): a plain activity that asks its
 * subclass whether a route is shown, as the real one does.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
