/*
 * Persists the config in SharedPreferences under the keys config, versionObject and forceUpdate,
 * with the version stored as Gson JSON. Writes use apply, so the in-memory preferences change at
 * once and the disk write is queued.
 */
package com.solrafen.norranex.application.configloader;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public class SettingsConfigCache implements ConfigCache {
	private SharedPreferences preferences;

	public SettingsConfigCache(SharedPreferences configPreferences) {
		this.preferences = configPreferences;
	}

	@Override
	public void store(String rawConfig, ConfigVersion version, boolean needForceUpdate) {
        String configVersionString = serializeConfigVersion(version);
        // Null or empty config text clears all three keys instead of storing them, so the cache
        // then reads as empty.
        if (StringUtils.isNotEmpty(rawConfig)) {
            preferences.edit()
                    .putString("config", rawConfig)
                    .putString("versionObject", configVersionString)
                    .putBoolean("forceUpdate", needForceUpdate)
                    .apply();
        } else {
            clear();
        }
    }

    @Override
    public String restore() {
        return preferences.getString("config", null);
    }

    @Override
    public ConfigVersion getVersion() {
        ConfigVersion configVersion = null;
        String configVersionString = preferences.getString("versionObject", null);
        if (StringUtils.isNotEmpty(configVersionString)) {
            configVersion = deserializeConfigVersion(configVersionString);
        }
        // fall back to the plain numeric version key
        if (configVersion == null) {
            int appVersion = preferences.getInt("configVersion", -1);
            configVersion = new ConfigVersion(appVersion);
        }
        return configVersion;
    }

    @Override
	public boolean isEmpty() {
		// Only the config key decides emptiness; version keys on their own do not count.
		return !preferences.contains("config");
	}

	@Override
	public void clear() {
        preferences
                .edit()
                .remove("versionObject")
                .remove("config")
                .remove("forceUpdate")
                .apply();
	}

	private String serializeConfigVersion(ConfigVersion version) {
        Gson gson = createGson();
        return gson.toJson(version);
    }

    private ConfigVersion deserializeConfigVersion(String configVersionString) {
        Gson gson = createGson();
        return gson.fromJson(configVersionString, ConfigVersion.class);
    }

    private Gson createGson() {
        return new Gson();
    }
}
