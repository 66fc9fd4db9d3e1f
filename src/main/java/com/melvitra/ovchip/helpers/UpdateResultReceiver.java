/*
 * Forwards result codes sent through an Android ResultReceiver to whichever UpdateStatusReceiver
 * is currently set, and drops them while none is set. The constants name the result codes and a
 * Bundle key for their data. The Handler is created on the constructing thread, which must have a
 * Looper, and onReceiveResult is posted to that thread.
 */
package com.melvitra.ovchip.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that will receive information about the result of an OVChipService update action.
 */
public class UpdateResultReceiver extends ResultReceiver {

    public final static String BUNDLE_RESULTS = "bundle_update_results";

    /**
     * No error
     */
    public final static int OK = 200;

    /**
     * Service reported authentication error
     */
    public final static int ERROR_AUTH = 401;

    /**
     * Error with internet connectivity
     */
    public final static int ERROR_CONNECTIVITY = 101;

    /**
     * Service reported no users to authenticate
     */
    public final static int ERROR_NO_USERS = 102;

    /**
     * Default value for all error states
     */
    public final static int ERROR_DEFAULT = 0;

    /**
     * Package-visible and replaceable at any time; while it is null, incoming results are
     * discarded.
     */
    UpdateStatusReceiver updateStatusReceiver;

    public UpdateResultReceiver(){
        super(new Handler());
    }

    public void setUpdateStatusReceiver(UpdateStatusReceiver updateStatusReceiver) {
        this.updateStatusReceiver = updateStatusReceiver;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if(updateStatusReceiver!=null){
            updateStatusReceiver.onUpdateStatusReceived(resultCode, resultData);
        }
    }
}
