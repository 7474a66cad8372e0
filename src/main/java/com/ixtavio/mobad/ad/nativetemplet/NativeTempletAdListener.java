/*
 * Hears a template ad view's render success or failure, show, click and close, each with the view.
 */
package com.ixtavio.mobad.ad.nativetemplet;

public interface NativeTempletAdListener {
    void onRenderSuccess(NativeTempletAdView view);

    void onRenderFail(AdError error, NativeTempletAdView view);

    void onAdShow(NativeTempletAdView view);

    void onAdClick(NativeTempletAdView view);

    void onAdClose(NativeTempletAdView view);
}
