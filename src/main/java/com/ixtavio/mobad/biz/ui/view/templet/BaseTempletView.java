/*
 * Gives template views the three standard FrameLayout constructors, so a subclass can be created
 * in code or inflated from a layout with attributes and a default style.
 */
package com.ixtavio.mobad.biz.ui.view.templet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Base of the views that templates draw ads into. */
public abstract class BaseTempletView extends FrameLayout {
    public BaseTempletView(Context context) {
        super(context);
    }

    public BaseTempletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTempletView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
