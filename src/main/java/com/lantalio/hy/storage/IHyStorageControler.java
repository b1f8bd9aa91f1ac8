package com.lantalio.hy.storage;

/**
 * Storage provided by the host app.
 */
public interface IHyStorageControler {
}
