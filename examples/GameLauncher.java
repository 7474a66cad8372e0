/*
 * Serves one PNG from a local HttpServer as every ad image and queues ad data per position through
 * StandInAdServer. It then drives NativeSplashActivity through its permission request, image
 * loading, countdown and hand-off, and builds PlayerMainActivity from the intent the splash
 * started. On the player it calls each OMSMediaManager load method in turn, queuing data for that
 * position just before each call, and prints the visible text of the decor view or of the latest
 * dialog. Time moves only through idle, which advances Robolectric's paused main looper. Views are
 * found by resource name through id, and their text is collected by the recursive texts walk.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.heytap.msp.mobad.api.StandInAdServer;
import com.sun.net.httpserver.HttpServer;
import com.heytap.msp.mobad.api.params.StandInAdData;

import org.garlebex.oms.media.Constants;
import org.garlebex.oms.media.NativeSplashActivity;
import org.garlebex.oms.media.OMSMediaManager;
import org.garlebex.player.PlayerMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as Android would, from NativeSplashActivity, with one native ad queued in the ad
 * service stand-in; then makes the game's ad calls on the player and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /**
     * These are the permissions the splash is expected to ask for; they are granted to the shadow
     * application and passed back as the request's result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void run() throws Exception {
        // The ad service's image host, on this machine: every icon is the close button's picture.
        byte[] png = Files.readAllBytes(Paths.get("src/main/assets/vivo_module_cha_ui_bottom_close.png"));
        // Port 0 picks a free port, and every path gets the same bytes with status 200, so
        // icon.png and logo.png load the same picture.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        String icon = "http://127.0.0.1:" + images.getAddress().getPort() + "/icon.png";
        String logo = "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png";
        // This is queued under NATIVE_POS_ID before the splash is built, so the data is there at
        // whatever point during start-up it is asked for.
        StandInAdServer.queue(Constants.NATIVE_POS_ID,
                new StandInAdData("勇者传说", "全新版本上线", "立即下载", icon, logo, List.of(), true));
        NativeSplashActivity splash = Robolectric.buildActivity(NativeSplashActivity.class).setup().get();
        System.out.println("splash asks for: " + String.join(", ",
                Shadows.shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // The user grants both in the system's dialog.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The result is delivered by hand with request code 100 and two zeros, each
        // PackageManager.PERMISSION_GRANTED, after the grants above so that any permission check
        // made inside agrees with it.
        splash.onRequestPermissionsResult(100, PERMISSIONS, new int[] {0, 0});
        // The two idles around a real 500 ms sleep leave time for work off the main looper, such
        // as the image requests, before the drawables are checked.
        idle(100);
        Thread.sleep(500);
        idle(100);
        ImageView iconView = splash.findViewById(id(splash, "icon_iv"));
        ImageView logoView = splash.findViewById(id(splash, "logo_iv"));
        System.out.println("splash icon loaded: " + (iconView.getDrawable() != null)
                + ", logo loaded: " + (logoView.getDrawable() != null));
        System.out.println("splash shows: " + texts(splash.findViewById(id(splash, "native_ad_container"))));
        // 3 s of looper time, then the skip button's text is read; with the next 5 s this makes up
        // the 8 s printed below.
        idle(3000);
        System.out.println("skip button after 3 s: " + ((TextView) splash.findViewById(id(splash, "intent_activity"))).getText());
        idle(5000);
        // If the splash has started nothing by now, next is null and the following line throws.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("after 8 s opened: " + next.getComponent().getClassName() + ", splash finishing: " + splash.isFinishing());

        // The player is built from the splash's own intent, so it starts with whatever extras the
        // splash put there.
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class, next).setup().get();
        ViewGroup decor = (ViewGroup) player.getWindow().getDecorView();
        // Each ad call below comes right after data is queued under its position constant and is
        // followed by 100 ms of idle before its output is read.
        StandInAdServer.queue(Constants.BANNER_POS_ID, new StandInAdData("横幅广告", "", "", null));
        // The false argument here is printed as bottom, and the true given to loadNativeBanner is
        // printed as top.
        OMSMediaManager.loadBanner(false);
        idle(100);
        System.out.println("loadBanner(bottom): " + texts(decor));
        // texts skips views that are not shown, so hiding the banner keeps its text out of the
        // next decor printout.
        OMSMediaManager.hideBanner();
        StandInAdServer.queue(Constants.NATIVE_POS_ID, new StandInAdData("原生广告", "点击领取礼包", null, icon));
        OMSMediaManager.loadNativeBanner(true);
        idle(100);
        System.out.println("loadNativeBanner(top): " + texts(decor));
        OMSMediaManager.hideNativeBanner();
        idle(100);
        StandInAdServer.queue(Constants.NATIVE_POS_ID, new StandInAdData("插屏原生", "限时活动", null, icon));
        OMSMediaManager.loadNative();
        idle(100);
        System.out.println("loadNative: " + texts(decor));
        // Each inserted native view is closed through its close button before the next load, so it
        // does not add its text to the next printout.
        player.findViewById(id(player, "vivo_mili_insert_close")).performClick();
        StandInAdServer.queue(Constants.NATIVE_ADVANCE_POS_ID, new StandInAdData("高级原生", "新角色登场", "去看看", icon));
        OMSMediaManager.loadNativeAdvance();
        idle(100);
        System.out.println("loadNativeAdvance: " + texts(decor));
        player.findViewById(id(player, "advance_vivo_mili_insert_close")).performClick();
        StandInAdServer.queue(Constants.INTER_POS_ID, new StandInAdData("插屏广告", "", "", null));
        OMSMediaManager.loadInter();
        idle(100);
        // Interstitial and video ads are read from the latest dialog, not from the decor view.
        System.out.println("loadInter: " + dialogText());
        StandInAdServer.queue(Constants.INTER_VIDEO_POS_ID, new StandInAdData("插屏视频广告", "", "", null));
        OMSMediaManager.loadInterVideo();
        idle(100);
        System.out.println("loadInterVideo: " + dialogText());
        StandInAdServer.queue(Constants.VIDEO_POS_ID, new StandInAdData("激励视频广告", "", "", null));
        OMSMediaManager.loadVideo();
        idle(100);
        System.out.println("loadVideo: " + dialogText());
        OMSMediaManager.releaseOMSMedia();
    }

    /**
     * Looks at the last dialog Robolectric saw; one that was dismissed, or never made, gives
     * "nothing".
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "nothing";
    }

    /**
     * Walks the tree depth first and returns each shown TextView's non-empty text in brackets, so
     * a title and a button give "[title][button]". Buttons count because they are TextViews, and
     * every other leaf view adds an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text.length() > 0 ? "[" + text + "]" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * getIdentifier returns 0 when the app's package has no id by that name.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Advances the paused main looper by ms of looper time and runs every task that falls due in
     * that span; the thread does not sleep.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
