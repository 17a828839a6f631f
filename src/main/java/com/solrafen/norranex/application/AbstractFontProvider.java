/*
 * Resolves typefaces by name through a memory cache backed by a disk cache of font files, and
 * triggers loading of fonts not yet present. load drops names that are null, already cached or the
 * "Default" placeholder, and passes the rest to the subclass's loadFonts together with both
 * caches. getTypeFaceOneOf tries names in order, checking memory first, then decoding the disk
 * file and promoting it into memory, and ends with the platform default typeface.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.Collection;

public abstract class AbstractFontProvider implements FontsProvider {
    private static final String TAG = AbstractFontProvider.class.getSimpleName();


    private FontsMemoryCache memoryCache;
    private FontsDiskCache diskCache;

    public AbstractFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    @Override
    public void load(Collection<String> fonts) {
        // Guava's Collections2.filter returns a live filtered view, so these cache checks run when
        // loadFonts iterates it, not at this point.
        Collection<String> notLoadedFonts =
                Collections2.filter(fonts,
                        new Predicate<String>() {
                            @Override
                            public boolean apply(String typefaceName) {
                                // "Default" is never loaded because lookups rewrite it to
                                // "Verdana".
                                return typefaceName != null
                                        && !memoryCache.contains(typefaceName)
                                        && !diskCache.contains(typefaceName)
                                        && !"Default".equals(typefaceName);
                            }
                        });
        loadFonts(notLoadedFonts, memoryCache, diskCache);
    }

    private Typeface getTypefaceByName(String typefaceName) {
        // A request for "Default" is served by whatever is cached under "Verdana".
        if ("Default".equals(typefaceName)) {
            typefaceName = "Verdana";
        }

        Typeface typeface = memoryCache.get(typefaceName);
        if (typeface == null) {
            typeface = loadFromDiskCache(typefaceName);
        }
        return typeface;
    }

    protected Typeface loadFromDiskCache(String typefaceName) {
        Typeface typeface = null;
        File typefaceFile = diskCache.get(typefaceName);
        // Only an existing file is decoded; a decode failure is logged and yields null, so the
        // caller moves on to the next candidate name.
        if (typefaceFile != null && typefaceFile.exists()) {
            try {
                typeface = Typeface.createFromFile(typefaceFile);
                // Keeping the decoded typeface in memory lets later lookups skip reading the file.
                memoryCache.put(typefaceName, typeface);
            } catch (Exception ex) {
                Log.e(TAG, "Couldn't load typeface from disk cache: " + ex.getMessage());
            }
        }
        return typeface;
    }

    @Override
    public Typeface getTypeFaceOneOf(String... names) {
        Typeface typeface = null;
        // Example: with names (null, "A", "B"), null is skipped, "A" is returned if found,
        // otherwise "B", otherwise Typeface.DEFAULT; an empty argument list also gives
        // Typeface.DEFAULT.
        for (String typefaceName : names) {
            if (typefaceName != null) {
                typeface = getTypefaceByName(typefaceName);
                if (typeface != null) {
                    break;
                }
            }
        }
        return typefaceOrDefault(typeface);
    }

    @Override
    public void clearMemoryCache() {
        memoryCache.clear();
    }


    private Typeface typefaceOrDefault(Typeface typeface) {
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    /**
     * Receives only names not yet in either cache, along with both caches for storing the results.
     */
    protected abstract void loadFonts(Collection<String> fontNames, FontsMemoryCache memoryCache,
                                      FontsDiskCache diskCache);
}
