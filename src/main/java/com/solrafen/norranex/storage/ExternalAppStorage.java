/*
 * Exposes the external public folders as an AppStorage. Each supported folder is built once in the
 * constructor from ExternalAndroidStorage and then returned as is. root, codes and thumbnails have
 * no external counterpart and throw UnsupportedOperationException, so callers may use only
 * reports, pictures, photos, downloads and media.
 */
package com.solrafen.norranex.storage;

import java.io.File;

public class ExternalAppStorage implements AppStorage {

    private StorageDir reports;

    private StorageDir pictures;

    private StorageDir photos;

    private StorageDir downloads;

    private StorageDir media;

    /**
     * Building a StorageDirImpl calls mkdirs, so all five directories are created eagerly here;
     * reports lives under the documents folder. appKey adds one more subfolder, e.g. pictures ends
     * up at Pictures/<label>/<appKey>.
     */
    ExternalAppStorage(ExternalAndroidStorage androidStorage, String appKey, FilenameGenerator generator) {
        reports = createStorageDir(androidStorage.documents(), appKey, generator);
        pictures = createStorageDir(androidStorage.pictures(), appKey, generator);
        photos = createStorageDir(androidStorage.photos(), appKey, generator);
        downloads = createStorageDir(androidStorage.downloads(), appKey, generator);
        media = createStorageDir(androidStorage.media(), appKey, generator);
    }

    /**
     * Callers must not ask external storage for root, codes or thumbnails; these three calls fail
     * at runtime rather than returning null.
     */
    @Override
    public StorageDir root() {
        throw new UnsupportedOperationException("External storage does not support operation root()");
    }

    @Override
    public StorageDir codes() {
        throw new UnsupportedOperationException("External storage does not support operation codes()");
    }

    @Override
    public StorageDir thumbnails() {
        throw new UnsupportedOperationException("External storage does not support operation thumbnails()");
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

    @Override
    public StorageDir downloads() {
        return downloads;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    /**
     * An empty dirName makes the StorageDir use rootDir itself instead of a subfolder; a null
     * dirName would throw on isEmpty.
     */
    private StorageDir createStorageDir(File rootDir, String dirName, FilenameGenerator generator) {
        return dirName.isEmpty() ? new StorageDirImpl(rootDir, generator) : StorageDirImpl.create(rootDir, dirName, generator);
    }
}
