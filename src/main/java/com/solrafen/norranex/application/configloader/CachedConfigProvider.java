/*
 * Local config source backed by a ConfigCache. Version and text come straight from the cache, and
 * getConfig returns null while the cache is empty instead of calling restore.
 */
package com.solrafen.norranex.application.configloader;

public class CachedConfigProvider extends ConfigProvider {
    private ConfigCache configCache;

    public CachedConfigProvider(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public ConfigVersion getVersion() {
        return configCache.getVersion();
    }

    @Override
    public String getConfig() throws Exception {
        return isAvailable() ? configCache.restore() : null;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public boolean isAvailable() {
        return !configCache.isEmpty();
    }
}
