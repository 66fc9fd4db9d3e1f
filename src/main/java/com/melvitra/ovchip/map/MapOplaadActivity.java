/*
 * Shows a map centred on the device's network-based position and overlays markers for locations
 * fetched from a server for that position. Resuming the activity or tapping refresh requests
 * location updates. The first fix centres the map, stops the updates and starts a background
 * GetData task. That task posts the coordinates, parses the JSON reply into Placemark objects and
 * hands them to drawPlacemarksOnMap on the UI thread. The progress dialog, the refresh icon and
 * the running task are fields shared by the activity and the inner task, and the finishing
 * callback resets them.
 */
package com.melvitra.ovchip.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvitra.ovchip.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapOplaadActivity extends SherlockMapActivity implements LocationListener {
    private MapView mapView;
    private MapController mapController;

    /**
     * These stay 0.0 until onLocationChanged stores the first fix; getJSON sends whatever values
     * are held when the download runs.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private AsyncTask<Void, Void, ArrayList<Placemark>> asyncTask;
    private LocationManager locationManager;
    /**
     * Null until the options menu is created, so every use checks it first.
     */
    private MenuItem mRefreshIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.map_activity_title);
        mapView = new MapView(this, "YOUR_MAPS_API_KEY");
        mapView.setBuiltInZoomControls(true);
        mapView.setClickable(true);

        setContentView(mapView);

        mapController = mapView.getController();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume already runs on the UI thread, so the runnable runs at once and locationManager
        // is set before onPause can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentLocation();
            }
        });
    }

    @Override
    public void onPause() {
        // Stops location requests while paused; the next onResume asks again.
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel al leftover async tasks
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        if (asyncTask != null) {
            // Passing true interrupts the background thread if the download is still in progress.
            asyncTask.cancel(true);
            asyncTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSherlock().getMenuInflater();
        inflater.inflate(R.menu.menu_map, menu);
        // Kept so getCurrentLocation and the task callbacks can swap this item's view for a
        // spinner and back.
        mRefreshIcon = menu.findItem(R.id.menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            getCurrentLocation();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getCurrentLocation() {
        /*
         * Get Current Location
         */
        if (mRefreshIcon != null) {
            // The spinner stays until drawPlacemarksOnMap or onCancelled clears the action view.
            mRefreshIcon.setActionView(R.layout.ab_indeterminate_progressbar);
        }

        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A minimum time and distance of 0 ask for every update, but onLocationChanged removes the
        // listener after the first one, so each call leads to one fix and one download.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    private class GetData extends AsyncTask<Void, Void, ArrayList<Placemark>> {

        private static final int ERR_NO_CONNECTION = 1;
        private static final int ERR_DOWNLOAD_FAILED = 2;
        private int errorCode;
        private MapActivity context;

        public GetData(MapActivity context) {
            this.context = context;

            // Checked before execute runs. When offline, the task is marked cancelled with
            // ERR_NO_CONNECTION, so onCancelled shows the connection error toast.
            if (hasNetworkConnection() == false) {
                errorCode = ERR_NO_CONNECTION;
                cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier task is reused and only has its texts reset.
            if (progressDialog == null) {
                // The two trailing true arguments make the dialog indeterminate and cancelable.
                progressDialog = ProgressDialog.show(context, getResources().getString(R.string.map_loading_title),
                        getResources().getString(R.string.map_loading_message), true, true);
            } else {
                progressDialog.setTitle(R.string.map_loading_title);
                progressDialog.setMessage(getResources().getString(R.string.map_loading_message));
            }
        }

        @Override
        protected ArrayList<Placemark> doInBackground(Void... params) {

            String url = getResources().getString(R.string.url_maps_ovchiplocations);
            String json = "";

            try {
                json = getJSON(url);
            } catch (IOException e) {
                Crashlytics.logException(e);

                errorCode = ERR_DOWNLOAD_FAILED;
                cancel(true);
                // Because the task is cancelled, onCancelled runs instead of onPostExecute and
                // shows the download error; the empty list is never drawn.
                return new ArrayList<Placemark>();
            }

            return convertStringToPlacemarks(json);
        }

        @Override
        protected void onPostExecute(ArrayList<Placemark> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An empty result clears the spinner but leaves the markers of an earlier download on
            // the map.
            drawPlacemarksOnMap(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (mRefreshIcon != null) {
                mRefreshIcon.setActionView(null);
            }

            // No toast is shown while the activity is finishing, since it is about to go away.
            if (context.isFinishing()) {
                Log.d("ovchip", "activity is finishing");
            } else {
                int error = 0;
                // errorCode stays 0 when the cancel came from a JSON parse failure or from
                // onDestroy, so error stays 0 and no toast is shown.
                switch (errorCode) {
                case ERR_NO_CONNECTION:
                    error = R.string.error_connection_title;
                    break;
                case ERR_DOWNLOAD_FAILED:
                    error = R.string.error_downloadfailed_title;
                    break;
                }

                if (error != 0)
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }

        private ArrayList<Placemark> convertStringToPlacemarks(String jsonString) {
            ArrayList<Placemark> result = new ArrayList<Placemark>();

            try {
                JSONArray jArr = new JSONArray(jsonString);

                // A row missing any of these keys throws JSONException, which skips the remaining
                // rows and cancels the task; rows parsed before it remain in the result.
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject row = jArr.getJSONObject(i);
                    Placemark placemark = new Placemark();

                    placemark.setLatitude(row.getDouble("latitude"));
                    placemark.setLongitude(row.getDouble("longitude"));
                    placemark.setName(row.getString("name"));
                    placemark.setSnippet(row.getString("snippet"));
                    // HTML is reduced to plain text, and a line break is added after each ";" and
                    // after "kunt u:". For example, "a;b" becomes "a;\nb".
                    placemark.setDescription(Html.fromHtml(row.getString("description")).toString().replace(";", ";\n")
                            .replace("kunt u:", "kunt u:\n"));
                    placemark.setStyle(row.getString("style"));

                    result.add(placemark);
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                cancel(true);
            }

            return result;
        }

        private String getJSON(String url) throws IOException {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Sent as a form-encoded POST body, for example latitude=52.37&longitude=4.89.
            nameValuePairs.add(new BasicNameValuePair("latitude", getLatitude().toString()));
            nameValuePairs.add(new BasicNameValuePair("longitude", getLongitude().toString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                // The content is closed to release the connection before throwing; doInBackground
                // turns the IOException into ERR_DOWNLOAD_FAILED.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // toString decodes the bytes with the platform default charset.
                return out.toString();
            }

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());

        // GeoPoint takes microdegrees, so 52.37 becomes 52370000; the int cast drops any fraction
        // beyond six decimals.
        GeoPoint point = new GeoPoint((int) (getLatitude() * 1E6), (int) (getLongitude() * 1E6));
        mapController.setCenter(point);
        mapController.setZoom(16);

        // Removing the listener here makes each location request produce exactly one download.
        locationManager.removeUpdates(this);
        downloadDataForCurrentPosition();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void downloadDataForCurrentPosition() {
        // execute returns the task itself, which is stored so onDestroy can cancel it.
        asyncTask = new GetData(MapOplaadActivity.this).execute();
    }

    private void drawPlacemarksOnMap(ArrayList<Placemark> placemarks) {
        if (mRefreshIcon != null) {
            mRefreshIcon.setActionView(null);
        }

        if (mapView != null) {
            // This list belongs to the map view; changes to it show after invalidate.
            List<Overlay> mapOverlays = mapView.getOverlays();
            Drawable marker = getResources().getDrawable(R.drawable.map_marker);

            /*
             * Place markers on map
             */
            if (placemarks.size() > 0) {
                // Every placemark becomes one OverlayItem in this overlay, drawn with the same
                // marker drawable.
                Itemizer mapItemizedOverlay = new Itemizer(marker, MapOplaadActivity.this);

                for (Placemark placemark : placemarks) {
                    GeoPoint point = new GeoPoint((int) (placemark.getLatitude() * 1E6),
                            (int) (placemark.getLongitude() * 1E6));

                    // The placemark's description, not its snippet, is used as the item's snippet
                    // text.
                    OverlayItem overlayitem = new OverlayItem(point, placemark.getName(), placemark.getDescription());

                    mapItemizedOverlay.addOverlay(overlayitem);
                }

                // The new markers replace those of an earlier download.
                mapOverlays.clear();
                mapOverlays.add(mapItemizedOverlay);
            }

            mapView.invalidate();
        }
    }

    // GETTERS en SETTERS
    public Double getLatitude() {
        // This boxes the primitive field so getJSON can call toString on it; for example, 52.37
        // becomes "52.37".
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /*
     * Connectivity Status Checker
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network; otherwise that network must be both
        // available and connected.
        return connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable()
                && connMgr.getActiveNetworkInfo().isConnected();

    }
}
