/* Stand-in for the ad SDK's native ad, served by StandInAdServer. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.StandInAdServer;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.StandInAdData;

import java.util.Collections;

/**
 * Ads come from StandInAdServer's queue, not an ad service; an empty queue fails with code 10001.
 */
public class NativeAd {
    private final String posId;
    private final INativeAdListener listener;

    public NativeAd(Context context, String posId, INativeAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        StandInAdServer.load(posId, new StandInAdServer.Answer() {
            public void onFill(StandInAdData ad) {
                listener.onAdSuccess(Collections.<INativeAdData>singletonList(ad));
            }

            public void onNoFill(int code, String msg) {
                listener.onAdFailed(new NativeAdError(code, msg));
            }
        });
    }

    public void destroyAd() {
    }
}
