package com.ixtavio.mobad.util;

import android.content.Context;

import com.ixtavio.cmn.an.syssvc.net.NetTool;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;

/**
 * Whether a click on a download ad asks before downloading off Wi-Fi. Once the user has agreed,
 * no later click in this process asks again.
 */
public final class DownloadConfirmHelper {
    /**
     * Process-wide and never reset. It is volatile so that a confirm on one thread is seen by
     * clicks on other threads.
     */
    private static volatile boolean confirmed;

    private DownloadConfirmHelper() {
    }

    public static boolean shouldShowWifiConfirm(Context context, AdItemData adItemData, AdClickArea adClickArea) {
        if (confirmed || adItemData == null || adItemData.getMaterialDataList() == null
                || adItemData.getMaterialDataList().isEmpty()) {
            return false;
        }
        // Only the first material's interaction type decides. Types 2 and 3 ask, and only off
        // Wi-Fi.
        int type = adItemData.getMaterialDataList().get(0).getInteractionType();
        return (type == 2 || type == 3) && !NetTool.isWifiConnected(context);
    }

    public static void onDownloadConfirmed() {
        confirmed = true;
    }
}
