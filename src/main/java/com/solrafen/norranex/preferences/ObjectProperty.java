/*
 * Stores one object as a Gson JSON string under a fixed key in the owner's SharedPreferences,
 * returning null when nothing readable is stored.
 */
package com.solrafen.norranex.preferences;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
class ObjectProperty<T> {

    private final String TAG;
    private VersionedPrefs prefs;
    private Gson gson;
    private final String key;
    private final Class<T> clazz;

    public ObjectProperty(VersionedPrefs prefs, Gson gson, String key, Class<T> clazz) {
        this.prefs = prefs;
        this.gson = gson;
        this.key = key;
        this.clazz = clazz;
        TAG = "ObjectProperty<" + clazz.getSimpleName() + ">";
    }

    /**
     * A missing or blank value returns null; malformed JSON is logged under TAG and also returns
     * null instead of throwing.
     */
    public T get() {
        Object result = null;
        SharedPreferences settings = prefs.getSharedPreferences();
        String value = settings.getString(key, null);

        if (StringUtils.isNotBlank(value)) {
            try {
                result = gson.fromJson(value, clazz);
            } catch (JsonSyntaxException exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }
        return (T) result;
    }

    /**
     * Overwrites the stored JSON asynchronously via apply.
     */
    public void set(T value) {
        prefs.getSharedPreferences().edit().putString(key, gson.toJson(value)).apply();
    }
}
