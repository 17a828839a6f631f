/*
 * Resolves the device's shared public folders through Environment: downloads, camera, music,
 * pictures and documents. Every folder except downloads is nested under a subfolder named by the
 * configured app label. Results are plain File paths, and nothing in this class creates them on
 * disk.
 */
package com.solrafen.norranex.storage;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ExternalAndroidStorage {

    private final String appLabel;

    public ExternalAndroidStorage(StorageConfiguration config) {
        this.appLabel = config.getAppLabel();
    }

    /**
     * Unlike the other folders, downloads is the shared directory itself, with no app-label
     * subfolder.
     */
    public File downloads() {
        return getExternalPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public File photos() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_DCIM), appLabel);
    }

    public File media() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_MUSIC), appLabel);
    }

    public File pictures() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
    }

    public File documents() {
        return new File(getDocumentsDir(), appLabel);
    }

    private File getDocumentsDir() {
        String storageDir;
        // Environment.DIRECTORY_DOCUMENTS exists only from API 19, so older devices fall back to a
        // literal folder name.
        if (Build.VERSION.SDK_INT >= 19) {
            storageDir = Environment.DIRECTORY_DOCUMENTS;
        } else {
            storageDir = "Documents";
        }
        return getExternalPublicDirectory(storageDir);
    }

    private static File getExternalPublicDirectory(String typeDirectory) {
        return Environment.getExternalStoragePublicDirectory(typeDirectory);
    }

}
