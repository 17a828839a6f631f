/*
 * Maps font names to files in a "fonts" subdirectory of the given directory, creating that
 * subdirectory on construction. get and contains report only files that exist, whereas
 * createFileForFont returns the path even when nothing is there yet, so a loader can write the
 * font to it.
 */
package com.solrafen.norranex.application;

import android.util.Log;

import java.io.File;

public class AndroidFontsDiskCache implements FontsDiskCache {
    private static final String TAG = AndroidFontsDiskCache.class.getSimpleName();
    private File fontsDirectory;

    public AndroidFontsDiskCache(File fontsDirectory) {
        // mkdir creates only this last level, so the parent directory must already exist; its
        // result is not checked.
        this.fontsDirectory = new File(fontsDirectory, "fonts");
        if (!this.fontsDirectory.exists()) {
            this.fontsDirectory.mkdir();
        }
    }

    @Override
    public File get(String typefaceName) {
        File file = getTypefaceFile(typefaceName);
        if (file != null && !file.exists()) {
            file = null;
        }
        return file;
    }

    @Override
    public boolean contains(String typefaceName) {
        File typefaceFile = getTypefaceFile(typefaceName);
        return typefaceFile != null && typefaceFile.exists();
    }

    @Override
    public File createFileForFont(String fontName) {
        return getTypefaceFile(fontName);
    }

    private File getTypefaceFile(String typefaceName) {
        File file = null;
        try {
            // File(File, String) throws NullPointerException for a null name; catching it makes a
            // null name yield null rather than fail.
            file = new File(fontsDirectory, typefaceName);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return file;
    }
}
