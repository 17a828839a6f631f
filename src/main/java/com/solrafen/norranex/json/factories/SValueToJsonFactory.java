/*
 * Chooses a serializer for each value type, building it with the shared Config and caching it per
 * raw class. create serves from the cache or falls back to getTypeAdapter, which tests the class
 * against a chain of isAssignableFrom checks. The table, selection and form serializers also get
 * the calling Gson to handle nested content. For classes no branch accepts, null is returned
 * uncached, and Gson moves on to its other factories.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.json.adapters.values.SBooleanValueSerializer;
import com.solrafen.norranex.json.adapters.values.SCodeValueSerializer;
import com.solrafen.norranex.json.adapters.values.SFileValueSerializer;
import com.solrafen.norranex.json.adapters.values.SFormValueSerializer;
import com.solrafen.norranex.json.adapters.values.SLocationValueSerializer;
import com.solrafen.norranex.json.adapters.values.STableInputValueSerializer;
import com.solrafen.norranex.json.adapters.values.STableSelectionValueSerializer;
import com.solrafen.norranex.json.adapters.values.SValueSerializer;
import com.solrafen.norranex.json.adapters.values.SVideoValueSerializer;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.util.HashMap;
import java.util.Map;

public class SValueToJsonFactory implements TypeAdapterFactory {

    /**
     * Handed to every serializer this factory builds, so all of them share one Config instance.
     */
    private final Config config;
    /**
     * Holds one adapter per raw class once it has been resolved. Lookups for classes with no
     * serializer return null and are never stored here.
     */
    private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<Class<?>, TypeAdapter<?>>();

	public SValueToJsonFactory(Config config) {
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        TypeAdapter<T> typeAdapter;
        Class<? super T> rawType = type.getRawType();

        // The cached adapter was built with the Gson that first asked for it; a later call with
        // another Gson still gets that same instance.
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
    private <T> TypeAdapter<T> getTypeAdapter(Gson gson, Class<?> type) {
        TypeAdapter<T> typeAdapter = null;

        // First match wins, so the specific value classes must come before the SValue catch-all. A
        // type that passes several checks gets the serializer of the earliest one.
        if (SCodeValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SCodeValueSerializer(config);
        } else if (SLocationValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SLocationValueSerializer(config);
        } else if (SVideoValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SVideoValueSerializer(config);
        } else if (STableInputValue.class.isAssignableFrom(type)) {
            // These serializers take gson so they can write nested values through the same set of
            // adapters.
            typeAdapter = (TypeAdapter<T>)new STableInputValueSerializer(config, gson);
        } else if (STableSelectionValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new STableSelectionValueSerializer(config, gson);
        } else if (SBooleanValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SBooleanValueSerializer(config);
        } else if (SFileValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SFileValueSerializer(config);
        } else if (SFormValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SFormValueSerializer(config, gson);
        } else if (SValue.class.isAssignableFrom(type)) {
            typeAdapter = (TypeAdapter<T>)new SValueSerializer(config);
        }

        return typeAdapter;
    }

}
