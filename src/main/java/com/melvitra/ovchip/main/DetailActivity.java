/*
 * Hosts a DetailsFragment for one database entry in portrait and finishes immediately in
 * landscape. The entry id travels as the entry_id extra set by callMe, and a missing or zero id
 * shows an error toast and closes the activity. The fragment is added only on first creation,
 * because a recreated activity restores it from saved state. The home button returns to
 * MainActivity.
 */
package com.melvitra.ovchip.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;

public class DetailActivity extends SherlockFragmentActivity {

    LayoutInflater mInflater;

    private Integer entry_id;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 0 is the default when the extra is absent, and it is treated as invalid below.
        entry_id = getIntent().getIntExtra("entry_id", 0);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In landscape, close the details activity.
            finish();
        } else {

            setContentView(R.layout.details);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (entry_id == 0){
                Toast.makeText(this, R.string.failedLoadingFromDb, Toast.LENGTH_SHORT).show();
                finish();

            } else {

                if (savedInstanceState == null) {
                    DetailsFragment details = DetailsFragment.newInstance(entry_id);
                    getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment, details).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
                // Shown whenever the entry id is valid, including after recreation.
                Statics.showAd(this);
            }
        }
    }

    /**
     * Starts the details activity
     * @param context Calling context
     * @param id Database item id
     */
    public static void callMe(Context context, Integer id){
        Intent i = new Intent(context, DetailActivity.class);
        i.putExtra("entry_id", id);
        context.startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Start the MainActivity
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity in the back stack instead of stacking
            // a new one on top of it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }

        // Returning false lets attached fragments handle the selection, such as the remove item in
        // DetailsFragment.
        return false;
    }
}
