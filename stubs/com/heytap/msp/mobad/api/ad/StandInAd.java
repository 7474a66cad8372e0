/*
 * Stand-in base of the banner, interstitial, interstitial video and reward video ads, served by
 * StandInAdServer: a load readies the queued ad or fails with no fill; showAd puts a full-screen
 * ad on screen as a plain dialog.
 */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;

import com.heytap.msp.mobad.api.StandInAdServer;
import com.heytap.msp.mobad.api.listener.IAdListener;
import com.heytap.msp.mobad.api.params.StandInAdData;

public abstract class StandInAd {
    final Activity activity;
    private final String posId;
    final IAdListener listener;
    StandInAdData ad;
    private Dialog dialog;

    StandInAd(Activity activity, String posId, IAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        StandInAdServer.load(posId, new StandInAdServer.Answer() {
            public void onFill(StandInAdData data) {
                ad = data;
                listener.onAdReady();
            }

            public void onNoFill(int code, String msg) {
                listener.onAdFailed(code, msg);
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        if (ad != null) {
            dialog = StandInAdServer.show(activity, ad);
            ad = null;
            listener.onAdShow();
        }
    }

    public void destroyAd() {
        ad = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
