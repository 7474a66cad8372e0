/*
 * Loads a native ad and shows it as a banner inside a container supplied by the caller, at its top
 * or bottom. init stores the activity and container and creates the ad with this class as
 * listener; load(isTop) records the position and requests an ad. onAdSuccess keeps the first item
 * and calls showAd, which inflates the banner, fills its views, wires clicks to the ad item and
 * reports the impression. Errors, failures and an empty result fall back to
 * OMSMediaManager.loadBanner when a banner position id is configured.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.List;

import static org.garlebex.oms.media.Constants.BANNER_POS_ID;
import static org.garlebex.oms.media.Constants.NATIVE_POS_ID;
import static org.garlebex.util.IOUtils.isEmpty;

/**
 * Shows a native ad as a banner inside the given container.
 */
public class NativeBannerLoader implements INativeAdListener {
	private static final String TAG = "OMS_MEDIA";

	private Activity mHost;
	private FrameLayout mContainer;
	private NativeAd mNativeAd;
	private INativeAdData mNativeAdData;
	/**
	 * Banner now in mContainer; it is set only on the UI thread after adding and cleared by hide.
	 */
	private View mBannerView;
	private AQuery query;

    /**
     * Position from the last load call, read later by showAd when the SDK reports success.
     */
    private boolean isTop;

    public void init(Activity activity, FrameLayout container) {
		Log.d(TAG, "NativeBannerLoader -> init, NATIVE_POS_ID=" + NATIVE_POS_ID);
        mHost = activity;
        mContainer = container;
        query = new AQuery(mHost);
        mNativeAd = new NativeAd(activity, NATIVE_POS_ID, this);
    }

    /**
     * Without an argument the banner goes to the top.
     */
    public void load() {
    	load(true);
    }

    /**
     * Without init there is no ad object, so the call only logs.
     */
    public void load(boolean isTop) {
        if (mNativeAd != null) {
        	Log.e(TAG, "NativeBannerLoader -> load: isTop=" + isTop);
        	this.isTop = isTop;
            mNativeAd.loadAd();
        } else {
        	Log.e(TAG, "NativeBannerLoader -> load: mNativeAd is NULL, should init first!");
        }
    }

    /**
     * Here, in onAdFailed and on an empty success, an empty id or "0" means no banner fallback.
     */
    @Override
    public void onAdError(NativeAdError nativeAdError, INativeAdData iNativeAdData) {
    	Log.e(TAG, "NativeBannerLoader -> onAdError: " + nativeAdError.toString());
		// show banner when native is error
        if (!isEmpty(BANNER_POS_ID) && !"0".equals(BANNER_POS_ID)) {
            OMSMediaManager.loadBanner();
        }
    }

    @Override
    public void onAdFailed(NativeAdError nativeAdError) {
    	Log.e(TAG, "NativeBannerLoader -> onAdFailed: " + nativeAdError.toString());
        // show banner when native is error
        if (!isEmpty(BANNER_POS_ID) && !"0".equals(BANNER_POS_ID)) {
            OMSMediaManager.loadBanner();
        }
    }

    @Override
    public void onAdSuccess(List<INativeAdData> list) {
        if (list != null && list.size() > 0) {
            mNativeAdData = list.get(0);
            showAd();

			Log.d(TAG, "NativeBannerLoader -> onAdSuccess");
        } else {
        	Log.e(TAG, "NativeBannerLoader -> onAdSuccess while size <= 0");
			if (!isEmpty(BANNER_POS_ID) && !"0".equals(BANNER_POS_ID)) {
				OMSMediaManager.loadBanner();
			}
        }
    }

	private int getIdResourceId(String name) {
		return getResourceId(name, "id");
	}

	private int getLayoutResourceId(String name) {
		return getResourceId(name, "layout");
	}

	/**
	 * Returns -1 without a host, while getIdentifier itself returns 0 for an unknown name.
	 */
	private int getResourceId(String name, String type) {
		if (mHost == null) {
			Log.e(TAG, "ERROR getResourceId by NativeBanner: mHost is NULL!");
			return -1;
		} else {
			return mHost.getResources().getIdentifier(name, type, mHost.getPackageName());
		}
	}

    public void hide() {
		Log.d(TAG, "NATIVE_BANNER hide");
		// Removal is posted to the UI thread, so hide can be called from any thread; it does
		// nothing when no banner is attached.
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBannerView != null && mContainer != null) {
					mContainer.removeView(mBannerView);
					mBannerView = null;
				}
			}
		});
    }

    public void showAd() {
    	// Inflating with attachToRoot false uses the container only for layout params; adding
    	// happens later on the UI thread.
    	final View bannerView = LayoutInflater.from(mHost.getApplicationContext()).
    			inflate(getLayoutResourceId("om_native_banner_view"), mContainer, false);
    	if (bannerView == null) {
    		Log.e(TAG, "NATIVE_BANNER showAd: bannerView is NULL");
    	} else {
    		hide();
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// For example, isTop true gives TOP | CENTER_HORIZONTAL, false gives BOTTOM |
			// CENTER_HORIZONTAL.
			layoutParams.gravity = this.isTop ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
					: Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

			mHost.runOnUiThread(new Runnable() {
				@Override
		    	public void run() {
					// Adding is posted to the UI thread, but the text and image setup below runs
					// at once on the inflated view. The banner is stored here, after the posted
					// hide, so that a later hide or showAd can remove it.
					mContainer.addView(bannerView, layoutParams);
					mBannerView = bannerView;
				}
			});

			// The views are looked up in the new banner, which may not be attached yet.
			query = new AQuery(mHost, bannerView);
			((TextView)bannerView.findViewById(getIdResourceId("tv_native_ad_title"))).setText(mNativeAdData.getTitle());
			((TextView)bannerView.findViewById(getIdResourceId("tv_native_ad_desc"))).setText(mNativeAdData.getDesc());

			if (mNativeAdData.getLogoFile() != null) {
				query.id(getIdResourceId("iv_native_logo")).image(mNativeAdData.getLogoFile().getUrl(), false, true);
			}

			if (mNativeAdData.getIconFiles() != null && mNativeAdData.getIconFiles().size() > 0) {
				INativeAdFile iconFile = mNativeAdData.getIconFiles().get(0);
				query.id(getIdResourceId("iv_native_icon")).image(iconFile.getUrl(), false, true);
			}

			// The default label is used only when the button text is null, not when it is empty.
			query.id(getIdResourceId("btn_native_creative")).text(mNativeAdData.getClickBnText() != null
					? mNativeAdData.getClickBnText() : "查看详情").clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNativeAdData.onAdClick(v);
				}
			});
			// The dislike image removes the banner through hide.
			query.id(getIdResourceId("img_native_dislike")).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "NATIVE_BANNER close: oh no, don't leave me darling");
					NativeBannerLoader.this.hide();
				}
			});
			// A tap anywhere on the banner is reported to the ad item as a click too.
			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNativeAdData.onAdClick(v);
				}
			});

			// The impression is reported last, with the inner ad container view, after every view
			// is set up.
			mNativeAdData.onAdShow(bannerView.findViewById(getIdResourceId("native_ad_container")));
    	}
    }

}
