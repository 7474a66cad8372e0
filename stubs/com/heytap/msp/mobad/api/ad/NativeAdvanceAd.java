/* Stand-in for the ad SDK's advanced native ad, served by StandInAdServer. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.StandInAdServer;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.StandInAdData;

import java.util.Collections;

/**
 * Ads come from StandInAdServer's queue, not an ad service; an empty queue fails with code 10001.
 */
public class NativeAdvanceAd {
    private final String posId;
    private final INativeAdvanceLoadListener listener;

    public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        StandInAdServer.load(posId, new StandInAdServer.Answer() {
            public void onFill(StandInAdData ad) {
                listener.onAdSuccess(Collections.<INativeAdvanceData>singletonList(ad));
            }

            public void onNoFill(int code, String msg) {
                listener.onAdFailed(code, msg);
            }
        });
    }
}
