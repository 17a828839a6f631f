/*
 * Backs StorageDir with a File directory that is created on construction. newFile resolves names
 * under that directory according to overwritePolicy. The newCachedFile variants turn a URL into a
 * name through the FilenameGenerator, append an extension taken from the URL, then go through
 * newFile. Only paths are produced; apart from deleting clashing files, no file content is touched
 * here.
 */
package com.solrafen.norranex.storage;

import android.net.Uri;

import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

class StorageDirImpl implements StorageDir {

    private final File root;

    private final FilenameGenerator generator;

    public StorageDirImpl(File root, FilenameGenerator gen) {
        this.root = root;
        this.generator = gen;
        // mkdirs also creates missing parents, so a nested path like root/DEFAULT/codes appears in
        // one call.
        root.mkdirs();
    }

    @Override
    public File newFile(String fileName) {
        return newFile(fileName, 0);
    }

    /**
     * Policy 0 deletes a clashing file, policy 1 picks a fresh numbered name, and any other value
     * returns the plain path untouched.
     */
    @Override
    public File newFile(String fileName, int overwritePolicy) {
        File candidateFile;
        switch (overwritePolicy) {
            case 0:
                // replace any existing file with the same name
                candidateFile = new File(get(), fileName);
                // The delete happens as soon as the path is requested, not when something is later
                // written to it.
                if (candidateFile.exists()) {
                    candidateFile.delete();
                }
                break;
            case 1:
                // pick a free name by appending a "(n)" suffix
                candidateFile = getNearestAvailableFileWithName(fileName);
                break;
            // Any other policy, e.g. 2, keeps an existing file and returns its path, so the caller
            // may read or overwrite it.
            default:
                candidateFile = new File(get(), fileName);
        }
        return candidateFile;
    }

    /**
     * Tries the name first, then name(1), name(2) and so on until a path does not exist. With
     * report.pdf and report(1).pdf present, it returns report(2).pdf. A name without an extension
     * gets no trailing dot.
     */
    private File getNearestAvailableFileWithName(String fileName) {
        String filename = Files.getNameWithoutExtension(fileName);
        String ext = Files.getFileExtension(fileName);
        File candidateFile = new File(root, fileName);
        int number = 1;
        while (candidateFile.exists()) {
            candidateFile = new File(root,
                    filename + "(" + number + ")" + (StringUtils.isNotEmpty(ext) ? "." + ext : ""));
            number++;
        }
        return candidateFile;
    }

    @Override
    public File newCachedFile(String sourceUrl) {

        return newCachedFile(sourceUrl, getFileExtension(sourceUrl));
    }

    private String getFileExtension(String sourceUrl) {
        String ext;
        if (sourceUrl != null && sourceUrl.startsWith("http")) {
            Uri uri = Uri.parse(sourceUrl);
            String path = uri.getPath();
            ext = FilenameUtils.getExtension(path);
        } else {
            ext = FilenameUtils.getExtension(sourceUrl);
        }
        return ext;
    }

    @Override
    public File newCachedFile(String sourceUrl, int overwritePolicy) {

        return newCachedFile(sourceUrl, getFileExtension(sourceUrl), overwritePolicy);

    }

    /**
     * This overload always uses policy 0, so an existing cached file with the same name is
     * deleted. A generator that returns null yields null instead of a File.
     */
    @Override
    public File newCachedFile(String sourceUrl, String ext) {
        File result;
        String name = this.generator.generate(sourceUrl);
        if (name == null) {
            result = null;
        } else {
            // isNotBlank skips the dot for a null, empty or whitespace extension, so a generated
            // name plus "jpg" becomes name.jpg, while a blank extension leaves the bare name.
            if (StringUtils.isNotBlank(ext)) {
                name += "." + ext;
            }
            result = newFile(name, 0);
        }
        return result;
    }

    /**
     * Same as the overload above, except that the caller's overwritePolicy is passed through to
     * newFile.
     */
    @Override
    public File newCachedFile(String sourceUrl, String ext, int overwritePolicy) {
        File result;
        String name = this.generator.generate(sourceUrl);
        if (name == null) {
            result = null;
        } else {
            if (StringUtils.isNotBlank(ext)) {
                name += "." + ext;
            }
            result = newFile(name, overwritePolicy);
        }
        return result;
    }

    @Override
    public File get() {
        return root;
    }

    /**
     * Nests dirName under root; the constructor then creates the new directory.
     */
    public static StorageDir create(File root, String dirName, FilenameGenerator generator) {
        return new StorageDirImpl(new File(root, dirName), generator);
    }

}
