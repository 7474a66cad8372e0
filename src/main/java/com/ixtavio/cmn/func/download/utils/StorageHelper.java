/*
 * Reports the bytes free to apps on external storage and on the data partition through StatFs; any
 * failure, such as a path StatFs cannot read, gives 0.
 */
package com.ixtavio.cmn.func.download.utils;

import android.os.Environment;
import android.os.StatFs;

/** Free bytes of the external storage and of the internal data folder. */
public final class StorageHelper {
    private StorageHelper() {
    }

    public static long sdcardFreeSpace() {
        return freeSpace(Environment.getExternalStorageDirectory().getPath());
    }

    public static long internalFreeSpace() {
        return freeSpace(Environment.getDataDirectory().getPath());
    }

    private static long freeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
