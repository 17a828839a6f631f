/*
 * Lays out the app's private directory tree as an AppStorage and creates every directory in the
 * constructor. root and cache are the appKey subfolders of InternalAndroidStorage's root and
 * cache. fonts and htmlBundles sit under cache, config and update sit directly under the internal
 * files dir, and the content folders sit under root.
 */
package com.solrafen.norranex.storage;

import java.io.File;

public class InternalAppStorage implements AppStorage {

    private StorageDir root;

    private StorageDir cache;
    private StorageDir config;
    private StorageDir update;

    private StorageDir fonts;
    private StorageDir htmlBundles;

    private StorageDir codes;
    private StorageDir thumbnails;
    private StorageDir reports;

    private StorageDir pictures;

    private StorageDir photos;

    private StorageDir media;

    /**
     * Order matters: root and cache must be built before the lines that call their get() to nest
     * subfolders. With the default appKey "DEFAULT" on external storage, codes resolves to
     * <external files>/<package>/DEFAULT/codes.
     */
    InternalAppStorage(InternalAndroidStorage androidStorage, String appKey, FilenameGenerator generator) {
        root = createStorageDir(androidStorage.root(), appKey, generator);

        cache = createStorageDir(androidStorage.cache(), appKey, generator);
        // config and update ignore appKey, so every configuration shares these two directories.
        config = createStorageDir(androidStorage.internal(), "config", generator);
        update = createStorageDir(androidStorage.internal(), "update", generator);

        fonts = createStorageDir(cache.get(), "fonts", generator);
        htmlBundles = createStorageDir(cache.get(), "htmlBundles", generator);

        codes = createStorageDir(root.get(), "codes", generator);
        thumbnails = createStorageDir(root.get(), "thumbnails", generator);
        reports = createStorageDir(root.get(), "reports", generator);
        pictures = createStorageDir(root.get(), "pictures", generator);
        photos = createStorageDir(root.get(), "photos", generator);
        media = createStorageDir(root.get(), "media", generator);
    }

    @Override
    public StorageDir root() {
        return root;
    }

    @Override
    public StorageDir codes() {
        return codes;
    }

    @Override
    public StorageDir thumbnails() {
        return thumbnails;
    }

    @Override
    public StorageDir reports() {
        return reports;
    }

    @Override
    public StorageDir pictures() {
        return pictures;
    }

    @Override
    public StorageDir photos() {
        return photos;
    }

    /**
     * downloads has no folder of its own and returns the appKey cache directory.
     */
    @Override
    public StorageDir downloads() {
        return cache;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    private StorageDir createStorageDir(File rootDir, String dirName, FilenameGenerator generator) {
        return dirName.isEmpty() ? new StorageDirImpl(rootDir, generator) : StorageDirImpl.create(rootDir, dirName, generator);
    }
}
