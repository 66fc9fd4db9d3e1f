/*
 * A FrameLayout whose own onTouchEvent logs each touch and returns false, so it never consumes a
 * touch that reaches it and the event goes back to its parent.
 */
package com.melvitra.ovchip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UntouchableFrameLayout extends FrameLayout {

    public UntouchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UntouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UntouchableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("MTAG", ">>> ontouch");
        return false;
    }
}
