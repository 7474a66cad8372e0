package com.ixtavio.mobad.ad.nativetemplet;

/** Size of a template ad in pixels. */
public final class AdSize {
    public final int width;
    public final int height;

    /**
     * No check is made; zero or negative sizes are kept as given.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
