package com.ixtavio.mobad.biz.ui.data;

/** Width and height in pixels; 0 lets the view size itself. */
public final class ViewSize {
    /**
     * TemplateRenderImpl turns 0 or any negative size into WRAP_CONTENT.
     */
    public final int width;
    public final int height;

    public ViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
