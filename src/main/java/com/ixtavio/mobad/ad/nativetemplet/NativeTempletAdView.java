package com.ixtavio.mobad.ad.nativetemplet;

import android.view.View;

/** A native ad drawn by a template; the listener of its AdCallback hears how it goes. */
public interface NativeTempletAdView {
    /**
     * The Android view to put into a layout to show the ad.
     */
    View getView();

    void setTag(Object tag);

    Object getTag();

    void sendMessage(String msg);

    void requestRender();

    void onDestroy();
}
