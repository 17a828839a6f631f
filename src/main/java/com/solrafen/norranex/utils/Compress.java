/*
 * Writes every listed file into one new zip file, copying each one through a buffer of BUFFER
 * bytes.
 */
package com.solrafen.norranex.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts files into a zip file, each under its own name.
 */
public class Compress {

    private static final String TAG = Compress.class.getSimpleName();
    private static final int BUFFER = 2048;

    private final String[] files;
    private final String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() {
        // The resources close themselves; an IOException on any file ends the whole run, and it is
        // logged but not rethrown.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] data = new byte[BUFFER];
            for (String file : files) {
                try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER)) {
                    // For example, "/a/b.txt" becomes "b.txt", and a path without a slash keeps
                    // its whole name; two files with the same name make putNextEntry throw.
                    out.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf('/') + 1)));
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Zip failed: " + zipFile, e);
        }
    }
}
