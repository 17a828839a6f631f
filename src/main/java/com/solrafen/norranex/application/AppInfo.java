/*
 * Holds an app's numeric version and iTunesVersion string, exposed read-only.
 */
package com.solrafen.norranex.application;

public class AppInfo {
    private long version;
    private String iTunesVersion;

    public String getITunesVersion() {
        return iTunesVersion;
    }

    public long getVersion() {
        return version;
    }
}
