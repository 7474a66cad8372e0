/*
 * Drives one `InterstitialVideoAd`, created by `init` with this object as its listener. `load`
 * requests a video, and `onAdReady` shows it at once, so every successful load ends in a show. The
 * failure, show and click callbacks only write to the log.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.util.Log;

import com.heytap.msp.mobad.api.ad.InterstitialVideoAd;
import com.heytap.msp.mobad.api.listener.IAdListener;

import static org.garlebex.oms.media.Constants.INTER_VIDEO_POS_ID;

/**
 * Loads an interstitial video ad and shows it as soon as it is ready.
 */
public class InterstitialVideoLoader implements IAdListener {
    private static final String TAG = "OMS_MEDIA";

    private InterstitialVideoAd mInterstitialVideoAd;

    public void init(Activity activity) {
        Log.d(TAG, "InterstitialVideoLoader -> init, INTER_VIDEO_POS_ID=" + INTER_VIDEO_POS_ID);
        // `load` and `onAdReady` both use this field, so `init` has to come first.
        mInterstitialVideoAd = new InterstitialVideoAd(activity, INTER_VIDEO_POS_ID, this);
    }

    public void load() {
        Log.d(TAG, "InterstitialVideoLoader -> load");
        mInterstitialVideoAd.loadAd();
    }

    @Override
    public void onAdReady() {
        Log.d(TAG, "InterstitialVideoLoader -> onAdReady");
        // Shows as soon as the video is ready; nothing waits for a later call.
        mInterstitialVideoAd.showAd();
    }

    @Override
    public void onAdFailed(int code, String msg) {
        // A failed load is only logged; nothing is retried.
        Log.e(TAG, "InterstitialVideoLoader -> onAdFailed: code=" + code + ", msg=" + msg);
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "InterstitialVideoLoader -> onAdShow");
    }

    @Override
    public void onAdClick() {
        Log.d(TAG, "InterstitialVideoLoader -> onAdClick");
    }
}
