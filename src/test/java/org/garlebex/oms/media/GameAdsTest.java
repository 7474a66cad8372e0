/*
 * Runs the game's ad flows under Robolectric against StandInAdServer, which hands out queued
 * StandInAdData per position id, each recording its shows and clicks. Tests cover the splash
 * screen's permission request, countdown and hand-off to PlayerMainActivity. They also cover
 * banners in the player's root FrameLayout, full-screen ads shown as dialogs, and native overlays
 * with their fallback to the interstitial. A local HttpServer serves a bundled PNG when an ad
 * needs a real picture, and helpers look up views by resource name.
 */
package org.garlebex.oms.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.heytap.msp.mobad.api.StandInAdServer;
import com.heytap.msp.mobad.api.params.StandInAdData;
import com.sun.net.httpserver.HttpServer;

import org.garlebex.player.PlayerMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameAdsTest {
    /**
     * The two permissions the splash is expected to request together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static StandInAdData ad(String title) {
        // The fourth argument is the icon URL, and picture-less ads below pass null there.
        return new StandInAdData(title, "描述", null, "http://127.0.0.1:1/icon.png");
    }

    private NativeSplashActivity splash(boolean grant) {
        NativeSplashActivity splash = Robolectric.buildActivity(NativeSplashActivity.class).setup().get();
        // When the splash has requested permissions, the test answers with a grant or a refusal;
        // otherwise it goes straight on.
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
            // Pops the activity started so far, so later checks see only what follows the
            // permission answer.
            shadowOf(splash).getNextStartedActivity();
            if (grant) {
                // Granting in the shadow application keeps later permission checks consistent with
                // the result codes, where 0 and -1 are PackageManager's PERMISSION_GRANTED and
                // PERMISSION_DENIED.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            }
            splash.onRequestPermissionsResult(100, PERMISSIONS, new int[] {grant ? 0 : -1, grant ? 0 : -1});
        }
        idle(100);
        return splash;
    }

    @Test
    public void splashShowsTheAdCountsDownAndOpensThePlayer() {
        StandInAdData served = ad("开屏广告");
        StandInAdServer.queue(Constants.NATIVE_POS_ID, served);
        NativeSplashActivity splash = splash(true);
        assertEquals(View.VISIBLE, view(splash, "native_ad_container").getVisibility());
        assertEquals("开屏广告", text(splash, "title_tv"));
        // Displaying the splash ad records exactly one show.
        assertEquals(1, served.shows.size());
        idle(3000);
        // After 3000 ms the countdown label reads "4s跳转" and nothing has started. 5000 ms more
        // opens the player and finishes the splash.
        assertEquals("4s跳转", text(splash, "intent_activity"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(5000);
        assertEquals(PlayerMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        StandInAdData tapped = ad("开屏广告");
        StandInAdServer.queue(Constants.NATIVE_POS_ID, tapped);
        NativeSplashActivity second = splash(true);
        // Tapping the splash records one click, finishes it and opens the player without waiting.
        view(second, "splash").performClick();
        assertEquals(1, tapped.clicks.size());
        assertTrue(second.isFinishing());
        assertEquals(PlayerMainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashWithoutAnAdStillLeadsOnAndARefusalOpensTheSettings() {
        NativeSplashActivity refused = splash(false);
        // A refusal shows a toast, opens the app-details settings screen and finishes the splash.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("缺少游戏运行必须的"));
        Intent settings = shadowOf(refused).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertTrue(refused.isFinishing());

        NativeSplashActivity splash = splash(true);
        // With no ad queued the container is gone, yet the player still opens after 8000 ms.
        assertEquals(View.GONE, view(splash, "native_ad_container").getVisibility());
        idle(8000);
        assertEquals(PlayerMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashShowsTheLogoAndNotAnExpiredAd() throws Exception {
        // The logo is fetched from the local server, which is stopped in finally even if the
        // assertion fails.
        HttpServer pictures = pictureServer();
        try {
            String logo = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/logo.png";
            // The seven-argument form adds a logo URL, a list of image URLs and a flag that is
            // false for the expired ad below.
            StandInAdServer.queue(Constants.NATIVE_POS_ID,
                    new StandInAdData("开屏广告", "描述", null, null, logo, List.of(), true));
            assertNotNull(loaded((ImageView) view(splash(true), "logo_iv")));
        } finally {
            pictures.stop(0);
        }

        StandInAdData expired = new StandInAdData("过期广告", "描述", null, null, null, List.of(), false);
        StandInAdServer.queue(Constants.NATIVE_POS_ID, expired);
        NativeSplashActivity splash = splash(true);
        // The expired ad is not displayed and records no show, but the player still opens on time.
        assertEquals(View.GONE, view(splash, "native_ad_container").getVisibility());
        assertEquals(0, expired.shows.size());
        idle(8000);
        assertEquals(PlayerMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannersShowWhereAskedAndHide() throws Exception {
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class).setup().get();
        FrameLayout container = (FrameLayout) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        OMSMediaManager.loadBanner();
        idle(100);
        // With nothing queued, loadBanner adds nothing to the container.
        assertEquals(0, container.getChildCount());
        StandInAdServer.queue(Constants.BANNER_POS_ID, ad("横幅"));
        // loadBanner(false) places the banner at the bottom, centered, while
        // loadNativeBanner(true) below places its view at the top.
        OMSMediaManager.loadBanner(false);
        idle(100);
        assertEquals("横幅", ((TextView) container.getChildAt(0)).getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity);
        // Hiding removes the banner view from the container.
        OMSMediaManager.hideBanner();
        assertEquals(0, container.getChildCount());

        StandInAdData nativeBanner = ad("原生横幅");
        StandInAdServer.queue(Constants.NATIVE_POS_ID, nativeBanner);
        OMSMediaManager.loadNativeBanner(true);
        idle(100);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity);
        assertEquals("原生横幅", text(player, "tv_native_ad_title"));
        view(player, "btn_native_creative").performClick();
        assertEquals(1, nativeBanner.clicks.size());
        OMSMediaManager.hideNativeBanner();
        assertEquals(0, container.getChildCount());

        NativeBannerLoader loader = new NativeBannerLoader();
        loader.init(player, container);
        loader.onAdSuccess(List.of(ad("第一条")));
        StandInAdData second = ad("第二条");
        // The second ad arrives on another thread. Joining and then idling lets whatever the
        // loader posted to the main looper run, after which only one view, the second ad's,
        // remains.
        Thread sdkThread = new Thread(() -> loader.onAdSuccess(List.of(second)));
        sdkThread.start();
        sdkThread.join();
        idle(100);
        assertEquals(1, container.getChildCount());
        view(player, "btn_native_creative").performClick();
        assertEquals(1, second.clicks.size());
        loader.hide();
        assertEquals(0, container.getChildCount());

        // With only a banner ad queued, loadNativeBanner falls back to showing it as a plain
        // banner.
        StandInAdServer.queue(Constants.BANNER_POS_ID, ad("后备横幅"));
        OMSMediaManager.loadNativeBanner();
        idle(100);
        assertEquals("后备横幅", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void fullScreenAdsShowWhenReady() {
        Robolectric.buildActivity(PlayerMainActivity.class).setup();
        String[] posIds = {Constants.INTER_POS_ID, Constants.INTER_VIDEO_POS_ID, Constants.VIDEO_POS_ID};
        // Each loader is first called with nothing queued and shows no dialog, then with an ad
        // queued, after which a dialog titled with that ad shows.
        Runnable[] calls = {OMSMediaManager::loadInter, OMSMediaManager::loadInterVideo, OMSMediaManager::loadVideo};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            idle(100);
            assertFalse(dialogShowing("ad" + i));
            StandInAdServer.queue(posIds[i], ad("ad" + i));
            calls[i].run();
            idle(100);
            assertTrue(dialogShowing("ad" + i));
        }
    }

    @Test
    public void nativeOverlaysShowClickCloseAndFallBackToTheInterstitial() throws Exception {
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class).setup().get();
        FrameLayout container = (FrameLayout) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        StandInAdServer.queue(Constants.BANNER_POS_ID, ad("横幅"));
        // A banner is shown first so the test can see loadNative removing it once the overlay
        // appears.
        OMSMediaManager.loadBanner();
        idle(100);
        assertEquals(1, container.getChildCount());
        StandInAdData overlay = ad("插屏原生");
        StandInAdServer.queue(Constants.NATIVE_POS_ID, overlay);
        OMSMediaManager.loadNative();
        idle(100);
        assertEquals(0, container.getChildCount());
        assertEquals("插屏原生", text(player, "vivo_mili_insert_title"));
        view(player, "vivo_mili_insert_click_label").performClick();
        assertEquals(1, overlay.clicks.size());
        // Clicking the overlay's label records one click and removes the overlay root.
        assertNull(view(player, "vivo_mili_insert_root"));

        StandInAdData advance = ad("高级原生");
        StandInAdServer.queue(Constants.NATIVE_ADVANCE_POS_ID, advance);
        OMSMediaManager.loadNativeAdvance();
        idle(100);
        assertEquals("高级原生", text(player, "advance_vivo_mili_insert_title"));
        assertEquals(1, advance.shows.size());
        view(player, "advance_vivo_mili_insert_panel").performClick();
        assertEquals(1, advance.clicks.size());
        // An expired advanced ad records no show. The earlier advanced overlay stays, and its
        // close button removes it.
        StandInAdData expired = new StandInAdData("过期高级", "描述", null, null, null, List.of(), false);
        StandInAdServer.queue(Constants.NATIVE_ADVANCE_POS_ID, expired);
        OMSMediaManager.loadNativeAdvance();
        idle(100);
        assertEquals(0, expired.shows.size());
        view(player, "advance_vivo_mili_insert_close").performClick();
        assertNull(view(player, "advance_vivo_mili_insert_root"));

        HttpServer pictures = pictureServer();
        try {
            String image = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/image.png";
            StandInAdServer.queue(Constants.NATIVE_POS_ID,
                    new StandInAdData("大图插屏", "描述", null, null, null, List.of(image), true));
            OMSMediaManager.loadNative();
            idle(100);
            // With an image URL, the poster gets the downloaded picture and the icon is hidden.
            assertNotNull(loaded((ImageView) view(player, "vivo_mili_insert_poster")));
            assertEquals(View.GONE, view(player, "vivo_mili_insert_icon").getVisibility());
            view(player, "vivo_mili_insert_close").performClick();
        } finally {
            pictures.stop(0);
        }

        // Ads without any picture show neither overlay and record no show.
        StandInAdServer.queue(Constants.NATIVE_POS_ID, new StandInAdData("无图", "描述", null, null));
        OMSMediaManager.loadNative();
        StandInAdData pictureless = new StandInAdData("无图高级", "描述", null, null);
        StandInAdServer.queue(Constants.NATIVE_ADVANCE_POS_ID, pictureless);
        OMSMediaManager.loadNativeAdvance();
        idle(100);
        assertNull(view(player, "vivo_mili_insert_root"));
        assertNull(view(player, "advance_vivo_mili_insert_root"));
        assertEquals(0, pictureless.shows.size());

        // With only an interstitial queued, both loadNative and loadNativeAdvance show it as a
        // dialog.
        StandInAdServer.queue(Constants.INTER_POS_ID, ad("后备插屏"));
        OMSMediaManager.loadNative();
        idle(100);
        assertTrue(dialogShowing("后备插屏"));
        StandInAdServer.queue(Constants.INTER_POS_ID, ad("又一插屏"));
        OMSMediaManager.loadNativeAdvance();
        idle(100);
        assertTrue(dialogShowing("又一插屏"));
    }

    /** Serves the close button's picture at every path, as the ad service's image host. */
    private static HttpServer pictureServer() throws Exception {
        // The path is relative, so the tests depend on the working directory containing
        // src/main/assets.
        byte[] png = Files.readAllBytes(Paths.get("src/main/assets/vivo_module_cha_ui_bottom_close.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content length is sent as the byte count before the body is written.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Drawable loaded(ImageView view) throws InterruptedException {
        // The picture comes over real HTTP, so the helper polls up to 100 times, sleeping 50 ms
        // and idling 10 ms each time, about 5 seconds of real time, before returning whatever
        // drawable is present.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(10);
        }
        return view.getDrawable();
    }

    private static boolean dialogShowing(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is identified by the text of the first child of its content view.
        return dialog != null && dialog.isShowing()
                && title.equals(((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString());
    }

    private static View view(Activity activity, String name) {
        // getIdentifier resolves the id from its resource name at run time, so the views of
        // layouts in this app can be found without generated R constants.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
