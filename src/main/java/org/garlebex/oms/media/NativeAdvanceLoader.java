/*
 * Loads one native advance ad for the host activity and, on success, shows it as an overlay
 * inflated straight into the window's decor view. init must run first: it stores the activity,
 * creates the AQuery helper and the ad object with this class as its load listener. load then
 * requests an ad, and the SDK answers through onAdSuccess or onAdFailed. onAdSuccess keeps the
 * first item and calls show, which builds the overlay, fills its views and binds the item to the
 * container. A failed load hands over to the interstitial path in OMSMediaManager when an
 * interstitial position id is configured.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.garlebex.oms.media.Constants.INTER_POS_ID;
import static org.garlebex.oms.media.Constants.NATIVE_ADVANCE_POS_ID;
import static org.garlebex.util.IOUtils.isEmpty;

public class NativeAdvanceLoader implements INativeAdvanceLoadListener {

    private static final String TAG = "OMS_MEDIA";

    /**
     * Activity whose window, resources and assets every lookup here uses; it stays null until init
     * sets it.
     */
    private Activity mHost;
    private NativeAdvanceAd mNative;
    /**
     * Overlay root now attached to the decor view, or null when none is shown; show and close keep
     * it in step with what is attached.
     */
    private NativeAdvanceContainer nativeContainer;
    /**
     * Item from the last successful load, which show reads and finally binds.
     */
    private INativeAdvanceData nativeMediaItem;
    AQuery query;

    private FrameLayout frameContent;

    /**
     * Detaches the current overlay. It is also called from inside show, which then ends.
     */
    private void close() {
        Log.d(TAG, "NativeAdvanceLoader calling close()");
        getDecorView().removeView(nativeContainer);
        nativeContainer = null;
    }

    /**
     * The overlay is added to and removed from this top-level view, so it sits above the
     * activity's own content.
     */
    private ViewGroup getDecorView() {
        return (ViewGroup) mHost.getWindow().getDecorView();
    }

    private int getDrawableResourceId(String name) {
        Log.d(TAG, "NativeAdvanceLoader -> getDrawableResourceId: " + name);
        return getResourceId("drawable", name);
    }

    private int getIdResourceId(String name) {
        Log.d(TAG, "NativeAdvanceLoader -> getIdResourceId: " + name);
        return getResourceId("id", name);
    }

    private int getLayoutResourceId(String name) {
        Log.d(TAG, "NativeAdvanceLoader -> getLayoutResourceId: " + name);
        return getResourceId("layout", name);
    }

    /**
     * Resources are found by name at runtime with getIdentifier against the host package, so
     * layouts and ids come from the app. It returns 0 without a host, and getIdentifier also gives
     * 0 for an unknown name.
     */
    private int getResourceId(String type, String name) {
        if (mHost == null) {
            Log.e(TAG, "NativeAdvanceLoader->getResourceId billingHostActivity is null:"
                    + type + "." + name);
            return 0;
        }

        Log.d(TAG, "NativeAdvanceLoader -> getResourceId: " + name + "[" + type + "]");
        return mHost.getResources().getIdentifier(name, type, mHost.getPackageName());
    }

    private void show() {
        Log.d(TAG, "NativeLoader calling show()");
        List<View> clickList = new ArrayList<>();
        // A null or invalid item is only logged, and nothing is shown or bound.
        if (nativeMediaItem == null || !nativeMediaItem.isAdValid()) {
            Log.e(TAG, "NativeAdvanceLoader show error: invalid");
            return;
        } else {
            Log.d(TAG, "nativeProxy->show:" + nativeMediaItem.getTitle() + " "
                    + nativeMediaItem.getCreativeType());

            // A previous overlay is removed first, so repeated successful loads replace the
            // overlay instead of stacking them.
            if (nativeContainer != null) {
                getDecorView().removeView(nativeContainer);
                nativeContainer = null;
            }

            // Inflating with the decor view as root attaches the layout at once, so the container
            // can then be found by id through the activity.
            LayoutInflater.from(mHost).inflate(getLayoutResourceId("activity_native_advance_ad"),
                    getDecorView());
            nativeContainer = mHost.findViewById(
                    getIdResourceId("advance_vivo_mili_insert_root"));

            //动态调整上下左右边距
            if (mHost.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                // For example, portrait gives 50 px left and right margins and landscape gives 150
                // px, both with 80 px top and bottom.
                query.id(getIdResourceId("advance_vivo_mili_insert_panel")).margin(50, 80, 50, 80);
            } else {
                query.id(getIdResourceId("advance_vivo_mili_insert_panel")).margin(150, 80, 150, 80);
            }

            Log.d(TAG, "foreground trace" + false);
            Log.d(TAG, "foreground trace normal insert");

            // The logo is optional: without it a warning is logged and the rest still renders.
            if (nativeMediaItem.getLogoFile() != null) {
                query.id(getIdResourceId("advance_vivo_mili_insert_log")).image(nativeMediaItem.getLogoFile().getUrl());
            } else {
                Log.w(TAG, "got empty LogoFile ");
            }
            // The close image is read from the app's assets; if it can't be opened or decoded, the
            // just-inflated overlay is removed through close and show stops before binding.
            Bitmap bmp = null;
            try {
                InputStream is = mHost.getAssets().open("vivo_module_cha_ui_bottom_close.png");
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "NativeAdvanceLoader error in show: vivo_module_cha_ui_bottom_close.png is missing!");
                e.printStackTrace();

            }
            if (bmp == null) {
                close();
                return;
            }

            // Tapping the close image detaches the overlay through close.
            query.id(getIdResourceId("advance_vivo_mili_insert_close")).image(bmp).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            // An icon is preferred; only without icon files is the first image file put into the
            // poster view, and with neither the overlay is removed and nothing is bound. In
            // AQuery's image(url, false, true), memory caching is off and file caching is on.
            if (nativeMediaItem.getIconFiles() != null && nativeMediaItem.getIconFiles().size() > 0) {
                Log.d(TAG, "NativeAdvanceLoader parsed icons");
                INativeAdFile iconFile = nativeMediaItem.getIconFiles().get(0);
                query.id(getIdResourceId("advance_vivo_mili_insert_icon")).image(iconFile.getUrl(), false, true);
            } else if (nativeMediaItem.getImgFiles() != null && nativeMediaItem.getImgFiles().size() > 0) {
                Log.d(TAG, "NativeAdvanceLoader ding ding ding ****");
                INativeAdFile imgFile = nativeMediaItem.getImgFiles().get(0);
                query.id(getIdResourceId("advance_vivo_mili_insert_poster")).image(imgFile.getUrl(), false, true);
            } else {
                close();
                return;
            }
            // Empty or null title and description are shown as empty text; the click label falls
            // back to a fixed default when the item has no button text.
            query.id(getIdResourceId("advance_vivo_mili_insert_title"))
                    .text(isEmpty(nativeMediaItem.getTitle())?"":nativeMediaItem.getTitle());
            query.id(getIdResourceId("advance_vivo_mili_insert_desc"))
                    .text(isEmpty(nativeMediaItem.getDesc())?"":nativeMediaItem.getDesc());
            // The click label and the whole panel go into clickList, the views passed to
            // bindToView for the ad's clicks.
            TextView clickLabel = query.id(getIdResourceId("advance_vivo_mili_insert_click_label")).getTextView();
            clickLabel.setText(isEmpty(nativeMediaItem.getClickBnText())?"查看详情":nativeMediaItem.getClickBnText());
            clickList.add(clickLabel);
            View nativeCreative = query.id(getIdResourceId("advance_vivo_mili_insert_panel")).getView();
            clickList.add(nativeCreative);

            // keep the close button above the ad content
            query.id(getIdResourceId("advance_vivo_mili_insert_close")).getView().bringToFront();
        }

        // Every interaction callback only logs.
        nativeMediaItem.setInteractListener(new INativeAdvanceInteractListener() {

            @Override
            public void onClick() {
                Log.d(TAG, "NativeAdvanceLoader onClick");
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "NativeAdvanceLoader onError: code=" + code + ", msg=" + msg);
            }

            @Override
            public void onShow() {
                Log.d(TAG, "NativeAdvanceLoader onShow");
            }
        });

        // Binding comes last, once every view is filled and the container is attached.
        nativeMediaItem.bindToView(mHost, nativeContainer, clickList);
    }

    /**
     * Must be called before load or show. It also adds an empty centred FrameLayout to the
     * activity's content.
     */
    public void init(Activity activity) {
        Log.d(TAG, "NativeAdvanceLoader calling init(Activity), NATIVE_ADVANCE_POS_ID=" + NATIVE_ADVANCE_POS_ID);
        mHost = activity;
        query = new AQuery(mHost);
        frameContent = new FrameLayout(mHost);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mHost.addContentView(frameContent, params);
        mNative = new NativeAdvanceAd(mHost, NATIVE_ADVANCE_POS_ID, this);
    }

    /**
     * The request is answered later through onAdSuccess or onAdFailed.
     */
    public void load() {
        Log.d(TAG, "NativeAdvanceLoader calling load()");
        mNative.loadAd();
    }

    @Override
    public void onAdFailed(int code, String msg) {
        Log.d(TAG, "NativeAdvanceLoader -> onAdFailed: code=" + code + ", msg=" + (isEmpty(msg)?"":msg));
        // we should fetch interstitial when native is failed
        if (!isEmpty(INTER_POS_ID) && !"0".equals(INTER_POS_ID)) {
            OMSMediaManager.loadInter();
        }

    }

    @Override
    public void onAdSuccess(List<INativeAdvanceData> list) {
        // Only the first item is used; a null or empty list is just logged, with no interstitial
        // fallback.
        if (list != null && list.size() > 0) {
            Log.d(TAG, "NativeAdvanceLoader -> onAdSuccess");
            nativeMediaItem = list.get(0);
            show();
        } else {
            Log.e(TAG, "NativeAdvanceLoader -> onAdSuccess while list size <=0");
        }
    }
}
