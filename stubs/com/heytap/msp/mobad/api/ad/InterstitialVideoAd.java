/* Stand-in for the ad SDK's interstitial video ad, served by StandInAdServer (see StandInAd). */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IAdListener;

public class InterstitialVideoAd extends StandInAd {
    public InterstitialVideoAd(Activity activity, String posId, IAdListener listener) {
        super(activity, posId, listener);
    }
}
