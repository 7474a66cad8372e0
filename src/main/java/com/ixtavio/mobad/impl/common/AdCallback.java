package com.ixtavio.mobad.impl.common;

import android.view.View;

import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdListener;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;

import java.util.Map;

/** What the caller of an ad view hands in: its state, its listener and its reporting. */
public interface AdCallback {
    boolean isDestroyed();

    NativeTempletAdListener getListener();

    void markShown(AdItemData adItemData);

    void reportShow(AdItemData adItemData, boolean isValid, Map<String, String> extras);

    void afterShow(AdItemData adItemData);

    void reportClose(AdItemData adItemData, boolean isValid, Map<String, String> extras);

    void handleClose(AdItemData adItemData);

    /**
     * coordinates and clickArea have the same types as in AdViewListener.onAdClick.
     */
    void reportClick(AdItemData adItemData, boolean isValid, int[] coordinates, AdClickArea clickArea, View view);
}
