package com.ixtavio.cmn.cache;

import android.content.Context;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.text.StringTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Finds the files that the SDK cached for their URLs: each sits in the cache folder's file_cache
 * folder under the MD5 of its URL (32 lower-case hex digits).
 */
public final class FileCacheTool {
    private FileCacheTool() {
    }

    /** The cached file's path when it is there and, with an MD5 given, matches it; else null. */
    public static String getCachedPath(Context context, String url, String md5) {
        if (context == null || StringTool.isNullOrEmpty(url)) {
            return null;
        }
        try {
            // The file name is the MD5 of the URL's UTF-8 bytes, while the md5 argument is checked
            // against the content.
            File file = new File(new File(context.getCacheDir(), "file_cache"),
                    md5Hex(url.getBytes("UTF-8"), null));
            if (!file.isFile()) {
                return null;
            }
            if (!StringTool.isNullOrEmpty(md5) && !md5.equalsIgnoreCase(md5Hex(null, file))) {
                return null;
            }
            return file.getPath();
        } catch (Exception e) {
            LogTool.d("FileCacheTool", "getCachedPath", e);
            return null;
        }
    }

    /**
     * Hashes data when it is given, else the file's content; one of the two must be non-null.
     */
    private static String md5Hex(byte[] data, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        if (data != null) {
            digest.update(data);
        } else {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                FileTool.close(in);
            }
        }
        // %032x pads with leading zeros, so a digest that starts with a zero byte still gives 32
        // digits.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
