package com.ixtavio.mobad.biz.ui.click;

import android.view.MotionEvent;
import android.view.View;

/** Keeps the screen points of a view's last touch down and up, for the click reports. */
public final class ClickCoordinates implements View.OnTouchListener {
    private final int[] coordinates = new int[4];

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down fills slots 0 and 1, up fills 2 and 3; moves and cancels are ignored.
        int at = event.getAction() == MotionEvent.ACTION_DOWN ? 0
                : event.getAction() == MotionEvent.ACTION_UP ? 2 : -1;
        if (at >= 0) {
            coordinates[at] = (int) event.getRawX();
            coordinates[at + 1] = (int) event.getRawY();
        }
        // Returns false so the view's own touch and click handling still runs.
        return false;
    }

    /** downX, downY, upX, upY */
    public int[] get() {
        // A copy, so callers cannot change the stored points.
        return coordinates.clone();
    }
}
