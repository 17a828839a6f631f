/*
 * A directory that hands out File paths inside itself, either from a given name or from a name
 * derived from a URL. An int overwritePolicy chooses how a clash with an existing file is handled,
 * and get returns the directory itself.
 */
package com.solrafen.norranex.storage;

import java.io.File;

public interface StorageDir {

    public File newFile(String fileName);

    public File newFile(String fileName, int overwritePolicy);

    public File newCachedFile(String url);

    public File newCachedFile(String url, int overwritePolicy);

    public File newCachedFile(String url, String ext);

    public File newCachedFile(String url, String ext, int overwritePolicy);

    public File get();

}
