/*
 * Maps a source URL to a file name; StorageDirImpl treats a null result as no file.
 */
package com.solrafen.norranex.storage;

public interface FilenameGenerator {

    public String generate(String sourceUrl);

}
