/*
 * Contract for tracking buttons: running state, refresh, and externally set visibility and
 * enablement.
 */
package com.solrafen.norranex.ui.mvpPresenters;

public interface TrackingPresenter extends NorranexPresenter{
    boolean isRunning();
    void updateState();
    boolean isVisible();
    void setExternalVisible(boolean visible);
    boolean isEnabled();
    void setExternalEnabled(boolean enabled);
}
