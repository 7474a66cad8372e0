/*
 * Hears an ad's error with code and message, readiness, and clicks.
 */
package com.ixtavio.mobad.ad;

public interface AdListener {
    void onError(int code, String msg);

    void onAdReady();

    void onAdClick();
}
