/*
 * Declares the services an application module exposes: its config and config cache, the requestor
 * for network calls, user credentials, fonts, localization, processor URLs, notifications, action
 * bar, app restart, exit behaviour and app load request. The setters let config, cache, fonts and
 * localizations be replaced from outside the module.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;

public interface NorranexAppModule<T extends AppInfo> {
    void setConfig(Config config);

    Context getApplicationContext();

    /**
     * Given the new login info, answers whether the app must reload; the rule is up to each
     * implementation.
     */
    boolean shouldReloadAfterLoginChange(UserLoginInfo newInfo);

    NewNorranexRequestor getRequestor();

    Config getConfig();

    AppRestarter getAppRestarter();

    UserCredentialsProvider getUserCredentialsProvider();

    FontsProvider getFontsProvider();

    ProcessorUrlProvider getProcessorUrlProvider();

    void setLocalizationsProvider(LocalizationProvider localizationsProvider);

    void setFontsProvider(FontsProvider fontsProvider);

    void setConfigCache(ConfigCache cache);

    ConfigCache getConfigCache();

    long getAppId();

    NotificationSupport getNotificationSupport();

    ActionBarPresenter getActionBarPresenter();

    ExitAppBehaviour getExitBehaviour();

	AppLoadRequest getAppLoadRequest();
}
