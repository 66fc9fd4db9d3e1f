/*
 * Activity whose only work is setting the cards layout as its content view when created.
 */
package com.melvitra.ovchip.cards;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melvitra.ovchip.R;

public class CardsActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards_activity);
    }

}
