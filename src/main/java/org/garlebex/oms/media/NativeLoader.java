/*
 * Shows one native ad as an overlay inflated straight into the host activity's decor view. init
 * stores the host, builds the view-query helper and creates the ad object with this class as its
 * listener, so it has to run before load. load requests an ad and calls ILBridge.mediaHideBanner.
 * The SDK callbacks then either render the first returned item through show or, on an error or an
 * empty result, load an interstitial when an interstitial position id is set. nativeContainer
 * holds the overlay: show replaces it and close removes it.
 */
package org.garlebex.oms.media;

import static org.garlebex.oms.media.OMSMediaManager.MEDIA_LOADER_TAG;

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
import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.garlebex.sharp.ILBridge;
import org.garlebex.util.IOUtils;

public class NativeLoader implements INativeAdListener {
    /**
     * Host activity set by init; every resource lookup, inflation and view change goes through it.
     */
    private Activity mHost;
    private FrameLayout frameContent;
    private NativeAd mNative;
    /**
     * First item of the last successful load; null until then, which show and onClicked check
     * before using it.
     */
    private INativeAdData nativeMediaItem;
    /**
     * Root of the overlay currently attached to the decor view, or null when no overlay is shown.
     */
    private ViewGroup nativeContainer;
    AQuery viewQuery;

    /**
     * Detaches the overlay from the decor view and clears the reference, so the next show starts
     * from an empty state.
     */
    private void close() {
        Log.d("OMS_MEDIA", "NativeLoader calling close()");
        getDecorView().removeView(this.nativeContainer);
        this.nativeContainer = null;
    }

    private ViewGroup getDecorView() {
        return (ViewGroup) this.mHost.getWindow().getDecorView();
    }

    private int getDrawableResourceId(String resourceName) {
        Log.d("OMS_MEDIA", "NativeLoader -> getDrawableResourceId: " + resourceName);
        return getResourceId("drawable", resourceName);
    }

    private int getIdResourceId(String resourceName) {
        Log.d("OMS_MEDIA", "NativeLoader -> getIdResourceId: " + resourceName);
        return getResourceId("id", resourceName);
    }

    private int getLayoutResourceId(String resourceName) {
        Log.d("OMS_MEDIA", "NativeLoader -> getLayoutResourceId: " + resourceName);
        return getResourceId("layout", resourceName);
    }

    /**
     * Looks up a resource of the given type by name in the host's own package. getIdentifier
     * returns 0 when no such resource exists, and this method also returns 0 when init has not set
     * a host yet.
     */
    private int getResourceId(String resourceType, String resourceName) {
        int resourceId = 0;
        if (mHost == null) {
            Log.e("OMS_MEDIA", "NativeLoader->getResourceId billingHostActivity is null:" + resourceType + "." + resourceName);
        } else {
            Log.d("OMS_MEDIA", "NativeLoader -> getResourceId: " + resourceName + "[" + resourceType + "]");
            resourceId = this.mHost.getResources().getIdentifier(resourceName, resourceType, this.mHost.getPackageName());
        }
        return resourceId;
    }


    /**
     * Package-private so NativeLoaderClickListener can call it. The click is reported to the ad
     * item first, while the overlay is still attached, and the overlay is closed whether or not an
     * item is present.
     */
    final void onClicked(View view) {
        Log.d("OMS_MEDIA", "NativeLoader calling onClicked(View)");
        if (this.nativeMediaItem != null) {
            this.nativeMediaItem.onAdClick(view);
        }
        close();
    }

