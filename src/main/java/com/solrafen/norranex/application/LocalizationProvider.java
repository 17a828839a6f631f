package com.solrafen.norranex.application;

/**
 * The app's localized strings by key.
 */
public abstract class LocalizationProvider {

    public abstract void load();

    /**
     * @return the localized string, or null when there is none for the key
     */
    public abstract String get(String key);

    public String get(String key, String defaultValue) {
        String localized = key != null ? get(key) : null;
        return localized != null ? localized : defaultValue;
    }
}
