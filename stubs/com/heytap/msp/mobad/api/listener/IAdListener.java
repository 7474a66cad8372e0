/*
 * Stand-in for the ad SDK's listener of the banner, interstitial, interstitial video and reward
 * video ads (see StandInAdServer).
 */
package com.heytap.msp.mobad.api.listener;

public interface IAdListener {
    void onAdReady();

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdClick();
}
