package com.ixtavio.mobad.biz.ui.listener;

import android.view.View;

import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;

/** What a template renderer reports: its render result (0 success) and the view's events. */
public interface AdViewListener {
    /**
     * Called once for every render call, on failure too, with the result code.
     */
    void onAdRender(int code);

    void onAdShow(View view, AdItemData adItemData);

    /**
     * coordinates come from the touch the view saw just before the click.
     */
    void onAdClick(View view, int[] coordinates, AdItemData adItemData, AdClickArea clickArea);

    void onAdClose(View view, int[] coordinates, AdItemData adItemData);
}
