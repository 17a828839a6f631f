/*
 * Fetches app info from the server for signed-in users and falls back to a locally stored JSON
 * copy when the server yields nothing. getAppInfo drives the flow: loadFromServer extracts the
 * "info" object from the response and maps it with fromJson. A non-null result is written back
 * through cachedAppInfo into the AppInfoCache under getAppKey, while a null result triggers
 * loadFromCache. Subclasses supply the command, requestor, user, key and JSON mapping.
 */
package com.solrafen.norranex.application;

import android.util.Log;

import com.google.gson.JsonParser;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppInfoCommand;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;

import java.io.IOException;

public abstract class AbstractAppInfoLoader<T extends AppInfo> implements AppInfoLoader {
    private static final String TAG = AbstractAppInfoLoader.class.getSimpleName();
    private AppInfoCache appInfoCache = new AppInfoCache();

    public T getAppInfo() throws NorranexApiException {
        // A null result here means an anonymous user or an IO or network failure; API errors
        // propagate instead, so the cache is not consulted for them.
        T appInfo = loadFromServer();
        if (appInfo == null) {
            appInfo = loadFromCache();
        } else {
            cachedAppInfo(appInfo);
        }
        return appInfo;
    }

    protected T loadFromServer() throws NorranexApiException {
        UserLoginInfo userInfo = getUserInfo();
        T appInfo = null;
        // Anonymous users skip the request, so the result stays null and getAppInfo reads the
        // cache.
        if (!userInfo.isAnonymous()) {
            try {
                GetAppInfoCommand getAppInfoCommand = createAppInfoCommand();
                String appInfoString = getRequestor().getAppInfo(getAppInfoCommand);
                // Expects a response shaped like {"info": {...}}; only the inner object reaches
                // fromJson, and the same shape is what gets cached and later read back.
                String newAppInfo = new JsonParser().parse(appInfoString).getAsJsonObject().getAsJsonObject("info").toString();
                appInfo = fromJson(newAppInfo);
            } catch (NorranexApiException e) {
                Log.e(TAG, e.getMessage(), e);
                throw e;
            } catch (IOException | NetworkException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return appInfo;
    }

    protected T loadFromCache() {
        String appKey = getAppKey();
        String appInfoString = appInfoCache.load(appKey);
        // Returns null when nothing was ever stored for this key.
        return appInfoString == null ? null : fromJson(appInfoString);
    }

    protected void cachedAppInfo(T appInfo) {
        String appInfoString = toJson(appInfo);
        // When toJson yields null nothing is written, so any older cached copy stays in place.
        if (appInfoString != null) {
            String appKey = getAppKey();
            appInfoCache.store(appInfoString, appKey);
        }
    }

    public abstract GetAppInfoCommand createAppInfoCommand();

    protected abstract T fromJson(String json);

    protected abstract String getAppKey();

    protected abstract NewNorranexRequestor getRequestor();

    protected abstract UserLoginInfo getUserInfo();


    protected abstract String toJson(T appInfo);
}
