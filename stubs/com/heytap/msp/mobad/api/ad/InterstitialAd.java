/* Stand-in for the ad SDK's interstitial ad, served by StandInAdServer (see StandInAd). */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IAdListener;

public class InterstitialAd extends StandInAd {
    public InterstitialAd(Activity activity, String posId, IAdListener listener) {
        super(activity, posId, listener);
    }
}
