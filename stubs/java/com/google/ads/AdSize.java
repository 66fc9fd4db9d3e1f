/*
 * Stand-in for the ad service's banner size (not served): no ads are shown.
 */
package com.google.ads;

public class AdSize {
    /**
     * Always 50 dp in this stub, whereas a real smart banner's height depends on the screen's
     * height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeight() {
        return heightDp;
    }
}
