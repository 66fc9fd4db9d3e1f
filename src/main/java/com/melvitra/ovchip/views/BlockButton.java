package com.melvitra.ovchip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A full-width button for layouts; its look comes from the block_button style.
 */
public class BlockButton extends Button {

    public BlockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BlockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockButton(Context context) {
        super(context);
    }
}
