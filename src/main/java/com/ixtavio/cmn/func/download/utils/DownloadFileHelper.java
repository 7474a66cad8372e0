package com.ixtavio.cmn.func.download.utils;

import android.content.Context;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.text.StringTool;
import com.ixtavio.cmn.func.download.DownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The files of a download: the target at savePath, and beside it the tmp file the bytes are
 * written to and the pos file of the saved ranges.
 */
public final class DownloadFileHelper {
    private DownloadFileHelper() {
    }

    /**
     * The context is not used; all three paths come from savePath alone.
     */
    public static File getTargetFile(Context context, DownloadRequest request) {
        return new File(request.savePath);
    }

    public static File getTmpFile(Context context, DownloadRequest request) {
        return new File(request.savePath + ".tmp");
    }

    public static File getPosFile(Context context, DownloadRequest request) {
        return new File(request.savePath + ".pos");
    }

    public static String getFileInfo(DownloadRequest request) {
        File target = new File(request.savePath);
        return request.savePath + ",exists=" + target.exists() + ",length=" + target.length();
    }

    public static void clearFile(File file) {
        FileTool.delete(file);
    }

    /** True when the target is already there with the given length and checksum. */
    public static boolean isDownloaded(Context context, DownloadRequest request, long contentLength) {
        File target = getTargetFile(context, request);
        return FileTool.exists(target) && isTargetFileValid(target, request.checksum, contentLength);
    }

    /** The file has the given length and, when a checksum is given, that SHA-1. */
    public static boolean isTargetFileValid(File file, String checksum, long length) {
        // Length is checked first, so the hash is only computed for a file of the right size.
        if (!FileTool.exists(file) || file.length() != length) {
            return false;
        }
        // A read failure makes sha1 return null, which never equals a given checksum.
        return StringTool.isNullOrEmpty(checksum) || checksum.equalsIgnoreCase(sha1(file));
    }

    /** Checks the tmp file as isTargetFileValid does and, when it passes, renames it to the target. */
    public static boolean isTmpFileValid(File targetFile, File tmpFile, String checksum, long length) {
        // The rename happens only after the check passes; a failed rename also returns false and
        // leaves the tmp file in place.
        return isTargetFileValid(tmpFile, checksum, length) && tmpFile.renameTo(targetFile);
    }

    /** Skips n bytes of the stream, reading past short skips; returns how many were skipped. */
    public static long skip(InputStream in, long n) throws IOException {
        // Reads instead of calling InputStream.skip, whose count can fall short without the stream
        // having ended.
        long skipped = 0;
        byte[] buffer = new byte[4096];
        while (skipped < n) {
            // The minimum is never above 4096, so the int cast keeps the value.
            int len = in.read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (len == -1) {
                // At end of stream fewer than n bytes are skipped; callers must compare the result
                // with n.
                break;
            }
            skipped += len;
        }
        return skipped;
    }

    private static String sha1(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps each byte's leading zero, giving 40 lower-case hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogTool.d("DownloadFileHelper", "sha1", e);
            return null;
        } finally {
            FileTool.close(in);
        }
    }
}
