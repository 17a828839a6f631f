/*
 * Decides whether a newer config is available by ranking the app loader's config sources with
 * ConfigLoader and inspecting the top one. The results are kept in flags read through hasUpdate
 * and needForceUpdate, which stay false until checkUpdates runs.
 */
package com.solrafen.norranex.application.configloader;

import com.solrafen.norranex.application.AppLoader;

import java.util.List;

public class ConfigUpdater {
    private static final String TAG = ConfigUpdater.class.getSimpleName();

    private final AppLoader appLoader;
    private boolean hasUpdate;
    private boolean forceUpdate;

    public ConfigUpdater(AppLoader appLoader) {
        this.appLoader = appLoader;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public void checkUpdates() {
        List<ConfigProvider> availableConfigSources = appLoader.getAvailableConfigSources();
        ConfigLoader configLoader = new ConfigLoader(availableConfigSources);
        List<ConfigProvider> providers = configLoader.getSourcesSortedByVersion();
        if (!providers.isEmpty()) {
            ConfigProvider provider = providers.get(0);
            // An update exists exactly when a remote source ranks first.
            hasUpdate = provider.isRemote();
            ConfigVersion version = provider.getVersion();
            // A single source always forces the update; otherwise the top version's own flag
            // decides.
            forceUpdate = providers.size() == 1 || version != null && version.isForceUpdate();
        } else {
            hasUpdate = false;
            forceUpdate = false;
        }
    }

    public boolean needForceUpdate() {
        return forceUpdate;
    }
}
