package com.solrafen.norranex.service.geotracking;

/**
 * Tracking clients will use this interface to communicate with tracking service.
 * Once connected to the {@link TrackingService}, clients will
 * receive this interface to communicate.
 */
public interface TrackingClient {

    /**
     * Check whether tracking task by specifying data source identifier has started.
     *
     * @param dataSourceId the identifier of data source used to identify tracking task
     * @return true if tracking task has started, false otherwise.
     */
    boolean isTracked(String dataSourceId);

    /**
     * Register a callback to be invoked when the state of tracking task
     * has been changed.
     *
     * @param callback the callback to invoked when the state of tracking task
     *                 has been changed
     * @param dataSourceId the identifier of data source used to identify tracking task
     */
    void addCallback(ServiceCallback callback, String dataSourceId);

    /**
     * Unregister a previously registered callback. If the callback is not found then no callback
     * is unregistered.
     *
     * @param callback the callback to be removed
     * @param dataSourceId the identifier of data source used to identify tracking task
     */
    void removeCallback(ServiceCallback callback, String dataSourceId);

}
