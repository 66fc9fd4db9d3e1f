/*
 * Callback that UpdateResultReceiver invokes with each result code and its optional data bundle.
 */
package com.melvitra.ovchip.helpers;

import android.os.Bundle;

/**
 * Interface to receive messages from the UpdateResultReceiver about the current status of the services
 */
public interface UpdateStatusReceiver {
    public void onUpdateStatusReceived(int resultCode, Bundle resultData);
}
