/*
 * Holds a single long version, exposed read-only through getVersion.
 */
package com.solrafen.norranex.application.configloader;

public class AppVariant {
    private long version;

    public AppVariant() {
    }

    public long getVersion() {
        return version;
    }
}
