/*
 * Drives a BaseAd subclass through load, markLoaded, show, a click, a second show and destroy,
 * printing its state after four of those steps, then builds a NativeTempletAdViewImpl on a
 * Robolectric activity, renders it, attaches its view and clicks its first two children. Nothing
 * is asserted: the printed listener, callback and state lines are the whole result. The template
 * half needs its listener, callback, item and activity in place before requestRender. Its view
 * must also sit in a parent before the clicks, so that the closing parent check can tell whether a
 * click removed it.
 */
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavio.mobad.ad.AdListener;
import com.ixtavio.mobad.ad.BaseAd;
import com.ixtavio.mobad.ad.nativetemplet.AdError;
import com.ixtavio.mobad.ad.nativetemplet.AdSize;
import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdListener;
import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdView;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.impl.common.AdCallback;
import com.ixtavio.mobad.nativetemplet.NativeTempletAdViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Runs a small ad type through its lifecycle, then renders, shows, clicks and closes a template ad. */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    /**
     * Wraps BaseAd's load and show so that each passes a lambda that always returns true, which
     * lets the test drive the lifecycle without any condition of its own.
     */
    static class DemoAd extends BaseAd {
        DemoAd(AdListener listener) {
            // The 30_000 and the listener go to BaseAd's constructor unchanged; the listener's
            // prints are how the test sees which BaseAd events fire.
            super(30_000, listener);
        }

        void load() {
            load(() -> true);
        }

        void show() {
            show(() -> true);
        }
    }

    @Test
    public void run() {
        DemoAd ad = new DemoAd(new AdListener() {
            public void onError(int code, String msg) {
                System.out.println("ad onError " + code + " " + msg);
            }

            public void onAdReady() {
                System.out.println("ad onAdReady");
            }

            public void onAdClick() {
                System.out.println("ad onAdClick");
            }
        });
        ad.load();
        System.out.println("load -> state " + ad.getState());
        // markLoaded is called by hand between load and show, with an always-true lambda, and the
        // printed state and isValid show its effect before show runs.
        ad.markLoaded(() -> true);
        System.out.println("markLoaded -> state " + ad.getState() + ", valid " + ad.isValid());
        ad.show();
        System.out.println("show -> state " + ad.getState());
        // No state is printed after the click or the second show, so only the listener's output
        // shows what each of them did.
        ad.onClicked();
        ad.show();
        ad.destroy();
        System.out.println("destroy -> state " + ad.getState());

        // setup moves the Activity through its start-up so the template gets a real Context and a
        // window for its view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeTempletAdListener listener = new NativeTempletAdListener() {
            public void onRenderSuccess(NativeTempletAdView view) {
                System.out.println("template onRenderSuccess");
            }

            public void onRenderFail(AdError error, NativeTempletAdView view) {
                System.out.println("template onRenderFail " + error);
            }

            public void onAdShow(NativeTempletAdView view) {
                System.out.println("template onAdShow");
            }

            public void onAdClick(NativeTempletAdView view) {
                System.out.println("template onAdClick");
            }

            public void onAdClose(NativeTempletAdView view) {
                System.out.println("template onAdClose");
            }
        };
        // isDestroyed always answers false, getListener hands back the listener above, and every
        // mark, report and handle method only prints, so the console shows which of them the
        // template calls and with what validity or click area.
        AdCallback callback = new AdCallback() {
            public boolean isDestroyed() {
                return false;
            }

            public NativeTempletAdListener getListener() {
                return listener;
            }

            public void markShown(AdItemData item) {
                System.out.println("callback markShown");
            }

            public void reportShow(AdItemData item, boolean isValid, Map<String, String> extras) {
                System.out.println("callback reportShow valid=" + isValid);
            }

            public void afterShow(AdItemData item) {
                System.out.println("callback afterShow");
            }

            public void reportClose(AdItemData item, boolean isValid, Map<String, String> extras) {
                System.out.println("callback reportClose");
            }

            public void handleClose(AdItemData item) {
                System.out.println("callback handleClose");
            }

            public void reportClick(AdItemData item, boolean isValid, int[] coordinates, AdClickArea area, View view) {
                System.out.println("callback reportClick valid=" + isValid + " area=" + area);
            }
        };
        AdItemData item = new AdItemData().setShowInterval(30).setClickInterval(30);
        item.getMaterialDataList().add(new MaterialData().setCreativeType(1).setTitle("新游上线").setDesc("点击下载"));
        // The template gets a 720 by 240 AdSize, the callback, the item and, as its last argument,
        // a time one minute after now.
        NativeTempletAdViewImpl templet = new NativeTempletAdViewImpl(activity, callback, new AdSize(720, 240), item,
                System.currentTimeMillis() + 60_000);
        templet.requestRender();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The cast assumes getView returns a ViewGroup with at least two children, because
        // children 0 and 1 are clicked below.
        ViewGroup view = (ViewGroup) templet.getView();
        root.addView(view);
        view.getChildAt(0).performClick();
        view.getChildAt(1).performClick();
        // The view was added to root above, so false here means one of the two clicks took it off
        // the screen.
        System.out.println("template view still on screen: " + (view.getParent() != null));
    }
}
