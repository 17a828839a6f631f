package com.solrafen.norranex.application;

import android.graphics.Typeface;

import java.util.Collection;

/**
 * The typefaces that the config names.
 */
public interface FontsProvider {

    /**
     * Makes the named fonts available (downloads the ones that are not cached yet).
     */
    void load(Collection<String> fonts);

    /**
     * @return the first of the named typefaces that is available, or the default typeface
     */
    Typeface getTypeFaceOneOf(String... names);

    void clearMemoryCache();
}
