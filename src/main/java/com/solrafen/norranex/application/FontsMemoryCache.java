/*
 * A name-to-Typeface map in which every method locks the instance, so calls from different threads
 * don't interleave.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces already made from their files, by name.
 */
public class FontsMemoryCache {

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public synchronized boolean contains(String typefaceName) {
        // Tests the key only, so a name stored with a null typeface still counts as present.
        return typefaces.containsKey(typefaceName);
    }

    public synchronized Typeface get(String typefaceName) {
        return typefaces.get(typefaceName);
    }

    public synchronized void put(String typefaceName, Typeface typeface) {
        typefaces.put(typefaceName, typeface);
    }

    public synchronized void clear() {
        typefaces.clear();
    }
}
