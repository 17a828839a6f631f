/*
 * Holds one value that get returns until its lifetime has passed since the last update, and null
 * afterwards; both methods lock the instance.
 */
package com.solrafen.norranex.utils;

import java.util.concurrent.TimeUnit;

public class TimeCachedValue<T> {
    private T cachedValue;
    private long lifeTime;
    private long createTime;

    public TimeCachedValue(long lifeTimeSeconds) {
        // For example, 60 seconds is stored as 60,000,000,000 nanoseconds.
        this.lifeTime = TimeUnit.SECONDS.toNanos(lifeTimeSeconds);
    }

    public synchronized void update(T value) {
        this.cachedValue = value;
        this.createTime = System.nanoTime();
    }

    public synchronized T get() {
        long currentTime = System.nanoTime();

        // The strict comparison keeps a value of exactly lifeTime age; an expired value is
        // cleared, so only update brings it back.
        if (currentTime - createTime > lifeTime) {
            cachedValue = null;
        }

        return cachedValue;
    }
}
