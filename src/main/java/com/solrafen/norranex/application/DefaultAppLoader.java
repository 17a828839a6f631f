/*
 * Loads this build's single app. prepareLoading fills in the app id from the packed config and
 * sets the branch. getAvailableConfigSources lists the packed, cached and server providers that
 * apply to the user. loadConfig picks one source, parses its config for the window size, and
 * stores the result in the cache and the app module. The remaining factory methods give the loaded
 * app storage keyed by its app id, crash report data, fonts from the config's fonts URL and
 * localizations from the assets.
 */
package com.solrafen.norranex.application;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.AssetsConfigProvider;
import com.solrafen.norranex.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.norranex.application.configloader.BranchedServerConfigProvider;
import com.solrafen.norranex.application.configloader.CachedConfigProvider;
import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.application.configloader.ConfigLoader;
import com.solrafen.norranex.application.configloader.ConfigProvider;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.application.configloader.ServerConfigProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.storage.StorageConfiguration;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the app of this build. Its config comes from the newest of: the config packed in the assets,
 * the cached one (settings) and the processor's (the request's branch: 0 development, 2 production,
 * which the processor serves to a logged-in user, and to others for an update they ask for).
 */
public class DefaultAppLoader extends AppLoader<DefaultAppModule> {
    private static final String TAG = DefaultAppLoader.class.getSimpleName();

    private final AssetsConfigProvider assetsConfigProvider;

    public DefaultAppLoader(DefaultAppModule appModule) {
        super(appModule);
        assetsConfigProvider = new AssetsConfigProvider(appModule.getApplicationContext());
    }

    /**
     * A request without a chosen branch loads the production version; one without an app id loads the
     * app of the packed config.
     */
    @Override
    public boolean prepareLoading() throws Exception {
        AppLoadRequest request = getAppLoadRequest();
        // An id of zero or below means none was requested, so the number under "appDbId" in the
        // packed config is used.
        if (request.getAppId() <= 0) {
            JsonElement appDbId = new JsonParser().parse(assetsConfigProvider.getConfig()).getAsJsonObject().get("appDbId");
            request.setAppId(appDbId.getAsLong());
        }
        // Every request leaves here on branch 2, marked as chosen, whatever branch it held before.
        request.setBranch(2);
        request.setBranchSelected(true);
        return true;
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        List<ConfigProvider> sources = new ArrayList<>();
        // The packed config is always added, so the list returned here is never empty; the cache
        // is added only when it reports itself available.
        sources.add(assetsConfigProvider);
        CachedConfigProvider cachedProvider = new CachedConfigProvider(getConfigCache());
        if (cachedProvider.isAvailable()) {
            sources.add(cachedProvider);
        }
        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        int branch = getAppLoadRequest().getBranch();
        // The branched server provider is used for any branch other than 2, or for a logged-in
        // user on branch 2. An anonymous user on branch 2 reaches the server only when the
        // request's update state is 1.
        if (branch != 2 || !userInfo.isAnonymous()) {
            sources.add(new BranchedServerConfigProvider(getRequestor(), getAppModule().getAppId(), null, userInfo, branch));
        } else if (getAppLoadRequest().getUpdateState() == 1) {
            // the update asked for (update push, update dialog) without a login: the published version
            sources.add(new PublishedConfigProvider(getRequestor(), getAppModule().getAppId()));
        }
        return sources;
    }

    @Override
    protected Config loadConfig(boolean useRemoteProviders) throws Exception {
        List<ConfigProvider> sources = getAvailableConfigSources();
        if (!useRemoteProviders) {
            sources = ConfigLoader.getLocalProviders(sources);
        }
        // Takes the first source in ConfigLoader's ordering by version; only that source's raw
        // text is fetched and parsed.
        ConfigProvider provider = new ConfigLoader(sources).getSourcesSortedByVersion().get(0);
        Log.i(TAG, "Config from " + provider.getClass().getSimpleName());
        String rawConfig = provider.getConfig();
        Config config = Config.parse(getWindowRect(), rawConfig);

        // A config read from the cache is not written back. Any other source's text replaces the
        // cache entry, together with its version and force-update flag, and the flag is false when
        // the provider gives no version.
        if (!(provider instanceof CachedConfigProvider)) {
            ConfigCache cache = getConfigCache();
            ConfigVersion version = provider.getVersion();
            cache.store(rawConfig, version, version != null && version.isForceUpdate());
        }
        getAppModule().setConfig(config);
        // The user recorded here is the one DefaultAppModule.shouldReloadAfterLoginChange compares
        // a new login against.
        getAppModule().setLoadedForUser(getAppModule().getUserCredentialsProvider().getUserInfo());
        return config;
    }

    private Rect getWindowRect() {
        Rect windowRect = NorranexApplication.getInstance().getWindowRect();
        // Until the application knows its window size, the full display size is used; a 1080 by
        // 1920 pixel display gives Rect(0, 0, 1080, 1920).
        if (windowRect == null) {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            windowRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        return windowRect;
    }

    @Override
    protected StorageConfiguration getStorageConfiguration() {
        return new StorageConfiguration.Builder(getApplicationContext())
                .setAppKey(String.valueOf(getAppModule().getAppId()))
                .build();
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new CrashReportDataMaker(getAppModule());
    }

    @Override
    protected FontsProvider createFontsProvider() {
        Context context = getApplicationContext();
        // The font files go into the app's files directory and come from the loaded config's fonts
        // URL, so the config must be set before this runs.
        return new DefaultFontsProvider(new FontsMemoryCache(), new AndroidFontsDiskCache(context.getFilesDir()),
                getAppModule().getConfig().getFontsUrl());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return new AssetsLocalizationsProvider(getApplicationContext());
    }

    /**
     * The production config of the processor for a user who has not logged in (the branched provider asks it
     * for a user's).
     */
    private static class PublishedConfigProvider extends ServerConfigProvider {

        PublishedConfigProvider(NewNorranexRequestor requestor, long appDbId) {
            super(requestor, appDbId, null, false);
        }

        @Override
        protected GetAppConfigCommand createServerCommand() {
            // Builds the usual config command for the app with this device's type and id, then
            // adds "production" true to its params to ask for the production config without a
            // user.
            GetAppConfigCommand command = new CommandBuilder(getAppDbId())
                    .setDeviceType(Utils.getDeviceType())
                    .setDeviceId(Utils.getDeviceId())
                    .build();
            command.getParams().put("production", true);
            return command;
        }

        @Override
        protected ConfigVersion requestAppVersionFromServer() throws IOException {
            // Asks the processor for the version of branch 2, matching the production config this
            // provider fetches.
            return getRequestor().getAppVersion(getAppDbId(), 2);
        }

        /**
         * A concrete builder, so the generic GetAppConfigCommand.Builder can return this type from
         * its chained setters through getThis.
         */
        private static class CommandBuilder extends GetAppConfigCommand.Builder<CommandBuilder> {
            CommandBuilder(long appDbId) {
                super(appDbId);
            }

            @Override
            public CommandBuilder getThis() {
                return this;
            }
        }
    }
}
