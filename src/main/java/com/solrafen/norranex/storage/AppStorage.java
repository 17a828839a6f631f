/*
 * Names the storage directories an app can ask for, each returned as a StorageDir; an
 * implementation may reject some of them.
 */
package com.solrafen.norranex.storage;

public interface AppStorage {
    public StorageDir root();

    public StorageDir codes();

    public StorageDir thumbnails();

    public StorageDir reports();

    public StorageDir pictures();

    public StorageDir photos();

    public StorageDir downloads();

    public StorageDir media();
}
