/*
 * Builds an ad's view from its data, exposes it, shows messages and releases it.
 */
package com.ixtavio.mobad.biz.ui.template.render;

import android.view.View;

import com.ixtavio.mobad.biz.ui.data.AdItemData;

public interface TemplateRender {
    View getRootView();

    void render(AdItemData adItemData);

    void release();

    void handleMessage(String msg);
}
