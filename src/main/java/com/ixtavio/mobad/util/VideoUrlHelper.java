package com.ixtavio.mobad.util;

import android.content.Context;

import com.ixtavio.cmn.cache.FileCacheTool;

public final class VideoUrlHelper {
    private VideoUrlHelper() {
    }

    /** The cached copy of the video when there is one, else its URL to stream. */
    public static String getPlayUrl(Context context, String url) {
        String cached = FileCacheTool.getCachedPath(context, url, null);
        // With no cached copy the URL comes back unchanged, so callers always get something to
        // play.
        return cached != null ? cached : url;
    }
}
