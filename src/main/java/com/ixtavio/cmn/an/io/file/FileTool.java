/*
 * Wrappers over File and Closeable that accept null: for a null argument each returns false or
 * null, or does nothing. createNewFile and close log an IOException through LogTool rather than
 * throw it.
 */
package com.ixtavio.cmn.an.io.file;

import com.ixtavio.cmn.an.log.LogTool;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class FileTool {
    private FileTool() {
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    public static File getParentFile(File file) {
        return file != null ? file.getParentFile() : null;
    }

    /** True when the folder is there afterwards, whether it was made now or before. */
    public static boolean mkdirs(File dir) {
        // isDirectory is checked first because File.mkdirs returns false for a folder that already
        // exists.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean createNewFile(File file) {
        try {
            // This is also false when the file already exists, since File.createNewFile only
            // creates a new one.
            return file != null && file.createNewFile();
        } catch (IOException e) {
            LogTool.d("FileTool", "createNewFile", e);
            return false;
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogTool.d("FileTool", "close", e);
            }
        }
    }
}
