/*
 * Holds the per-app objects that loading assembles: the context, requestor and load request come
 * from the constructor, while fonts, localizations, config cache, config and app info are injected
 * later through setters. Each such getter returns null until its setter has run, so the loader
 * must populate the module before consumers read it. The credentials provider is the only member
 * built on demand, via createCredentialsProvider.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.network.NewNorranexRequestor;

public abstract class AbstractAppModule<T extends AppInfo> implements NorranexAppModule<T> {

    /**
     * Lock used only for the one-time creation of the credentials provider.
     */
    private final Object credentialsLocker = new Object();
    private Context applicationContext;
    private NewNorranexRequestor requestor;
    private FontsProvider fontsProvider;
    private LocalizationProvider localizationProvider;
    private UserCredentialsProvider credentialsProvider;
    private ConfigCache configCache;
    private Config config;
    private T appInfo;
    private AppLoadRequest loadRequest;

    public AbstractAppModule(Context applicationContext, NewNorranexRequestor requestor, AppLoadRequest appLoadRequest) {
        this.requestor = requestor;
        this.applicationContext = applicationContext;
        this.loadRequest = appLoadRequest;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    @Override
    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        // The outer check avoids locking once the provider exists; the inner check, done under the
        // lock, stops two threads that both saw null from each creating a provider.
        if (credentialsProvider == null) {
            synchronized (credentialsLocker) {
                if (credentialsProvider == null) {
                    credentialsProvider = createCredentialsProvider();
                }
            }
        }
        return credentialsProvider;
    }

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    /**
     * Called at most once per module, from getUserCredentialsProvider on first use.
     */
    protected abstract UserCredentialsProvider createCredentialsProvider();

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public AppLoadRequest getAppLoadRequest() {
        return loadRequest;
    }

    public void setAppInfo(T appInfo) {
        this.appInfo = appInfo;
    }

    public T getAppInfo() {
        return appInfo;
    }
}
