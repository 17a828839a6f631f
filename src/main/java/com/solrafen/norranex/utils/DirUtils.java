package com.solrafen.norranex.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Directories: make, empty and copy.
 */
public class DirUtils {

    private static final String TAG = DirUtils.class.getSimpleName();

    private DirUtils() {
    }

    /**
     * Makes the directory and its parents when they are not there.
     */
    public static void createDirectory(File dir) {
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            if (!child.delete()) {
                Log.w(TAG, "Cannot delete " + child.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the directory with all it holds to the target, making the target when it is not there.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create directory " + targetLocation.getAbsolutePath());
            }
            String[] children = sourceLocation.list();
            if (children != null) {
                for (String child : children) {
                    copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, child), new File(targetLocation, child));
                }
            }
        } else {
            FileUtils.copy(sourceLocation, targetLocation);
        }
    }
}
