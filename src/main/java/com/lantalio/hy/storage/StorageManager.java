/*
 * Holds the one storage controler the host app sets, in an eagerly created singleton; the field is
 * volatile so a value set on one thread is seen on others.
 */
package com.lantalio.hy.storage;

/**
 * Holds the host app's storage controler.
 */
public class StorageManager {

    private static final StorageManager instance = new StorageManager();

    private volatile IHyStorageControler hyStorageControler;

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return instance;
    }

    public void setHyStoregeControler(IHyStorageControler controler) {
        this.hyStorageControler = controler;
    }
}
