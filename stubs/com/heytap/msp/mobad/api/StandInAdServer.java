/*
 * Stand-in for the ad service behind the ad API stand-ins in this package: it fetches nothing.
 * A load gets a no-fill failure unless the caller queued an ad for that position id beforehand;
 * the queued ad then comes back as the success. Results arrive on the main thread, as a service's
 * answer would.
 */
package com.heytap.msp.mobad.api;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.heytap.msp.mobad.api.params.StandInAdData;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public final class StandInAdServer {
    public static final int NO_FILL = 10001;

    private static final Map<String, Queue<StandInAdData>> QUEUES = new HashMap<>();

    private StandInAdServer() {
    }

    /** Queues an ad that the next load for posId gets. */
    public static synchronized void queue(String posId, StandInAdData ad) {
        Queue<StandInAdData> queue = QUEUES.get(posId);
        if (queue == null) {
            queue = new ArrayDeque<>();
            QUEUES.put(posId, queue);
        }
        queue.add(ad);
    }

    public interface Answer {
        void onFill(StandInAdData ad);

        void onNoFill(int code, String msg);
    }

    static synchronized StandInAdData next(String posId) {
        Queue<StandInAdData> queue = QUEUES.get(posId);
        return queue != null ? queue.poll() : null;
    }

    /** Takes the next queued ad for posId and answers with it, or with no fill, on the main thread. */
    public static void load(String posId, final Answer answer) {
        final StandInAdData ad = next(posId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    answer.onFill(ad);
                } else {
                    answer.onNoFill(NO_FILL, "no ad");
                }
            }
        });
    }

    /** Shows a full-screen ad: a plain dialog with the ad's title. */
    public static Dialog show(Context context, StandInAdData ad) {
        Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText(ad.getTitle());
        dialog.setContentView(text);
        dialog.show();
        ad.onAdShow(text);
        return dialog;
    }
}
