/*
 * Abstract source that supplies configuration text, its version and a remote flag.
 */
package com.solrafen.norranex.application.configloader;

public abstract class ConfigProvider {
    public abstract ConfigVersion getVersion();
    public abstract String getConfig() throws Exception;
    public abstract boolean isRemote();
}
