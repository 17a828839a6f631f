/*
 * Stores a list of Gson-serialized items as one JSON string under a fixed key in the owner's
 * SharedPreferences. Each operation reads the whole list with all, changes it in memory and writes
 * the whole list back with save, so items never share state across calls. Equality for add and
 * delete is by toString rather than equals.
 */
package com.solrafen.norranex.preferences;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
class ListProperty<T> {

    private final String TAG;
    private VersionedPrefs prefs;
    private Gson gson;
    private final String key;
    private final Type type;

    public ListProperty(VersionedPrefs prefs, Gson gson, String key, Class<T> clazz, Type type) {
        this.prefs = prefs;
        this.gson = gson;
        this.key = key;
        this.type = type;
        TAG = "ListProperty<" + clazz.getSimpleName() + ">";
    }

    /**
     * item must be non-null because its toString is called; only the first matching entry is
     * removed.
     */
    public void delete(final T item) {
        List<T> items = all();
        if(items.isEmpty()) {
            return;
        }
        for (T existingItem : items) {
            if (existingItem.toString().equals(item.toString())) {
                // Removing inside the for-each loop is safe only because the method returns right
                // after, before the iterator advances.
                items.remove(existingItem);
                save(items);
                return;
            }
        }
    }

    /**
     * Duplicates by toString are skipped, so adding the same item twice leaves one entry.
     */
    public void add(final T item) {
        List<T> items = all();
        for (T existingItem : items) {
            if (existingItem.toString().equals(item.toString())) {
                // already stored
                return;
            }
        }
        items.add(item);
        save(items);
    }

    /**
     * Replaces the entire stored list; apply writes it asynchronously.
     */
    public void save(List<T> items) {
        SharedPreferences settings = prefs.getSharedPreferences();

        SharedPreferences.Editor editor = settings.edit();

        String sAddresses = gson.toJson(items);
        editor.putString(key, sAddresses);

        editor.apply();
    }

    /**
     * A missing or blank value yields a new empty ArrayList; otherwise the JSON is parsed with the
     * full generic type, since the element class alone cannot describe a list.
     */
    public List<T> all() {
        SharedPreferences settings = prefs.getSharedPreferences();
        String sAddresses = settings.getString(key, null);
        ArrayList<T> addresses = new ArrayList<T>();
        if (StringUtils.isNotBlank(sAddresses)) {
            addresses = gson.fromJson(sAddresses, type);
        }
        return addresses;
    }
}
