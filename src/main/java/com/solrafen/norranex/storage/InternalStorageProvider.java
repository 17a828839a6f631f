/*
 * Lazily created singleton that owns the internal AppStorage: init builds it from a
 * StorageConfiguration and getAppStorage hands it out. init must run before getAppStorage, which
 * otherwise throws IllegalStateException.
 */
package com.solrafen.norranex.storage;

public class InternalStorageProvider {
    private static volatile InternalStorageProvider instance;

    public static InternalStorageProvider getInstance() {
        if (instance == null) {
            synchronized (InternalStorageProvider.class) {
                if (instance == null) {
                    instance = new InternalStorageProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Stays null until init runs; getAppStorage checks for null to detect that init was never
     * called.
     */
    private InternalAppStorage INTERNAL_STORAGE = null;

    private InternalStorageProvider() {
    }

    /**
     * Each call builds a new storage, replaces the previous one and runs mkdirs again for every
     * directory.
     */
    public synchronized void init(StorageConfiguration config) {
        InternalAndroidStorage androidStorage = new InternalAndroidStorage(config);
        INTERNAL_STORAGE = new InternalAppStorage(androidStorage, config.getAppKey(), config.getFilenameGenerator());
    }

    public AppStorage getAppStorage() {
        if (INTERNAL_STORAGE == null) {
            throw new IllegalStateException("InternalStorageProvider is not initialized. Call init first");
        }
        return INTERNAL_STORAGE;
    }
}
