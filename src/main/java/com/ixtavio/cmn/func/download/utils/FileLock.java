/*
 * A lock that is tried without waiting and later released.
 */
package com.ixtavio.cmn.func.download.utils;

public interface FileLock {
    boolean tryLock();

    void unlock();
}
