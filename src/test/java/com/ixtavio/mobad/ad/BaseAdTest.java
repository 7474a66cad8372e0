/*
 * Exercises BaseAd's state machine through a small subclass that feeds fixed results to the
 * inherited load and show calls and records listener events as strings. States are checked by
 * number, validity against the interval using Robolectric's shadow clock, and error notifications
 * by their exact code and text.
 */
package com.ixtavio.mobad.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseAdTest {
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AdListener() {
        @Override
        public void onError(int code, String msg) {
            events.add(code + " " + msg);
        }

        @Override
        public void onAdReady() {
            events.add("ready");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }
    };

    /**
     * An inner class, so it reaches the test's listener. load(boolean) passes a supplier returning
     * the given result, and show always succeeds.
     */
    private class TestAd extends BaseAd {
        TestAd(int expireInterval) {
            super(expireInterval, listener);
        }

        void load(boolean result) {
            load(() -> result);
        }

        void show() {
            show(() -> true);
        }

        void fail() {
            notifyError(1, "fail");
        }
    }

    @Test
    public void lifecycleRunsLoadReadyShowClickDestroy() {
        TestAd ad = new TestAd(1000);
        ad.load(true);
        // The states run 1 after load, 2 after markLoaded with a succeeding check, then 3, 4 and 5
        // after show, onClicked and destroy.
        assertEquals(1, ad.getState());
        ad.markLoaded(() -> true);
        assertEquals(2, ad.getState());
        assertTrue(ad.isValid());
        ad.show();
        assertEquals(3, ad.getState());
        ad.onClicked();
        assertEquals(4, ad.getState());
        ad.destroy();
        assertEquals(5, ad.getState());
        assertEquals(List.of("ready", "click"), events);
    }

    @Test
    public void validityLastsTheIntervalAfterLoadingOrAlwaysWithoutOne() {
        TestAd ad = new TestAd(1000);
        assertFalse(ad.isValid());
        ad.load(true);
        ad.markLoaded(() -> true);
        // 1001 ms is just past the 1000 ms interval. The anonymous BaseAd built without an
        // interval is valid straight after construction.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertFalse(ad.isValid());
        assertTrue(new BaseAd(listener) {
        }.isValid());
    }

    @Test
    public void showAndLoadReportTheStateTheyMeet() {
        TestAd ad = new TestAd(-1);
        // Show before any load reports 10006. Of the three loads, exactly one error is expected,
        // naming state 0.
        ad.show();
        ad.load(false);
        ad.load(true);
        ad.load(true);
        ad.markLoaded(() -> true);
        ad.show();
        ad.onClicked();
        // A second show after the click reports 10008.
        ad.show();
        ad.destroy();
        ad.show();
        ad.load(true);
        // After destroy, show and load each report 11001, and fail's own error is not delivered,
        // unlike on the live ad below.
        ad.fail();
        assertEquals(List.of("10006 ad data is null", "-1 load with illegal state:0",
                "ready", "click", "10008 ad had showd, please reload", "11001 ad has destroyed.",
                "11001 ad has destroyed."), events);
        events.clear();
        TestAd live = new TestAd(-1);
        live.fail();
        assertEquals(List.of("1 fail"), events);
    }
}
