/*
 * Holds the location request parameters and is built through Builder. The provider puts the
 * accuracy and both intervals into a LocationRequest, uses the max interval as its timeout, and
 * uses the retry count for resubscription. All intervals are in milliseconds.
 */
package com.solrafen.norranex.application.location;

import com.google.android.gms.location.LocationRequest;

public class LocationProviderSettings {

    /**
     * Made from the builder defaults only: updates every 60000 ms, fastest 30000 ms, a 120000 ms
     * timeout and 2 retries.
     */
    public static final LocationProviderSettings DEFAULT = new Builder().build();

    private int requestAccuracy;
    private long requestUpdateInterval;
    private long requestFastestUpdateInterval;
    private long requestMaxUpdateInterval;
    private int requestRetryCount;

    private LocationProviderSettings(int requestAccuracy, long requestUpdateInterval, long requestFastestUpdateInterval, long requestMaxUpdateInterval, int requestRetryCount) {
        this.requestAccuracy = requestAccuracy;
        this.requestUpdateInterval = requestUpdateInterval;
        this.requestFastestUpdateInterval = requestFastestUpdateInterval;
        this.requestMaxUpdateInterval = requestMaxUpdateInterval;
        this.requestRetryCount = requestRetryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public int getRequestRetryCount() {
        return requestRetryCount;
    }

    /**
     * Only the update and fastest intervals can be set. High accuracy, the 120000 ms max interval
     * and the 2 retries always keep their defaults.
     */
    public static final class Builder {
        private int accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
        private long updateInterval = 60 * 1000;
        private long fastestUpdateInterval = 30 * 1000;
        /**
         * How long the stream may go without a fix before it fails with a timeout.
         */
        private long maxUpdateInterval = 120 * 1000;
        private int retryCount = 2;

        public Builder setFastestUpdateInterval(long fastestUpdateInterval) {
            this.fastestUpdateInterval = fastestUpdateInterval;
            return this;
        }

        public Builder setUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public LocationProviderSettings build() {
            return new LocationProviderSettings(accuracy, updateInterval, fastestUpdateInterval, maxUpdateInterval, retryCount);
        }

    }

}
