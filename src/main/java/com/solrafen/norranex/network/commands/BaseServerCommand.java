/*
 * Base for server commands: every command reports itself as encrypted, and as uncompressed unless
 * setCompressed is called.
 */
package com.solrafen.norranex.network.commands;

public abstract class BaseServerCommand  implements ServerCommand{

    /**
     * There is no setter, so this stays true for every subclass.
     */
    private boolean encrypted = true;

    private boolean compressed = false;

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
