package org.garlebex.oms.media;

/**
 * The app's id and ad position ids at the ad service; an empty id or "0" leaves that ad type
 * unset. These are the ids that the ad API stand-in serves.
 */
public final class Constants {
    /**
     * Each id is passed as given to its ad's constructor and logged when its loader inits.
     */
    public static final String APP_ID = "3000001";
    public static final String BANNER_POS_ID = "300101";
    public static final String INTER_POS_ID = "300102";
    public static final String INTER_VIDEO_POS_ID = "300103";
    public static final String VIDEO_POS_ID = "300104";
    public static final String NATIVE_POS_ID = "300105";
    public static final String NATIVE_ADVANCE_POS_ID = "300106";

    private Constants() {
    }
}
