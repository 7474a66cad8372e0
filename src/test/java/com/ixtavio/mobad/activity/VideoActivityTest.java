/*
 * Drives VideoActivity under Robolectric with a recording reward-video listener, checking playback
 * callbacks, error dialogs, network prompts, close confirmation, clicks and lifecycle. Each launch
 * registers the listener under play id "play1" and passes the ad, play mode and video URL as
 * intent extras. Callbacks land in the shared calls list, which the tests compare against expected
 * sequences. setUp writes a small file where the cached video for URL is expected and tells
 * ShadowMediaPlayer that it lasts 3000 ms, so idling the main looper past that drives playback to
 * completion.
 */
package com.ixtavio.mobad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.biz.ui.listener.IRewardVideoWidgetListener;
import com.ixtavio.mobad.util.AdEventReporter;
import com.ixtavio.mobad.util.DownloadConfirmHelper;
import com.ixtavio.mobad.util.RewardVideoListenerCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Its MD5 hex names the cached video file in setUp, and the same string is a ShadowMediaPlayer
     * data source.
     */
    private static final String URL = "http://127.0.0.1:1/ad.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wrapped in a synchronized list so that concurrent appends do not corrupt it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private String cachedPath;

    /**
     * Each callback appends one short token, some carrying the error code, click area, flag or
     * volume state, so assertions can compare plain strings.
     */
    private final IRewardVideoWidgetListener listener = new IRewardVideoWidgetListener() {
        public void onVideoPlayStart(View view, AdItemData ad, MaterialFileData file) {
            calls.add("start");
        }

        public void onVideoPlayProcess(View view, AdItemData ad, MaterialFileData file, long position) {
            calls.add("process");
        }

        public void onVideoPlayPause(View view, AdItemData ad, MaterialFileData file, long position) {
            calls.add("pause");
        }

        public void onVideoPlayComplete(View view, AdItemData ad, MaterialFileData file) {
            calls.add("complete");
        }

        public void onVideoPlayError(int code, String msg) {
            calls.add("error " + code);
        }

        public void onVideoClick(View view, int[] coordinate, AdItemData ad, MaterialFileData file, long position,
                                 AdClickArea area, boolean flag) {
            calls.add("click " + area + " " + flag);
        }

        public void onVideoClose(View view, int[] coordinate, AdItemData ad, MaterialFileData file, long position) {
            calls.add("close");
        }

        public void onVolumeSwitchClick(View view, int[] coordinate, AdItemData ad, MaterialFileData file,
                                        long position, boolean on) {
            calls.add("volume " + on);
        }

        public void onLandingPageOpen() {
            calls.add("landingOpen");
        }

        public void onLandingPageClose() {
            calls.add("landingClose");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Every test starts on Wi-Fi, and tests call network(TYPE_MOBILE) when they need the
        // cellular paths.
        network(ConnectivityManager.TYPE_WIFI);
        // Restored to true before each test, because the cellular test shows the prompt appearing
        // once and not on the following launch.
        ReflectionHelpers.setStaticField(VideoActivity.class, "sPlayRemindAtCellular", true);
        // The expected cache location is file_cache in the app cache dir, named by the 32-digit
        // lowercase MD5 hex of the URL's UTF-8 bytes, which the md5 helper below produces.
        File cached = new File(new File(app.getCacheDir(), "file_cache"), md5(URL.getBytes("UTF-8")));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        cachedPath = cached.getPath();
        // MediaInfo(3000, 0) gives a 3000 ms duration with no preparation delay, so playback ends
        // after about 3000 ms of idle time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The stream URL gets the same media info, so play mode 2 can start in the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/stream.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Builds an ad with one material. Completion action, landing page and interaction type are
     * what the tests vary. An expire time of Long.MAX_VALUE keeps the ad from counting as expired,
     * which the 10404 case with expire time 1 contrasts.
     */
    private static AdItemData ad(int completeAction, String landingPage, int interactionType) {
        AdItemData ad = new AdItemData().setPosId("pos1").setAdId("ad1").setExpireTime(Long.MAX_VALUE);
        ad.getMaterialDataList().add(new MaterialData().setTitle("新游").setDesc("下载领奖励")
                .setPlayCompleteAction(completeAction).setVideoLandingPageUrl(landingPage)
                .setInteractionType(interactionType).setPackageName("com.example.game"));
        return ad;
    }

    /**
     * setup() runs create, start and resume, so the activity's pre-play checks have run before
     * this returns.
     */
    private VideoActivity launch(int mode, AdItemData ad, String url) {
        RewardVideoListenerCache.put("play1", listener);
        Intent intent = new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_KEY_ACTION_TYPE, VideoActivity.ACTION_TYPE_PLAY_REWARD_VIDEO)
                .putExtra(VideoActivity.EXTRA_KEY_PLAY_ID, "play1")
                .putExtra(VideoActivity.EXTRA_KEY_VIDEO_PLAY_MODE, mode)
                .putExtra(VideoActivity.EXTRA_KEY_AD_ITEM_DATA, ad)
                .putExtra(VideoActivity.EXTRA_KEY_MATERIAL_FILE_DATA, new MaterialFileData(url, null));
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /**
     * Mode 1 with URL plays the cached file, and 500 ms of idle lets playback begin so that
     * "start" is recorded.
     */
    private VideoActivity playCached(AdItemData ad) {
        VideoActivity activity = launch(1, ad, URL);
        idle(500);
        return activity;
    }

    @Test
    public void cachedVideoPlaysReportsRenderAndEndsWithTheCompleteAction() throws Exception {
        // Port 0 lets the system choose a free port. The resulting report URL is stored in the
        // app's meta-data under AdEventReporter.REPORT_URL_KEY.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the HttpServer's own thread, so the test waits on this latch rather
        // than on the main looper.
        CountDownLatch reported = new CountDownLatch(1);
        List<String> queries = new ArrayList<>();
        server.createContext("/report", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(200, -1);
            ex.close();
            reported.countDown();
        });
        server.start();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(AdEventReporter.REPORT_URL_KEY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/report");

        VideoActivity activity = playCached(ad(1, null, 1));
        assertTrue(reported.await(10, TimeUnit.SECONDS));
        server.stop(0);
        // The first query must contain event=3 and adId=ad1, and the query itself is the failure
        // message.
        assertTrue(queries.get(0), queries.get(0).contains("event=3") && queries.get(0).contains("adId=ad1"));
        // 3000 ms of idle runs the 3000 ms video to its end, so "complete" is the last entry.
        idle(3000);
        assertEquals("start", calls.get(0));
        assertTrue(calls.contains("process"));
        assertEquals("complete", calls.get(calls.size() - 1));
        // Completion action 1 keeps the activity open and makes child 3 of the screen visible.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, screen(activity).getChildAt(3).getVisibility());

        // Action 0 finishes after play only when a landing page URL is given, action 2 keeps the
        // activity open, and action 3 finishes it.
        assertTrue(finishesAfterPlay(ad(0, "http://127.0.0.1:1/landing", 1)));
        assertFalse(finishesAfterPlay(ad(0, null, 1)));
        assertFalse(finishesAfterPlay(ad(2, null, 1)));
        assertTrue(finishesAfterPlay(ad(3, null, 1)));
    }

    private boolean finishesAfterPlay(AdItemData ad) {
        VideoActivity activity = playCached(ad);
        // 3500 ms leaves a margin past the 3000 ms duration.
        idle(3500);
        return activity.isFinishing();
    }

    @Test
    public void checksBeforePlayingAndPlayerErrorsShowTheErrorDialogWithTheirCodes() {
        // Pre-play checks end in the error dialog: an uncached URL in mode 1 gives 10408, a null
        // ad 10402, mode 5 10407, and an expire time of 1 gives 10404.
        assertErrorCode(10408, launch(1, ad(1, null, 1), "http://127.0.0.1:1/not-cached.mp4"));
        assertErrorCode(10402, launch(1, null, URL));
        assertErrorCode(10407, launch(5, ad(1, null, 1), URL));
        assertErrorCode(10404, launch(1, ad(1, null, 1).setExpireTime(1), URL));
        // Each pair maps a code passed to onVideoPlayError to the code the listener receives. For
        // example, player code 101 arrives as 10409.
        int[][] mapping = {{0, 10410}, {1, 10411}, {2, 10412}, {100, 10402}, {101, 10409}};
        for (int[] pair : mapping) {
            VideoActivity activity = playCached(ad(1, null, 1));
            activity.onVideoPlayError(pair[0], "");
            assertErrorCode(pair[1], activity);
        }
        // A stream URL without shadow media info fails with 10410, the same code as player error
        // 0.
        assertErrorCode(10410, launch(2, ad(1, null, 1), "http://127.0.0.1:1/unknown.mp4"));
        // With no active network even a cached launch fails with 10403. This case comes last
        // because only setUp restores the network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertErrorCode(10403, launch(1, ad(1, null, 1), URL));
    }

    private void assertErrorCode(int code, VideoActivity activity) {
        // Clearing first drops start and progress entries, so exactly one error entry must follow
        // the positive button.
        calls.clear();
        idle(100);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("error " + code), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamPlaysOnWifiAndAsksFirstOnCellular() {
        // On Wi-Fi the stream starts without any prompt.
        launch(2, ad(1, null, 1), "http://127.0.0.1:1/stream.mp4");
        idle(500);
        assertEquals("start", calls.get(0));

        network(ConnectivityManager.TYPE_MOBILE);
        calls.clear();
        // On mobile a dialog comes first, and its positive button closes the activity.
        VideoActivity closed = launch(2, ad(1, null, 1), "http://127.0.0.1:1/stream.mp4");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(closed.isFinishing());
        VideoActivity watched = launch(2, ad(1, null, 1), "http://127.0.0.1:1/stream.mp4");
        // The negative button lets the video play. The third launch then starts without asking.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        idle(500);
        assertFalse(watched.isFinishing());
        assertEquals("start", calls.get(0));
        calls.clear();
        launch(2, ad(1, null, 1), "http://127.0.0.1:1/stream.mp4");
        idle(500);
        assertEquals("start", calls.get(0));
    }

    @Test
    public void closeAsksOnlyWhenTheAdWantsItAndTheVideoIsUnfinished() {
        // Close-confirm type 1 with an unfinished video: the first close is cancelled with the
        // negative button, and the second is confirmed with the positive one. The expected
        // sequence has one "pause" per close click before "close".
        VideoActivity activity = playCached(ad(2, null, 1).setCloseConfirmType(1));
        View close = screen(activity).getChildAt(4);
        close.performClick();
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        close.performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(List.of("start", "pause", "pause", "close"), withoutProgress());

        calls.clear();
        VideoActivity completed = playCached(ad(2, null, 1).setCloseConfirmType(1));
        // Once the video has completed, the close button finishes the activity at once with no
        // dialog.
        idle(3500);
        screen(completed).getChildAt(4).performClick();
        assertTrue(completed.isFinishing());
        assertEquals("close", calls.get(calls.size() - 1));
    }

    @Test
    public void clicksForwardTheirAreaAndDownloadAdsAskOffWifiAndFollowTheInstall() {
        // Child 0 reports area CREATIVE and child 2 reports CLICK_BUTTON, both with flag false on
        // Wi-Fi.
        VideoActivity activity = playCached(ad(2, null, 1));
        screen(activity).getChildAt(0).performClick();
        screen(activity).getChildAt(2).performClick();
        assertEquals(List.of("click CREATIVE false", "click CLICK_BUTTON false"),
                calls.stream().filter(c -> c.startsWith("click")).collect(java.util.stream.Collectors.toList()));

        network(ConnectivityManager.TYPE_MOBILE);
        calls.clear();
        // Interaction type 2 on mobile: the two button clicks, the first answered with the
        // negative button and the second with the positive, must report flag true and then false.
        VideoActivity download = playCached(ad(2, null, 2));
        TextView button = (TextView) screen(download).getChildAt(2);
        button.performClick();
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        button.performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("click CLICK_BUTTON true", "click CLICK_BUTTON false"),
                calls.stream().filter(c -> c.startsWith("click")).collect(java.util.stream.Collectors.toList()));
        // A PACKAGE_ADDED broadcast for the material's package name must change the button text to
        // "已安装".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        idle(100);
        assertEquals("已安装", button.getText().toString());

        // DownloadConfirmHelper keeps its confirmation in a static field, so it is reset here.
        // After the video completes, the button click must not finish the activity, and flag false
        // is expected after the positive button.
        ReflectionHelpers.setStaticField(DownloadConfirmHelper.class, "confirmed", false);
        calls.clear();
        VideoActivity completed = playCached(ad(2, null, 2));
        idle(3500);
        screen(completed).getChildAt(2).performClick();
        assertFalse(completed.isFinishing());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(calls.contains("click CLICK_BUTTON false"));
    }

    @Test
    public void keysLifecycleAndLandingPageReachTheScreenAndListener() {
        // Built by hand instead of with launch, so the ActivityController stays available for
        // pause, resume and destroy.
        RewardVideoListenerCache.put("play1", listener);
        Intent intent = new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_KEY_ACTION_TYPE, VideoActivity.ACTION_TYPE_PLAY_REWARD_VIDEO)
                .putExtra(VideoActivity.EXTRA_KEY_PLAY_ID, "play1")
                .putExtra(VideoActivity.EXTRA_KEY_VIDEO_PLAY_MODE, 1)
                .putExtra(VideoActivity.EXTRA_KEY_AD_ITEM_DATA, ad(2, "http://127.0.0.1:1/landing", 1))
                .putExtra(VideoActivity.EXTRA_KEY_MATERIAL_FILE_DATA, new MaterialFileData(URL, null));
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        idle(500);
        // Child 1 shows the volume state: volume down must change its text and volume up must
        // restore it.
        TextView volume = (TextView) screen(activity).getChildAt(1);
        String on = volume.getText().toString();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(on.equals(volume.getText().toString()));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(on, volume.getText().toString());
        // Back is consumed during playback: onKeyDown returns true and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        controller.pause();
        controller.resume();
        screen(activity).getChildAt(0).performClick();
        // The landing page is the last child of the screen after the creative click, and its child
        // 1 closes it.
        ViewGroup landing = (ViewGroup) screen(activity).getChildAt(screen(activity).getChildCount() - 1);
        landing.getChildAt(1).performClick();
        // The expected order has one pause after the lifecycle pause and another between the
        // creative click and landingOpen.
        assertEquals(List.of("start", "pause", "click CREATIVE false", "pause", "landingOpen", "landingClose"),
                withoutProgress());
        controller.pause().stop().destroy();
        // Destroying the activity must remove the listener from RewardVideoListenerCache.
        assertNull(RewardVideoListenerCache.get("play1"));
    }

    private List<String> withoutProgress() {
        List<String> result = new ArrayList<>(calls);
        // Progress ticks depend on timing, so they are removed before exact comparisons.
        result.removeIf("process"::equals);
        return result;
    }

    private static ViewGroup screen(VideoActivity activity) {
        // The activity's layout root is the first child of android.R.id.content, and tests address
        // its children by index.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Runs what the button click posted to the main looper without advancing the clock.
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private static String md5(byte[] data) throws Exception {
        // %032x pads with leading zeros, which BigInteger drops, so the hex is always 32
        // characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
