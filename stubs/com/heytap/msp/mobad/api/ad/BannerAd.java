/* Stand-in for the ad SDK's banner ad, served by StandInAdServer: its view shows the ad's title. */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.heytap.msp.mobad.api.listener.IAdListener;
import com.heytap.msp.mobad.api.params.StandInAdData;

public class BannerAd extends StandInAd {
    public BannerAd(Activity activity, String posId, IAdListener listener) {
        super(activity, posId, listener);
    }

    /** The loaded banner's view, or null before a load succeeds. */
    public View getAdView() {
        if (ad == null) {
            return null;
        }
        final StandInAdData data = ad;
        TextView view = new TextView(activity);
        view.setText(ad.getTitle());
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                data.onAdClick(v);
                listener.onAdClick();
            }
        });
        ad.onAdShow(view);
        listener.onAdShow();
        return view;
    }
}
