/*
 * Takes a non-blocking exclusive lock on the file at path, creating its parent folders and the
 * file first. tryLock reports whether the lock is held, and unlock releases it, closes the file
 * and clears both fields, so the same object can try again.
 */
package com.ixtavio.cmn.func.download.utils;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/** An exclusive lock on a lock file, held through the file's channel. */
public final class FileLockImpl implements FileLock {
    private final String path;
    private RandomAccessFile file;
    private java.nio.channels.FileLock lock;

    public FileLockImpl(String path) {
        this.path = path;
    }

    @Override
    public synchronized boolean tryLock() {
        try {
            FileTool.mkdirs(FileTool.getParentFile(new File(path)));
            file = new RandomAccessFile(path, "rw");
            FileChannel channel = file.getChannel();
            // Returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds it; the catch turns a throw
            // into a logged failure.
            lock = channel.tryLock();
        } catch (Exception e) {
            LogTool.d("FileLockImpl", "tryLock " + path, e);
        }
        return lock != null;
    }

    @Override
    public synchronized void unlock() {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception e) {
            LogTool.d("FileLockImpl", "unlock " + path, e);
        }
        lock = null;
        FileTool.close(file);
        file = null;
    }
}
