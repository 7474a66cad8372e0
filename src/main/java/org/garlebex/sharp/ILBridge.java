package org.garlebex.sharp;

import org.garlebex.oms.media.OMSMediaManager;

/**
 * The game's bridge to the ad glue.
 */
public final class ILBridge {
    private ILBridge() {
    }

    /**
     * Static, so the game side can call it without an instance.
     */
    public static void mediaHideBanner() {
        OMSMediaManager.hideBanner();
    }
}
