/*
 * Picks the Gson adapter for the config model's types, caching it by raw class. Gson calls create
 * for each type it meets, create checks the cache, and on a miss getTypeAdapter tests the class
 * against a fixed list. When no branch matches, null is returned and nothing is cached, so Gson
 * goes on to its other factories.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.themes.NavigationTheme;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.json.adapters.common.NavigationSettingsTypeAdapter;
import com.solrafen.norranex.json.adapters.controls.AdvancedLabelTypeAdapter;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.json.adapters.themes.ColorTypeAdapter;
import com.solrafen.norranex.json.adapters.themes.NavigationThemeTypeAdapter;

import java.util.HashMap;
import java.util.Map;

public class ConfigAdapterFactory implements TypeAdapterFactory {
	/**
	 * Keyed by raw class, so every generic form of one class shares an adapter. Null results are
	 * never stored, so unsupported classes are checked again on each call.
	 */
	private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<Class<?>, TypeAdapter<?>>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        TypeAdapter<T> typeAdapter;
        // Generic arguments are dropped here; a List<Foo> and a List<Bar> look up the same key.
        Class<? super T> rawType = type.getRawType();

        if (serializersCache.containsKey(rawType)) {
            typeAdapter = (TypeAdapter<T>)serializersCache.get(rawType);
        } else {
            typeAdapter = getTypeAdapter(gson, rawType);
            if (null != typeAdapter) {
                serializersCache.put(rawType, typeAdapter);
            }
        }

        return typeAdapter;
    }

    @SuppressWarnings("unchecked")
    private <T> TypeAdapter<T> getTypeAdapter(Gson delegateGson, Class<?> type) {
        TypeAdapter<T> typeAdapter = null;

        // Branches are tried in order and the first match wins, so a class assignable to two
        // listed types gets the earlier adapter. boolean.class only matches the primitive itself.
        if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new BooleanAdapter();
        } else if (Color.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new ColorTypeAdapter();
        } else if (AdvancedLabel.class.isAssignableFrom(type)) {
            // Passes the calling Gson on so the adapter can hand nested values back to it.
            typeAdapter = (TypeAdapter<T>)new AdvancedLabelTypeAdapter(delegateGson);
        } else if (NavigationSettings.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new NavigationSettingsTypeAdapter();
        } else if (NavigationTheme.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new NavigationThemeTypeAdapter(delegateGson);
        }

        return typeAdapter;
    }

}
