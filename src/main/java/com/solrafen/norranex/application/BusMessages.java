package com.solrafen.norranex.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.config.UserLoginInfo;

/**
 * The events of the app's event bus (EventBus.getDefault()).
 */
public final class BusMessages {

    private BusMessages() {
    }

    /**
     * The app has been loaded (sticky; posted by AppLoaderService).
     */
    public static class AppLoadedMessage {
        public final NorranexAppModule appModule;

        public AppLoadedMessage(NorranexAppModule appModule) {
            this.appModule = appModule;
        }
    }

    /**
     * Loading the app failed (sticky; posted by AppLoaderService).
     */
    public static class AppLoadError {
        public final NorranexAppModule appModule;
        public final AppLoadRequest request;
        public final Exception exception;

        public AppLoadError(NorranexAppModule appModule, AppLoadRequest request, Exception exception) {
            this.appModule = appModule;
            this.request = request;
            this.exception = exception;
        }
    }

    /**
     * A newer config is available and the user may choose to load it (sticky; AppLoaderService).
     */
    public static class AppUpdateRequest {
        public final AppLoadRequest request;

        public AppUpdateRequest(AppLoadRequest request) {
            this.request = request;
        }
    }

    /**
     * A new version of the running app was published (sticky; the update push).
     */
    public static class RefreshAppRequestEvent {
        public final long appId;
        public final int branch;
        public final ConfigVersion appVersion;
        public final String appName;

        public RefreshAppRequestEvent(long appId, int branch, ConfigVersion appVersion, String appName) {
            this.appId = appId;
            this.branch = branch;
            this.appVersion = appVersion;
            this.appName = appName;
        }
    }

    /**
     * The app is to be loaded again with its current request (sticky), e.g. after a login.
     */
    public static class RefreshApplication {
    }

    /**
     * The user logged in or out (sticky).
     */
    public static class UserInfoChanged {
        public final UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    /**
     * A form has been put on the screen (sticky).
     */
    public static class FormStackChanged {
    }

    /**
     * The free submissions are used up: the form of the control needs a subscription.
     */
    public static class NeedSubscription {
        public final String controlId;

        public NeedSubscription(String controlId) {
            this.controlId = controlId;
        }
    }

    /**
     * The user asked to buy a product.
     */
    public static class StartPurchaseEvent {
        public final String productId;
        /**
         * "inapp" or "subs"
         */
        public final String itemType;
        public final String controlId;

        public StartPurchaseEvent(String productId, String itemType, String controlId) {
            this.productId = productId;
            this.itemType = itemType;
            this.controlId = controlId;
        }
    }

    /**
     * A new current location.
     */
    public static class UpdateLocation {
        public final Location location;
        public final Address address;

        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }
}
