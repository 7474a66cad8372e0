/*
 * Abstract view base adding nothing of its own: its three constructors forward the context,
 * optional layout attributes and default style attribute unchanged to BaseTempletView.
 */
package com.ixtavio.mobad.nativetemplet;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ixtavio.mobad.biz.ui.view.templet.BaseTempletView;

public abstract class NativeTempletBaseView extends BaseTempletView {
    public NativeTempletBaseView(Context context) {
        super(context);
    }

    public NativeTempletBaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeTempletBaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
