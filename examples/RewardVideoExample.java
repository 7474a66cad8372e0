/*
 * Sets up a reward video for VideoActivity: a 2048-byte file written into the file_cache folder, a
 * MediaPlayer shadow entry of 5 s for its path, and the file's MD5 handed over in
 * MaterialFileData. A listener stored under the play id "demo" prints every video and landing-page
 * callback. The intent links the activity to that listener through the same id and carries the ad
 * item. The main looper then runs 6 s, past the 5 s video, before the finishing flag is printed.
 */
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.ixtavio.mobad.activity.VideoActivity;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.biz.ui.listener.IRewardVideoWidgetListener;
import com.ixtavio.mobad.util.RewardVideoListenerCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

/** Plays a cached reward video to its end in VideoActivity and prints what the listener hears. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, set through the ConnectivityManager shadow, as
        // DownloadExample does.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        // The video as the SDK caches it: file_cache/<MD5 of the URL>.
        String url = "http://127.0.0.1:1/reward.mp4";
        // These are 2048 zero bytes; the shadow player takes the video's length from the MediaInfo
        // below, not from them.
        byte[] video = new byte[2048];
        // The URL is only hashed here, as 32 lowercase hex digits, to name the file; %032x puts
        // back leading zeros that BigInteger drops.
        File cached = new File(new File(app.getCacheDir(), "file_cache"),
                String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))));
        // mkdirs is needed because file_cache may not exist in a fresh cache folder, and
        // Files.write would then fail with NoSuchFileException.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), video);
        // This MD5 is of the file's contents, not of the URL, and goes into MaterialFileData with
        // the URL.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(video)));
        // The host's part: Robolectric's MediaPlayer plays a source it is told about, here for 5 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 100));

        // The key "demo" must equal EXTRA_KEY_PLAY_ID in the intent below, or the activity's
        // events reach a different listener.
        RewardVideoListenerCache.put("demo", new IRewardVideoWidgetListener() {
            public void onVideoPlayStart(View view, AdItemData ad, MaterialFileData file) {
                System.out.println("onVideoPlayStart " + file.getUrl());
            }

            public void onVideoPlayProcess(View view, AdItemData ad, MaterialFileData file, long position) {
                System.out.println("onVideoPlayProcess " + position + " ms");
            }

            public void onVideoPlayPause(View view, AdItemData ad, MaterialFileData file, long position) {
                System.out.println("onVideoPlayPause " + position + " ms");
            }

            public void onVideoPlayComplete(View view, AdItemData ad, MaterialFileData file) {
                System.out.println("onVideoPlayComplete");
            }

            public void onVideoPlayError(int code, String msg) {
                System.out.println("onVideoPlayError " + code);
            }

            public void onVideoClick(View view, int[] coordinate, AdItemData ad, MaterialFileData file, long position,
                                     AdClickArea area, boolean flag) {
                System.out.println("onVideoClick " + area);
            }

            public void onVideoClose(View view, int[] coordinate, AdItemData ad, MaterialFileData file, long position) {
                System.out.println("onVideoClose");
            }

            public void onVolumeSwitchClick(View view, int[] coordinate, AdItemData ad, MaterialFileData file,
                                            long position, boolean on) {
                System.out.println("onVolumeSwitchClick " + on);
            }

            public void onLandingPageOpen() {
                System.out.println("onLandingPageOpen");
            }

            public void onLandingPageClose() {
                System.out.println("onLandingPageClose");
            }
        });
        // The ad expires one hour after now, well after the 6 s the test runs.
        AdItemData ad = new AdItemData().setPosId("reward_pos").setAdId("ad_42")
                .setExpireTime(System.currentTimeMillis() + 3_600_000);
        ad.getMaterialDataList().add(new MaterialData().setTitle("勇者传说").setDesc("看完视频领取奖励").setPlayCompleteAction(1));
        Intent intent = new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_KEY_ACTION_TYPE, VideoActivity.ACTION_TYPE_PLAY_REWARD_VIDEO)
                .putExtra(VideoActivity.EXTRA_KEY_PLAY_ID, "demo")
                .putExtra(VideoActivity.EXTRA_KEY_VIDEO_PLAY_MODE, 1)
                .putExtra(VideoActivity.EXTRA_KEY_AD_ITEM_DATA, ad)
                .putExtra(VideoActivity.EXTRA_KEY_MATERIAL_FILE_DATA, new MaterialFileData(url, md5));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // 6 s covers the 100 ms preparation and the 5000 ms duration, with time left for what
        // follows completion.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("activity finishing: " + activity.isFinishing() + " (complete action 1 shows the end page)");
    }
}
