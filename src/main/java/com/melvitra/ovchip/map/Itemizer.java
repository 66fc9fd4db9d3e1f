package com.melvitra.ovchip.map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The charge-point markers. Tapping one shows its title and text in a dialog.
 */
public class Itemizer extends ItemizedOverlay<OverlayItem> {
    private final ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
    private final Context context;

    public Itemizer(Drawable defaultMarker, Context context) {
        super(boundCenterBottom(defaultMarker));
        this.context = context;
    }

    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlays.get(i);
    }

    @Override
    public int size() {
        return overlays.size();
    }

    @Override
    protected boolean onTap(int index) {
        OverlayItem item = overlays.get(index);
        new AlertDialog.Builder(context).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
        return true;
    }
}
