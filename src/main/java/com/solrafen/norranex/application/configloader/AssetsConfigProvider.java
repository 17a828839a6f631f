/*
 * Supplies the bundled configuration from the app's assets. The version comes from a string
 * resource parsed as a long. The config text is read from an encrypted asset file, decrypted on
 * first use and then kept in memory. The file is picked by device type, falling back to the entry
 * at index 0 of Config.configFiles.
 */
package com.solrafen.norranex.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.utils.Encryptor;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class AssetsConfigProvider extends ConfigProvider {
    private static final String TAG = AssetsConfigProvider.class.getSimpleName();
    private WeakReference<Context> contextWeakReference = null;
    private String configString = null;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();

    public AssetsConfigProvider(Context context) {
        this.contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        String versionString = contextWeakReference.get().getResources().getString(R.string.appVersion);
        // Long.parseLong throws NumberFormatException if the resource is not a plain integer.
        long appVersion = Long.parseLong(versionString);
        return new ConfigVersion(appVersion);
    }

    @Override
    public String getConfig() throws Exception {
        // Once the weakly held context has been collected, this returns the cached string, which
        // is null if nothing was loaded yet.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager assets = contextWeakReference.get().getAssets();
            String configFileName = getConfigFileName(assets);
            configString = Encryptor.DecryptConfig(assets, configFileName);
        }
        return configString;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public static String getConfigFileName(AssetManager assets) throws IOException {
        int deviceType = Utils.getDeviceType();
        String configFileName = Config.configFiles.get(deviceType);
        String[] configs = assets.list("config");
        String fileToShow = Config.configFiles.get(0);
        // If the device-type file is not among the listed assets, or assets.list returned null,
        // the index 0 file is used.
        if (ArrayUtils.contains(configs, configFileName)) {
            fileToShow = configFileName;
        }
        return "config/" + fileToShow;
    }
}
