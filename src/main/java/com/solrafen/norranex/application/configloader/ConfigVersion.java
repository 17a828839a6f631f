/*
 * Wraps a numeric app version with a force-update flag; newer-than checks, equality and hashing
 * all use only the number, so the flag never affects comparisons.
 */
package com.solrafen.norranex.application.configloader;

public class ConfigVersion {
    private long appVersion = -1;
    private boolean forceUpdate;

    public ConfigVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public ConfigVersion(long appVersion, boolean forceUpdate) {
        this(appVersion);
        this.forceUpdate = forceUpdate;
    }

    /**
     * A null argument counts as older, so any version is newer than none; equal numbers give
     * false.
     */
    public boolean isNewer(ConfigVersion than) {
        return than == null || this.appVersion > than.appVersion;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    @Override
    public String toString() {
        return "[ appVersion = " + appVersion + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigVersion that = (ConfigVersion) o;
        if (appVersion != that.appVersion) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, staying consistent with equals, which ignores
        // forceUpdate.
        return (int) (appVersion ^ (appVersion >>> 32));
    }
}
