/*
 * Orchestrates start-up of a configured app around an app module. load runs loadInternal, which
 * sets up storage providers, localizations, config, fonts, the config cache and crash report data,
 * and then publishes the module on NorranexApplication. Only if all of that succeeds does onLoaded
 * start AWS, local data source sync, location, offline submission and push registration.
 * Subclasses supply config loading, storage configuration and the various providers, and any
 * failure is logged and rethrown by load.
 */
package com.solrafen.norranex.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.application.configloader.ConfigProvider;
import com.solrafen.norranex.application.configloader.SettingsConfigCache;
import com.solrafen.norranex.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.norranex.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.norranex.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.gcm.RegistrationIntentService;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.amazon.AmazonConfiguration;
import com.solrafen.norranex.network.amazon.AmazonConfigurationProvider;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.service.LocalDataSourceSynchronizeService;
import com.solrafen.norranex.service.OfflineSubmitService;
import com.solrafen.norranex.storage.ExternalStorageProvider;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.storage.StorageConfiguration;
import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class AppLoader<APP_MODULE extends NorranexAppModule> {

    private APP_MODULE appModule;

    public AppLoader(APP_MODULE appModule) {
        this.appModule = appModule;
    }

    public void init() throws Exception {
        // Clears the application-wide localization provider and module so that nothing from an
        // earlier load remains visible until loadInternal publishes new ones.
        NorranexApplication.getInstance().setLocalizationProvider(null);
        NorranexApplication.getInstance().setAppModule(null);
    }

    public final void load(boolean useRemoteProviders) throws Exception {
        try {
            loadInternal(useRemoteProviders);
            // onLoaded runs only when loadInternal finished without throwing.
            onLoaded();
        } catch (Exception ex) {
            Log.e("AppLoader", ex.getMessage(), ex);
            throw ex;
        }
    }

    protected void loadInternal(boolean useRemoteProviders) throws Exception {

        NorranexApplication instance = NorranexApplication.getInstance();
        initStorageProviders();

        loadLocalizations();
        // The returned Config is ignored here, but loadFonts, initAwsWrapper and onLoaded read the
        // config from the module, so loadConfig must have stored it there before those calls.
        loadConfig(useRemoteProviders);
        loadFonts();

        // getConfigCache builds its key from the user id, so the credentials provider must already
        // resolve a user at this point.
        appModule.setConfigCache(getConfigCache());

        applyCrashReportData();

        // Publishing comes last, so the module becomes visible application-wide only after every
        // earlier step succeeded.
        instance.setAppModule(appModule);
    }

    public abstract boolean prepareLoading() throws Exception;

    public abstract List<ConfigProvider> getAvailableConfigSources();

    public ConfigCache getConfigCache() {
        // Configs are stored per app and user through the key from getAppKeyForCache.
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

    protected File getInternalFileDir() {
        return getApplicationContext().getFilesDir();
    }

    public AppLoadRequest getAppLoadRequest() {
        return appModule.getAppLoadRequest();
    }

    protected void initStorageProviders() {
        StorageConfiguration storageConfiguration = getStorageConfiguration();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);
    }

    private void initLocationProvider() {
        LocationProvider.init(getApplicationContext());
    }

    protected abstract StorageConfiguration getStorageConfiguration();

    protected void onLoaded() throws IOException {
        initAwsWrapper();
        syncLocalDatasources(appModule);
        initLocationProvider();
        Context context = getApplicationContext();
        // submissions queued offline go now when online (ConnectivityChangeReceiver); the device registers for pushes
        context.sendBroadcast(new Intent(OfflineSubmitService.getOfflineSubmitIntentAction(context)));
        RegistrationIntentService.start(context, context.getString(R.string.gcm_defaultSenderId), appModule.getConfig().getAppId(), 0);
    }

    private void initAwsWrapper() throws IOException {
        // The numeric app id is passed on as a string identifier alongside the device id.
        String appDbId = String.valueOf(appModule.getAppId());
        String deviceId = Utils.getDeviceId();
        AmazonConfiguration amazonConfiguration = appModule.getConfig().getAmazonConfiguration();


        AmazonConfigurationProvider configurationProvider =
                new AmazonConfigurationProvider(getApplicationContext(), amazonConfiguration, getRequestor(), appDbId, deviceId);
        AwsWrapper.init(configurationProvider);
    }

    protected void applyCrashReportData() {
        CrashReportDataMaker crashReportDataMaker = createCrashReportDataMaker();
        crashReportDataMaker.make();
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        // Only fonts named in the config are requested; the provider itself skips any that are
        // already cached.
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    protected abstract FontsProvider createFontsProvider();

    protected String getAppKeyForCache() {
        APP_MODULE appModule = getAppModule();
        long appId = appModule.getAppId();
        UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
        // Example: app id 42 and user id 7 give the key "42_7", so each user of an app gets a
        // separate config cache.
        return appId + "_" + userInfo.getID();
    }

    protected abstract Config loadConfig(boolean useRemoteProviders) throws Exception;

    /**
     * Always throws: a non-owner gets the generic expired exception regardless of trial, an owner
     * on trial gets the trial-expired exception, and any other owner gets the owner-expired
     * exception.
     */
    protected void throwExpiredException(boolean owner, boolean trial) throws CustomizableAppExpiredException {
        if (!owner) {
            throw new CustomizableAppExpiredException("App is expired");
        } else if (trial) {
            throw new CustomizableAppOwnerTrialExpiredException("Trial is expired");
        } else {
            throw new CustomizableAppOwnerExpiredException("App is expired");
        }
    }

    public APP_MODULE getAppModule() {
        return appModule;
    }

    protected Context getApplicationContext() {
        return appModule.getApplicationContext();
    }

    protected NewNorranexRequestor getRequestor() {
        return appModule.getRequestor();
    }

    private void loadLocalizations() {
        LocalizationProvider localizationProvider = createLocalizationsProvider();
        localizationProvider.load();
        appModule.setLocalizationsProvider(localizationProvider);
        // The same provider is set on both the module and the application, so either can be used
        // to read localizations.
        NorranexApplication.getInstance().setLocalizationProvider(localizationProvider);
    }

    private void syncLocalDatasources(NorranexAppModule appModule) {
        // startService returns immediately, and synchronization then proceeds in the service
        // rather than within load.
        Intent intent = LocalDataSourceSynchronizeService
                .createIntent(appModule.getApplicationContext());
        appModule.getApplicationContext().startService(intent);
    }

    protected abstract LocalizationProvider createLocalizationsProvider();
}
