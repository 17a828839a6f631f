package com.solrafen.norranex.service.geotracking;

/**
 * Interface definition for a callback to receive information about changing the
 * state of tracking service.
 */
public interface ServiceCallback {

    /**
     * Interface method to handle the changing the state of tracking service.
     *
     * @param isTracked if true then tracking service is started,
     *                  otherwise it is stopped
     */
    void onStateChanged(boolean isTracked);

}
