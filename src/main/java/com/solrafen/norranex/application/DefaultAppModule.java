package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;

/**
 * The app module of this build: one app (the request's app id), its user kept in the settings, the
 * processor URL of the build.
 */
public class DefaultAppModule extends AbstractAppModule<AppInfo> {

    private final AppRestarter appRestarter = new AppRestarter();
    private final ActionBarPresenter actionBarPresenter = new DefaultActionBarPresenter();
    private final ExitAppBehaviour exitBehaviour = new ExitAppBehaviour();
    private final NotificationSupport notificationSupport = new AbstractNotificationSupport() {
    };
    private long loadedForUserId;

    public DefaultAppModule(Context applicationContext, NewNorranexRequestor requestor, AppLoadRequest appLoadRequest) {
        super(applicationContext, requestor, appLoadRequest);
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new AbstractSettingsUserCredentialsProvider() {
            @Override
            protected String getUserInfoKey() {
                return "userInfo-" + getAppId();
            }
        };
    }

    @Override
    public long getAppId() {
        return getAppLoadRequest().getAppId();
    }

    /**
     * Remembers the user that the config is loaded for (the config and its cache are per user).
     */
    void setLoadedForUser(UserLoginInfo userInfo) {
        loadedForUserId = userInfo.getID();
    }

    /**
     * @return true when the config was loaded for another user than the new one
     */
    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo newInfo) {
        UserLoginInfo info = newInfo != null ? newInfo : UserLoginInfo.EMPTY_USER;
        return getConfig() != null && info.getID() != loadedForUserId;
    }

    @Override
    public AppRestarter getAppRestarter() {
        return appRestarter;
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return DefaultProcessorUrlProvider.getInstance();
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return notificationSupport;
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return actionBarPresenter;
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return exitBehaviour;
    }
}
