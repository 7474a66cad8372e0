/*
 * Wraps one `RewardVideoAd` created by `init`. `tryPlay` shows a video that is already loaded.
 * Otherwise it sets `playWhenReady` and loads, and `onAdReady` then shows the video once. A
 * failure clears the flag, so only a load started by `tryPlay` plays by itself.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.util.Log;

import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IAdListener;

import static org.garlebex.oms.media.Constants.VIDEO_POS_ID;

/**
 * Plays a reward video: a loaded one at once, otherwise it loads one and plays it when ready.
 */
public class VideoLoader implements IAdListener {
    private static final String TAG = "OMS_MEDIA";

    private RewardVideoAd mRewardVideoAd;
    /**
     * True only between a `tryPlay` that had to load and the next ready or failed callback.
     */
    private boolean playWhenReady;

    public void init(Activity activity) {
        Log.d(TAG, "VideoLoader -> init, VIDEO_POS_ID=" + VIDEO_POS_ID);
        mRewardVideoAd = new RewardVideoAd(activity, VIDEO_POS_ID, this);
    }

    public void tryPlay() {
        if (mRewardVideoAd.isReady()) {
            Log.d(TAG, "VideoLoader -> tryPlay: ready, playing");
            mRewardVideoAd.showAd();
        } else {
            Log.d(TAG, "VideoLoader -> tryPlay: loading first");
            // The flag is set before `loadAd`, so a ready callback that arrives quickly still
            // finds it set.
            playWhenReady = true;
            mRewardVideoAd.loadAd();
        }
    }

    @Override
    public void onAdReady() {
        Log.d(TAG, "VideoLoader -> onAdReady");
        if (playWhenReady) {
            // Cleared before showing, so a later ready event with no `tryPlay` in between does not
            // play again.
            playWhenReady = false;
            mRewardVideoAd.showAd();
        }
    }

    @Override
    public void onAdFailed(int code, String msg) {
        Log.e(TAG, "VideoLoader -> onAdFailed: code=" + code + ", msg=" + msg);
        // Clearing here keeps a later successful load from playing without a new `tryPlay`.
        playWhenReady = false;
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "VideoLoader -> onAdShow");
    }

    @Override
    public void onAdClick() {
        Log.d(TAG, "VideoLoader -> onAdClick");
    }
}
