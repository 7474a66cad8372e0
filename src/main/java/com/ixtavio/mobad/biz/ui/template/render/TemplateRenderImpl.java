/*
 * Turns an ad item into a TempletView sized by ViewSize and reports the outcome through
 * AdViewListener.onAdRender. render() checks the item, its first material and the creative type
 * before building anything. A successful render releases the previous view and makes the new one
 * the root view, so getRootView returns the latest successful view. The view reports a creative
 * click, a close and, once it is attached while visible, a show. handleMessage writes text into
 * the current view's hidden message line.
 */
package com.ixtavio.mobad.biz.ui.template.render;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.cache.FileCacheTool;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.click.ClickCoordinates;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.biz.ui.data.ViewSize;
import com.ixtavio.mobad.biz.ui.listener.AdViewListener;
import com.ixtavio.mobad.nativetemplet.NativeTempletBaseView;

import java.util.List;

/**
 * Draws an ad's first material (title, description, and its picture when the file is cached)
 * into a view of the given size, with a close button; the content is the click area. Render
 * codes: 0 success, 2 no ad item, 3 no material, 4 a creative it does not know.
 */
public final class TemplateRenderImpl implements TemplateRender {
    /** Creatives this template knows: text alone, and a picture with text. */
    public static final int CREATIVE_TEXT = 1;
    public static final int CREATIVE_PICTURE_TEXT = 2;

    private final Context context;
    private final ViewSize viewSize;
    private final AdViewListener listener;
    /**
     * Null until a render succeeds and again after release.
     */
    private TempletView rootView;

    public TemplateRenderImpl(Context context, ViewSize viewSize, AdViewListener listener) {
        this.context = context;
        this.viewSize = viewSize;
        this.listener = listener;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void render(AdItemData adItemData) {
        int code;
        if (adItemData == null) {
            code = 2;
        } else if (adItemData.getMaterialDataList() == null || adItemData.getMaterialDataList().isEmpty()
                || adItemData.getMaterialDataList().get(0) == null) {
            code = 3;
        } else {
            MaterialData material = adItemData.getMaterialDataList().get(0);
            if (material.getCreativeType() != CREATIVE_TEXT && material.getCreativeType() != CREATIVE_PICTURE_TEXT) {
                code = 4;
            } else {
                // The old view is detached before the new one is built, so a re-render never
                // leaves two on screen; a failed render skips this step and keeps the earlier
                // view.
                release();
                rootView = new TempletView(context, adItemData, material);
                code = 0;
            }
        }
        LogTool.d("TemplateRenderImpl", "render code=" + code);
        // The listener hears every outcome, including failures.
        listener.onAdRender(code);
    }

    /** Takes the view off the screen; the template draws nothing more until the next render. */
    @Override
    public void release() {
        // The view is removed only from a parent that is a ViewGroup; rootView is cleared either
        // way.
        if (rootView != null && rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        rootView = null;
    }

    @Override
    public void handleMessage(String msg) {
        // Does nothing before a render or after a release; otherwise it shows the text below the
        // description.
        if (rootView != null) {
            rootView.message.setText(msg);
            rootView.message.setVisibility(View.VISIBLE);
        }
    }

    private final class TempletView extends NativeTempletBaseView {
        final TextView message;
        private final AdItemData adItemData;
        private final ClickCoordinates coordinates = new ClickCoordinates();
        /**
         * Makes onAdShow fire at most once per view, however many times the view is attached.
         */
        private boolean shown;

        TempletView(Context context, AdItemData adItemData, MaterialData material) {
            super(context);
            this.adItemData = adItemData;
            // For example, ViewSize(600, 0) gives a width of 600 px, while the height wraps its
            // content.
            setLayoutParams(new ViewGroup.LayoutParams(size(viewSize.width), size(viewSize.height)));
            setBackgroundColor(Color.WHITE);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            List<MaterialFileData> images = material.getImgFileList();
            // Looks up only the first image file by its URL and MD5, and the picture is added only
            // when the lookup returns a path and the creative is picture-with-text.
            String imagePath = images == null || images.isEmpty() ? null
                    : FileCacheTool.getCachedPath(context, images.get(0).getUrl(), images.get(0).getMd5());
            if (material.getCreativeType() == CREATIVE_PICTURE_TEXT && imagePath != null) {
                ImageView image = new ImageView(context);
                image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                content.addView(image);
            }
            content.addView(text(material.getTitle(), 18));
            content.addView(text(material.getDesc(), 14));
            // Hidden until handleMessage gives it text.
            message = text(null, 14);
            message.setVisibility(View.GONE);
            content.addView(message);
            content.setOnTouchListener(coordinates);
            // Only the content area reports a creative click; the close label reports a close
            // instead.
            content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick(v, coordinates.get(), TempletView.this.adItemData, AdClickArea.CREATIVE);
                }
            });
            addView(content);

            TextView close = text("×", 18);
            close.setOnTouchListener(coordinates);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClose(v, coordinates.get(), TempletView.this.adItemData);
                }
            });
            addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        private TextView text(String value, int sp) {
            TextView view = new TextView(getContext());
            view.setText(value);
            view.setTextSize(sp);
            view.setTextColor(Color.BLACK);
            return view;
        }

        private int size(int px) {
            // Any value of 0 or below becomes WRAP_CONTENT.
            return px > 0 ? px : ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // isShown also requires every ancestor to be visible, so attaching under a hidden
            // parent reports nothing and leaves a later attach free to report.
            if (!shown && isShown()) {
                shown = true;
                listener.onAdShow(this, adItemData);
            }
        }
    }
}
