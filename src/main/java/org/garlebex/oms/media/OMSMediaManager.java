/*
 * Static entry point that owns one instance of each ad loader. initContext starts the ad SDK with
 * APP_ID. initLoader stores the host and initialises only the loaders whose position id in
 * Constants is non-empty and not "0". Each load method sets MEDIA_COUNT to 1 and hands the call to
 * its loader, and releaseOMSMedia exits the SDK for a host activity.
 */
package org.garlebex.oms.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IInitListener;

import org.garlebex.util.IOUtils;

public class OMSMediaManager {
    public final static String MEDIA_LOADER_TAG = "OMS_MEDIA";
    /**
     * Every loader is created once when the class loads and is shared by all callers; each needs
     * initLoader to run before its load method is used.
     */
    private static BannerLoader bannerLoader = new BannerLoader();
    private static InterLoader interLoader = new InterLoader();
    private static InterstitialVideoLoader interstitialVideoLoader = new InterstitialVideoLoader();
    private static VideoLoader videoLoader = new VideoLoader();
    private static NativeLoader nativeLoader= new NativeLoader();
    private static NativeAdvanceLoader nativeAdvanceLoader= new NativeAdvanceLoader();
    private static NativeBannerLoader nativeBannerLoader= new NativeBannerLoader();

    /**
     * Every load method here sets this to 1, and nothing in this class resets it.
     */
    public static int MEDIA_COUNT = 0;
    public static boolean assistInitFlag = false;

    /**
     * Set by initLoader and used by the no-argument releaseOMSMedia, which will pass null if
     * initLoader has not run.
     */
    public  static Activity mediaHost;
    private static void countMedia() {
        Log.d("OMS_MEDIA", "Inter countMedia start");
    }

    public static void hideBanner() {
        OMSMediaManager.bannerLoader.hide();
    }

    public static void hideNativeBanner() {
        OMSMediaManager.nativeBannerLoader.hide();
    }

    /**
     * Debug mode is turned off. Success or failure of initialisation is only logged, and no caller
     * here waits for it.
     */
    public static void initContext(Context context) {
        InitParams params = new InitParams.Builder()
                .setDebug(false)
                .build();

        MobAdManager.getInstance().init(context, Constants.APP_ID, params, new IInitListener() {
            @Override
            public void onSuccess() {
                Log.d(MEDIA_LOADER_TAG, "init onSuccess");
            }

            @Override
            public void onFailed(String msg) {
                Log.e(MEDIA_LOADER_TAG, "init onFailed: " + msg);
            }
        });

        initController(context);
    }

    public static void initController(Context context) {
    }

    /**
     * The same test is used for each position id: it must be non-empty and not "0". Banner loaders
     * also get the given frame as their container.
     */
    public static void initLoader(Activity host, FrameLayout bannerView) {
        mediaHost = host;
        if(!IOUtils.isEmpty(Constants.BANNER_POS_ID) && !Constants.BANNER_POS_ID.equals("0")) {
            bannerLoader.init(host, bannerView);
        }
        if(!IOUtils.isEmpty(Constants.INTER_POS_ID) && !Constants.INTER_POS_ID.equals("0")) {
            interLoader.init(host);
            countMedia();
        }
        if(!IOUtils.isEmpty(Constants.INTER_VIDEO_POS_ID) && !Constants.INTER_VIDEO_POS_ID.equals("0")) {
            interstitialVideoLoader.init(host);
        }
        if(!IOUtils.isEmpty(Constants.VIDEO_POS_ID) && !Constants.VIDEO_POS_ID.equals("0")) {
            videoLoader.init(host);
        }
        // The native position id enables both the overlay loader and the native banner loader.
        if(!IOUtils.isEmpty(Constants.NATIVE_POS_ID) && !Constants.NATIVE_POS_ID.equals("0")) {
            nativeLoader.init(host);
            nativeBannerLoader.init(host, bannerView);
        }
        if(!IOUtils.isEmpty(Constants.NATIVE_ADVANCE_POS_ID) && !Constants.NATIVE_ADVANCE_POS_ID.equals("0")) {
            nativeAdvanceLoader.init(host);
        }
    }

    public static void loadBanner() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.bannerLoader.load();
    }

    public static void loadBanner(boolean isTop) {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.bannerLoader.load(isTop);
    }

    public static void loadInter() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.interLoader.load();
    }

    public static void loadInterVideo() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.interstitialVideoLoader.load();
    }

    public static void loadNative() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.nativeLoader.load();
    }

    public static void loadNativeAdvance() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.nativeAdvanceLoader.load();
    }

    public static void loadNativeBanner() {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.nativeBannerLoader.load();
    }

    public static void loadNativeBanner(boolean isTop) {
        OMSMediaManager.MEDIA_COUNT = 1;
        OMSMediaManager.nativeBannerLoader.load(isTop);
    }

    public static void loadVideo() {
        OMSMediaManager.MEDIA_COUNT = 1;
        // The video path calls tryPlay instead of load.
        OMSMediaManager.videoLoader.tryPlay();
    }

    public static void releaseOMSMedia() {
        releaseOMSMedia(mediaHost);
    }

    /**
     * Exits the ad SDK for the given activity; the loaders held here stay in place.
     */
    public static void releaseOMSMedia(Activity activity) {
        MobAdManager.getInstance().exit(activity);
    }
}
