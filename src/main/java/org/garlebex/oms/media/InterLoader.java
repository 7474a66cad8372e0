/*
 * Drives one `InterstitialAd` created by `init` with this object as its listener. `load` starts a
 * request, and `onAdReady` shows the ad right away, so each successful load leads to one show. The
 * other callbacks only log.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.util.Log;

import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.listener.IAdListener;

import static org.garlebex.oms.media.Constants.INTER_POS_ID;

/**
 * Loads an interstitial ad and shows it as soon as it is ready.
 */
public class InterLoader implements IAdListener {
    private static final String TAG = "OMS_MEDIA";

    private InterstitialAd mInterstitialAd;

    public void init(Activity activity) {
        Log.d(TAG, "InterLoader -> init, INTER_POS_ID=" + INTER_POS_ID);
        // Must run before `load`; otherwise `mInterstitialAd` is still null when `load` uses it.
        mInterstitialAd = new InterstitialAd(activity, INTER_POS_ID, this);
    }

    public void load() {
        Log.d(TAG, "InterLoader -> load");
        mInterstitialAd.loadAd();
    }

    @Override
    public void onAdReady() {
        Log.d(TAG, "InterLoader -> onAdReady");
        // Nothing is cached for later; the ad is shown the moment it is ready.
        mInterstitialAd.showAd();
    }

    @Override
    public void onAdFailed(int code, String msg) {
        // A failed load is only logged; no retry is made.
        Log.e(TAG, "InterLoader -> onAdFailed: code=" + code + ", msg=" + msg);
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "InterLoader -> onAdShow");
    }

    @Override
    public void onAdClick() {
        Log.d(TAG, "InterLoader -> onAdClick");
    }
}
