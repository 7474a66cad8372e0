/*
 * Tests NativeTempletAdViewImpl with a recording listener and a fake AdCallback that both append
 * to one calls list, so each test compares the full ordered sequence of render, show, click and
 * close events and reports. The destroyed flag lets a test switch the callback to destroyed
 * partway through. Views use a 600x300 size and an expire time given per view.
 */
package com.ixtavio.mobad.nativetemplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavio.mobad.ad.nativetemplet.AdError;
import com.ixtavio.mobad.ad.nativetemplet.AdSize;
import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdListener;
import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdView;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.impl.common.AdCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NativeTempletAdViewImplTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned by the fake callback's isDestroyed. A test sets it to check that nothing is
     * delivered afterwards.
     */
    private boolean destroyed;

    private final NativeTempletAdListener listener = new NativeTempletAdListener() {
        public void onRenderSuccess(NativeTempletAdView view) {
            calls.add("renderSuccess");
        }

        public void onRenderFail(AdError error, NativeTempletAdView view) {
            calls.add("renderFail " + error.code);
        }

        public void onAdShow(NativeTempletAdView view) {
            calls.add("show");
        }

        public void onAdClick(NativeTempletAdView view) {
            calls.add("click");
        }

        public void onAdClose(NativeTempletAdView view) {
            calls.add("close");
        }
    };

    /**
     * markShown, reportShow, reportClose and reportClick record their arguments, while afterShow
     * and handleClose leave no trace.
     */
    private final AdCallback callback = new AdCallback() {
        public boolean isDestroyed() {
            return destroyed;
        }

        public NativeTempletAdListener getListener() {
            return listener;
        }

        public void markShown(AdItemData adItemData) {
            calls.add("markShown");
        }

        public void reportShow(AdItemData adItemData, boolean isValid, Map<String, String> extras) {
            calls.add("reportShow " + isValid);
        }

        public void afterShow(AdItemData adItemData) {
        }

        public void reportClose(AdItemData adItemData, boolean isValid, Map<String, String> extras) {
            calls.add("reportClose");
        }

        public void handleClose(AdItemData adItemData) {
        }

        public void reportClick(AdItemData adItemData, boolean isValid, int[] coordinates, AdClickArea clickArea, View view) {
            calls.add("reportClick " + isValid + " " + clickArea);
        }
    };

    private static AdItemData item(int creativeType) {
        // One material with the given creative type. Types 1 and 2 are used, and 9 is expected to
        // fail rendering with 10303.
        AdItemData item = new AdItemData().setShowInterval(1).setClickInterval(1);
        item.getMaterialDataList().add(new MaterialData().setCreativeType(creativeType).setTitle("标题").setDesc("描述"));
        return item;
    }

    private NativeTempletAdViewImpl view(AdItemData item, long expireTime) {
        return new NativeTempletAdViewImpl(activity, callback, new AdSize(600, 300), item, expireTime);
    }

    @Test
    public void renderedAdShowsTakesOneValidClickShowsMessagesAndCloses() {
        NativeTempletAdViewImpl ad = view(item(2), Long.MAX_VALUE);
        // Rendering reports renderSuccess before the view is attached to any window.
        ad.requestRender();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ViewGroup templet = (ViewGroup) ad.getView();
        root.addView(templet);
        // Idling after attaching lets the show path run: markShown, reportShow true, then the
        // listener's show.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) templet.getChildAt(0);
        // Of two quick clicks, the first is reported valid and the second invalid, yet the
        // listener hears both.
        content.performClick();
        content.performClick();
        ad.sendMessage("");
        // Only the non-empty message is checked: afterwards the content's last child is visible
        // with that text.
        ad.sendMessage("领取奖励");
        TextView message = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("领取奖励", message.getText().toString());
        // Child 1 of the template is the close control. It detaches the template from its parent
        // and reports close.
        templet.getChildAt(1).performClick();
        assertNull(templet.getParent());
        assertEquals(List.of("renderSuccess", "markShown", "reportShow true", "show",
                "reportClick true CREATIVE", "click", "reportClick false CREATIVE", "click", "reportClose", "close"), calls);
    }

    @Test
    public void cachedPictureIsShownOnlyWhenItsMd5Matches() throws Exception {
        // The reserved .invalid domain cannot resolve, so only the cached file can supply this
        // picture.
        String url = "http://ads.invalid/picture.png";
        File cache = new File(activity.getCacheDir(), "file_cache");
        cache.mkdirs();
        // The cache file is named by the URL's MD5 in file_cache, and holds a 4x4 PNG whose own
        // MD5 becomes the expected checksum.
        File picture = new File(cache, md5(url.getBytes("UTF-8")));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        String md5 = md5(Files.readAllBytes(picture.toPath()));

        AdItemData matching = item(2);
        matching.getMaterialDataList().get(0).getImgFileList().add(new MaterialFileData(url, md5));
        NativeTempletAdViewImpl ad = view(matching, Long.MAX_VALUE);
        ad.requestRender();
        View first = ((ViewGroup) ((ViewGroup) ad.getView()).getChildAt(0)).getChildAt(0);
        // With a matching checksum, the first content child is an ImageView that already holds a
        // drawable.
        assertNotNull(((ImageView) first).getDrawable());

        AdItemData changed = item(2);
        // The MD5 of empty input differs from the PNG's, so the template shows a TextView in place
        // of the picture.
        changed.getMaterialDataList().get(0).getImgFileList().add(new MaterialFileData(url, md5(new byte[0])));
        NativeTempletAdViewImpl other = view(changed, Long.MAX_VALUE);
        other.requestRender();
        assertTrue(((ViewGroup) ((ViewGroup) other.getView()).getChildAt(0)).getChildAt(0) instanceof TextView);
        // Both renders succeed; the mismatch changes only which view is used.
        assertEquals(List.of("renderSuccess", "renderSuccess"), calls);
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void renderFailuresMapToTheirCodes() {
        // A null item gives 10301, an empty item 10302, creative type 9 10303, and an expire time
        // one ms in the past 10300.
        view(null, Long.MAX_VALUE).requestRender();
        view(new AdItemData(), Long.MAX_VALUE).requestRender();
        view(item(9), Long.MAX_VALUE).requestRender();
        view(item(1), System.currentTimeMillis() - 1).requestRender();
        assertEquals(List.of("renderFail 10301", "renderFail 10302", "renderFail 10303", "renderFail 10300"), calls);
    }

    @Test
    public void lateOrRepeatedEventsAreReportedInvalidAndNothingAfterDestroy() {
        NativeTempletAdViewImpl ad = view(item(1), Long.MAX_VALUE);
        // A click before any show is reported invalid. A show two minutes later is also invalid.
        // Once destroyed is set, show, click and render add nothing.
        ad.onAdClick(null, null, null, AdClickArea.CLICK_BUTTON);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        ad.onAdShow(null, null);
        destroyed = true;
        ad.onAdShow(null, null);
        ad.onAdClick(null, null, null, AdClickArea.CLICK_BUTTON);
        ad.requestRender();
        assertEquals(List.of("reportClick false CLICK_BUTTON", "click", "reportShow false", "show"), calls);
    }
}
