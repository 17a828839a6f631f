/*
 * Picks the base directories for app-private storage once, at construction. Root and cache prefer
 * external app-specific storage when it is mounted and fall back to internal storage; the internal
 * files directory is added as a third base. The paths are cached in fields, so a later change in
 * mount state is not seen.
 */
package com.solrafen.norranex.storage;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class InternalAndroidStorage {

    private StorageConfiguration configuration;
    private File rootDir;
    private File internalDir;
    private File cacheDir;

    /**
     * The fields are assigned after configuration because each getter reads the application
     * context from it.
     */
    public InternalAndroidStorage(StorageConfiguration config) {
        configuration = config;
        rootDir = getRootDir();
        internalDir = getInternalDir();
        cacheDir = getExternalPrivateCacheDir();
    }

    public File root() {
        return rootDir;
    }

    public File cache() {
        return cacheDir;
    }

    public File internal() {
        return internalDir;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * On external storage the root is a package-named subfolder of the app's external files dir.
     * getExternalFilesDir can return null; that case, like an unmounted volume, falls back to the
     * internal getFilesDir with no package subfolder.
     */
    private File getRootDir() {
        File result = null;
        if (isExternalStorageWritable()) {
            File appRoot = configuration.getApplicationContext().getExternalFilesDir(null);
            if (appRoot != null) {
                result = new File(appRoot, configuration.getApplicationContext().getPackageName());
            }
        }
        if (result == null) {
            result = configuration.getApplicationContext().getFilesDir();
        }
        return result;
    }

    /**
     * getExternalCacheDirs can list several volumes, and only the first entry is used. A null
     * array, an empty array or a null first entry all fall back to the internal getCacheDir.
     */
    private File getExternalPrivateCacheDir() {
        File result = null;
        if (isExternalStorageWritable()) {
            File[] dirs = ContextCompat.getExternalCacheDirs(configuration.getApplicationContext());
            if (dirs != null && dirs.length > 0) {
                result = dirs[0];
            }
        }
        if (result == null) {
            result = configuration.getApplicationContext().getCacheDir();
        }
        return result;
    }

    private File getInternalDir() {
        return configuration.getApplicationContext().getFilesDir();
    }

}
