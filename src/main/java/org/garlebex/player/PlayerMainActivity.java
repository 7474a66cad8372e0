package org.garlebex.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.garlebex.oms.media.OMSMediaManager;

/**
 * The game's main activity as far as the ads go: it hosts the ad loaders, with a banner container
 * over its content.
 */
public class PlayerMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout bannerContainer = new FrameLayout(this);
        // The container is full size and lies over the content, so the banner's top or bottom
        // gravity puts it at the content's edge.
        addContentView(bannerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        OMSMediaManager.initLoader(this, bannerContainer);
    }

    @Override
    protected void onDestroy() {
        // The ads are released before super.onDestroy, while the activity is still intact.
        OMSMediaManager.releaseOMSMedia(this);
        super.onDestroy();
    }
}