    /**
     * Builds the overlay in a fixed order: inflate, size the panel, report the impression, then
     * check the close image and the media. A missing close image or missing media closes the
     * overlay again.
     */
    private void show(){
        Log.d("OMS_MEDIA", "NativeLoader calling show()");
        if(nativeMediaItem == null) return;

        Log.d("OMS_MEDIA", "nativeProxy->show:"+nativeMediaItem.getTitle()+" "+nativeMediaItem.getInteractionType());

        // Removes an earlier overlay so that repeated successful loads do not stack several
        // overlays on the decor view.
        if(nativeContainer!=null){
            getDecorView().removeView(nativeContainer);
            nativeContainer = null;
        }

        // Passing the decor view as root attaches the inflated layout to it at once; the root
        // container is then found by id through the activity.
        LayoutInflater.from(mHost).inflate(getLayoutResourceId("activity_native_ad"),getDecorView());
        nativeContainer = mHost.findViewById(getIdResourceId("vivo_mili_insert_root"));

        // Side margins depend on orientation: 50 on each side in portrait and 160 in landscape,
        // with 80 above and below in both.
        if(mHost.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            viewQuery.id(getIdResourceId("vivo_mili_insert_panel")).margin(50, 80, 50, 80);
        }else{
            viewQuery.id(getIdResourceId("vivo_mili_insert_panel")).margin(160, 80, 160, 80);
        }

        // 预览打点监测
        nativeMediaItem.onAdShow(nativeContainer);
        // inGame is always false here and only appears in the log line.
        boolean inGame = false;
        Log.d(MEDIA_LOADER_TAG, "foreground trace"+inGame);
        Log.d(MEDIA_LOADER_TAG, "foreground trace normal insert");
        // The logo is optional; without a logo file the logo view keeps whatever the layout gives
        // it.
        if(nativeMediaItem.getLogoFile() != null) {
            viewQuery.id(getIdResourceId("vivo_mili_insert_log")).image(nativeMediaItem.getLogoFile().getUrl());
        }

        Bitmap bitmap = null;
        try {
            // The close button image comes from the app's assets, not from the ad; if the asset
            // cannot be opened, bitmap stays null.
            InputStream is = mHost.getAssets().open("vivo_module_cha_ui_bottom_close.png");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(MEDIA_LOADER_TAG, "NativeLoader error in show: vivo_module_cha_ui_bottom_close.png is missing!");
            e.printStackTrace();
        }
        // A missing close image closes the overlay and ends show().
        if(bitmap == null){
            close();
            return;
        }
        // A tap on the close image takes the else branch, so it only closes the overlay and no
        // click is reported to the ad item.
        viewQuery.id(getIdResourceId("vivo_mili_insert_close")).image(bitmap).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(MEDIA_LOADER_TAG, "foreground trace"+false);
                if (false) {
                    Log.d(MEDIA_LOADER_TAG, "foreground trace inner close");
                    onClicked(view);
                } else {
                    Log.d(MEDIA_LOADER_TAG, "foreground trace normal close");
                    close();
                }
            }
        });

        // Icon wins over image; with neither, the overlay is closed and show() ends.
        if (nativeMediaItem.getIconFiles() != null && nativeMediaItem.getIconFiles().size() > 0) {
            Log.d("OMS_MEDIA", "NativeLoader parsed icons");
            INativeAdFile iconFile = nativeMediaItem.getIconFiles().get(0);
            // Only the first icon file is used; it is loaded by URL into the icon view.
            viewQuery.id(getIdResourceId("vivo_mili_insert_icon")).image(iconFile.getUrl(), false, true);
        } else if (nativeMediaItem.getImgFiles()!=null && nativeMediaItem.getImgFiles().size()>0){
            Log.d("OMS_MEDIA", "NativeLoader ding ding ding ****");
            INativeAdFile imgFile = nativeMediaItem.getImgFiles().get(0);
            viewQuery.id(getIdResourceId("vivo_mili_insert_poster")).image(imgFile.getUrl(), false, true);
            // In the poster case the icon view is hidden so that only the poster image shows.
            viewQuery.id(getIdResourceId("vivo_mili_insert_icon")).getView().setVisibility(View.GONE);
        }else{
            close();
            return;
        }

        // A null or empty title or description is shown as an empty string, which replaces any
        // placeholder text from the layout.
        viewQuery.id(getIdResourceId("vivo_mili_insert_title")).text(IOUtils.isEmpty(nativeMediaItem.getTitle())?"":nativeMediaItem.getTitle());
        viewQuery.id(getIdResourceId("vivo_mili_insert_desc")).text(IOUtils.isEmpty(nativeMediaItem.getDesc())?"":nativeMediaItem.getDesc());

        TextView clickLabel = viewQuery.id(getIdResourceId("vivo_mili_insert_click_label")).getTextView();
        // Uses a fixed default label when the ad supplies no click-button text.
        clickLabel.setText(IOUtils.isEmpty(nativeMediaItem.getClickBnText())?"查看详情":nativeMediaItem.getClickBnText());
        clickLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("OMS_MEDIA", "NativeLoader -> show: click label has been taped");
                onClicked(view);
            }
        });

        // Taps on the panel report a click and close the overlay, just like the click label.
        viewQuery.id(getIdResourceId("vivo_mili_insert_panel")).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("OMS_MEDIA", "NativeLoader -> show: panel has been taped");
                onClicked(view);
            }
        });
        // Raised last so that the close image stays on top of the panel after the panel's content
        // has been filled.
        viewQuery.id(getIdResourceId("vivo_mili_insert_close")).getView().bringToFront();
    }

    /**
     * Must run before load, because load uses mNative. The empty frame is centred over the host's
     * content, and the ad object is tied to NATIVE_POS_ID with this class receiving its callbacks.
     */
    public void init(Activity host) {
        Log.d("OMS_MEDIA", "NativeLoader calling init(Activity), NATIVE_POSITION_ID=" + Constants.NATIVE_POS_ID);
        this.mHost = host;
        this.viewQuery = new AQuery(mHost);
        this.frameContent = new FrameLayout(this.mHost);
        // The empty frame is centred in the content area.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mHost.addContentView(this.frameContent, layoutParams);

        this.mNative = new NativeAd(this.mHost, Constants.NATIVE_POS_ID, this);
    }

    /**
     * 加载原生广告，数据格式详见 INativeAdData
     */
    public void load() {
        Log.d("OMS_MEDIA", "NativeLoader calling load()");
        // The result arrives later through onAdSuccess, onAdFailed or onAdError; the banner is
        // hidden as soon as the request is made.
        this.mNative.loadAd();
        ILBridge.mediaHideBanner();
    }

    /**
     * Falls back to an interstitial only when INTER_POS_ID is non-empty and not "0".
     * OMSMediaManager.initLoader uses the same test to decide whether the interstitial loader is
     * initialised.
     */
    public void onAdError(NativeAdError nativeAdError, INativeAdData iNativeAdData) {
        Log.e("OMS_MEDIA", "NativeLoader -> onAdFailed: " + nativeAdError.toString());
        if(!IOUtils.isEmpty(Constants.INTER_POS_ID) && !Constants.INTER_POS_ID.equals("0")) {
            OMSMediaManager.loadInter();
        }
    }

    public void onAdFailed(NativeAdError nativeAdError) {
        Log.e("OMS_MEDIA", "NativeLoader -> onAdFailed: " + nativeAdError.toString());
        if(!IOUtils.isEmpty(Constants.INTER_POS_ID) && !Constants.INTER_POS_ID.equals("0")) {
            OMSMediaManager.loadInter();
        }
    }

    /**
     * 广告数据返回
     */
    public void onAdSuccess(List<INativeAdData> list) {
        // A null or empty list is treated like a failure and triggers the same interstitial
        // fallback.
        if(list == null||list.size()<=0){
            Log.e("OMS_MEDIA", "NativeLoader -> onAdSuccess while list size <=0");
            if(!IOUtils.isEmpty(Constants.INTER_POS_ID) && !Constants.INTER_POS_ID.equals("0")) {
                OMSMediaManager.loadInter();
            }
            return;
        }
        // Only the first item is kept and shown; any others in the list are ignored.
        this.nativeMediaItem = list.get(0);
        show();
        Log.d("OMS_MEDIA", "NativeLoader -> onAdSuccess");
    }
}
