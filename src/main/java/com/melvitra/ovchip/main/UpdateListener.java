package com.melvitra.ovchip.main;

/**
 * Allows MainActivity to broadcast updates to all running listeners.
 */
public interface UpdateListener {
    /**
     * Reports whether an update is running, without signalling a start or end.
     */
    public void setIsUpdating(boolean isUpdating);
    public void onUpdateStarted();
    public void onUpdateCompleted();
}
