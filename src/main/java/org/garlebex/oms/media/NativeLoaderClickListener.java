/*
 * Click listener that passes each click to NativeLoader.onClicked, which reports the click and
 * closes the overlay.
 */
package org.garlebex.oms.media;

import android.view.View;

class NativeLoaderClickListener implements View.OnClickListener {

    final NativeLoader loader;

    NativeLoaderClickListener(NativeLoader loader) {
        this.loader = loader;
    }

    public void onClick(View view) {
        this.loader.onClicked(view);
    }
}
