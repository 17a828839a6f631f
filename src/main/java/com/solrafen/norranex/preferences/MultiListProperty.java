/*
 * Gives keyed list access over the shared prefs: each get or put builds a new ListProperty for
 * that key with the same prefs, Gson, class and type, then delegates to its all or save. No
 * per-key state is kept between calls.
 */
package com.solrafen.norranex.preferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class MultiListProperty<T> {

    private Gson gson;
    private final Class<T> clazz;
    private final Type type;
    private final VersionedPrefs prefs;

    public MultiListProperty(VersionedPrefs prefs, Gson gson, Class<T> clazz, Type type) {
        this.prefs = prefs;
        this.gson = gson;
        this.clazz = clazz;
        this.type = type;
    }

    public List<T> get(String key) {
        ListProperty<T> listProperty = new ListProperty<T>(prefs, gson, key, clazz, type);
        return listProperty.all();
    }

    public void put(String key, List<T> value) {
        ListProperty<T> history = new ListProperty<T>(prefs, gson, key, clazz, type);
        history.save(value);
    }
}
