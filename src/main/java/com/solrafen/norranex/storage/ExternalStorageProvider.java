/*
 * Holds a lazily created singleton whose init builds the external storage from a configuration and
 * keeps it in a private field. Calling init again replaces the stored storage.
 */
package com.solrafen.norranex.storage;

public class ExternalStorageProvider {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ExternalStorageProvider instance;

    public static ExternalStorageProvider getInstance() {
        if (instance == null) {
            synchronized (ExternalStorageProvider.class) {
                if (instance == null) {
                    instance = new ExternalStorageProvider();
                }
            }
        }
        return instance;
    }

    private ExternalAppStorage EXTERNAL_STORAGE = null;

    private ExternalStorageProvider() {
    }

    /**
     * Synchronized, so concurrent calls each build a whole storage; the last call to run wins.
     */
    public synchronized void init(StorageConfiguration config) {
        ExternalAndroidStorage androidStorage = new ExternalAndroidStorage(config);
        EXTERNAL_STORAGE = new ExternalAppStorage(androidStorage, config.getAppKey(), config.getFilenameGenerator());
    }

}
