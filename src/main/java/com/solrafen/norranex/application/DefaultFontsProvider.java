/*
 * Downloads the fonts the config names into the disk cache, one file per name, from the config's
 * fonts URL. One OkHttp client serves the whole batch. Each failure is logged for its font and
 * does not stop the others.
 */
package com.solrafen.norranex.application;

import android.util.Log;

import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.HttpClientFactory;

import java.io.File;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Fonts from the config's "fontsUrl": each font is the file "NAME.ttf" there, downloaded once into the
 * disk cache. A font that can't be had is left to the default typeface.
 */
public class DefaultFontsProvider extends AbstractFontProvider {
    private static final String TAG = DefaultFontsProvider.class.getSimpleName();

    private final String fontsUrl;

    public DefaultFontsProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache, String fontsUrl) {
        super(memoryCache, diskCache);
        this.fontsUrl = fontsUrl;
    }

    @Override
    protected void loadFonts(Collection<String> fontNames, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        HttpUrl baseUrl = fontsUrl != null ? HttpUrl.parse(fontsUrl) : null;
        // Nothing is fetched when the URL is missing or HttpUrl.parse rejects it, or when no names
        // are asked for.
        if (baseUrl == null || fontNames.isEmpty()) {
            return;
        }
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();
        for (String fontName : fontNames) {
            File fontFile = diskCache.createFileForFont(fontName);
            if (fontFile == null) {
                continue;
            }
            // The name plus ".ttf" is added as one encoded path segment, so a base ending in
            // "/fonts" and the name NAME give ".../fonts/NAME.ttf".
            HttpUrl fontUrl = baseUrl.newBuilder().addPathSegment(fontName + ".ttf").build();
            try {
                FileDownloader.download(fontUrl, fontFile, httpClient);
            } catch (Exception e) {
                Log.e(TAG, "Font " + fontName + " not loaded: " + e.getMessage());
                // The file is deleted after a failure, so no partly written font stays in the
                // cache.
                fontFile.delete();
            }
        }
    }
}
