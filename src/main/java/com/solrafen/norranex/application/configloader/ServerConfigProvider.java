/*
 * Base for config sources fetched from the server. Subclasses build the config request and the
 * version request, and this class runs them and keeps the results. The version is held in a
 * TimeCachedValue and is re-requested only when that holder returns null. The config text is
 * fetched once and then reused for the life of the object.
 */
package com.solrafen.norranex.application.configloader;

import android.util.Log;

import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.utils.TimeCachedValue;

import java.io.IOException;

public abstract class ServerConfigProvider extends ConfigProvider {
    private static final String TAG = ServerConfigProvider.class.getSimpleName();

    private final NewNorranexRequestor requestor;
    private final long appDbId;
    private final String iTunesVersion;
    private final boolean isPreview;
    private String configString;
    private TimeCachedValue<ConfigVersion> version = new TimeCachedValue<ConfigVersion>(10L);

    public ServerConfigProvider(NewNorranexRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
    }

    @Override
    public synchronized ConfigVersion getVersion() {
        ConfigVersion v = this.version.get();
        if (v == null) {
            try {
                ConfigVersion appVersionResult = requestAppVersionFromServer();
                // A null answer leaves the holder untouched, so the next call asks the server
                // again.
                if (appVersionResult != null) {
                    this.version.update(appVersionResult);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // After an I/O failure, null is stored and the method returns whatever the holder
                // then yields.
                this.version.update(null);
            }
        }
        return this.version.get();
    }

    @Override
    public String getConfig() throws Exception {
        // A failed load throws and leaves configString null, so the next call retries; a null
        // response is not kept either.
        if (configString == null) {
            configString = loadConfigFromServer();
        }
        return configString;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    protected abstract GetAppConfigCommand createServerCommand();

    protected abstract ConfigVersion requestAppVersionFromServer() throws IOException;

    protected String loadConfigFromServer() throws Exception {
       GetAppConfigCommand command = createServerCommand();
       SyncCallResult result = requestor.getAppConfigExt(command);

        final NetworkException exception = result.exception;
        // An error without an exception object falls through and returns validResponse as is.
        if (result.hasError() && exception != null) {
            throw exception;
        } else {
            return result.validResponse;
        }
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }

    protected String getiTunesVersion() {
        return iTunesVersion;
    }

    protected long getAppDbId() {
        return appDbId;
    }
}
