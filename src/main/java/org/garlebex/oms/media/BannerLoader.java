/*
 * Wraps one `BannerAd` for a host activity and a `FrameLayout` container. `init` creates the ad
 * and must come before `load`. `load` records the placement, and `onAdReady` puts the returned
 * view into the container on the UI thread after removing any earlier one. `hide` removes the
 * current view and forgets it.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.listener.IAdListener;

import static org.garlebex.oms.media.Constants.BANNER_POS_ID;

/**
 * Shows a banner ad inside the given container, at its top or its bottom.
 */
public class BannerLoader implements IAdListener {
	private static final String TAG = "OMS_MEDIA";

	private Activity mHost;
	private FrameLayout mContainer;
	private BannerAd mBannerAd;
	private View mBannerView;
	/**
	 * Set by `load`, read when the ad becomes ready; the no-argument `load` passes true.
	 */
	private boolean isTop;

	public void init(Activity activity, FrameLayout container) {
		Log.d(TAG, "BannerLoader -> init, BANNER_POS_ID=" + BANNER_POS_ID);
		mHost = activity;
		mContainer = container;
		mBannerAd = new BannerAd(activity, BANNER_POS_ID, this);
	}

	public void load() {
		load(true);
	}

	/**
	 * Records the vertical placement for the banner that the load brings.
	 */
	public void load(boolean isTop) {
		// Before `init` there is no ad, so the load is only logged as an error.
		if (mBannerAd != null) {
			Log.d(TAG, "BannerLoader -> load: isTop=" + isTop);
			this.isTop = isTop;
			mBannerAd.loadAd();
		} else {
			Log.e(TAG, "BannerLoader -> load: mBannerAd is NULL, should init first!");
		}
	}

	public void hide() {
		Log.d(TAG, "BANNER hide");
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Also runs after the view is already gone, so calling `hide` twice is harmless.
				if (mBannerView != null && mContainer != null) {
					mContainer.removeView(mBannerView);
					mBannerView = null;
				}
			}
		});
	}

	@Override
	public void onAdReady() {
		final View bannerView = mBannerAd.getAdView();
		if (bannerView == null) {
			Log.e(TAG, "BANNER onAdReady: bannerView is NULL");
			return;
		}
		// Both `hide` and the add below go through `runOnUiThread` in this order, so the old
		// banner is removed before the new one is added.
		hide();
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The first gravity value is used for a top banner, the second otherwise.
		layoutParams.gravity = this.isTop ? 0x31 : 0x51;
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mContainer.addView(bannerView, layoutParams);
				// Kept so a later `hide` or reload can remove this exact view.
				mBannerView = bannerView;
			}
		});
	}

	@Override
	public void onAdFailed(int code, String msg) {
		Log.e(TAG, "BannerLoader -> onAdFailed: code=" + code + ", msg=" + msg);
	}

	@Override
	public void onAdShow() {
		Log.d(TAG, "BannerLoader -> onAdShow");
	}

	@Override
	public void onAdClick() {
		Log.d(TAG, "BannerLoader -> onAdClick");
	}
}
