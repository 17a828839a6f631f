package com.solrafen.norranex.application;

import java.io.File;

/**
 * Font files by typeface name.
 */
public interface FontsDiskCache {

    /**
     * @return the font file, or null when it is not cached
     */
    File get(String typefaceName);

    boolean contains(String typefaceName);

    /**
     * @return the file that a downloaded font is to be written to
     */
    File createFileForFont(String fontName);
}
