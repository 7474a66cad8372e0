/*
 * Defines the events the reward video screen sends while it plays and is used: playback start,
 * periodic progress, pause, completion and errors, plus taps on the video, the close control, the
 * volume switch and the landing page. Most callbacks carry the view, the ad item and the playing
 * file, and those that happen mid-video also carry the position. EMPTY lets callers hold a
 * listener that is never null.
 */
package com.ixtavio.mobad.biz.ui.listener;

import android.view.View;

import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;

/** What the reward video screen reports as it plays and is used. */
public interface IRewardVideoWidgetListener {
    void onVideoPlayStart(View view, AdItemData adItemData, MaterialFileData materialFileData);

    /**
     * currentPosition is in milliseconds; RewardVideoPresenter sends it about once a second while
     * the video plays.
     */
    void onVideoPlayProcess(View view, AdItemData adItemData, MaterialFileData materialFileData, long currentPosition);

    /**
     * Sent only when a playing video is paused, with the position it stopped at.
     */
    void onVideoPlayPause(View view, AdItemData adItemData, MaterialFileData materialFileData, long currentPosition);

    void onVideoPlayComplete(View view, AdItemData adItemData, MaterialFileData materialFileData);

    void onVideoPlayError(int code, String msg);

    /**
     * isPlayCompleted is true when the video had already finished before the tap.
     */
    void onVideoClick(View view, int[] coordinate, AdItemData adItemData, MaterialFileData materialFileData,
                      long currentPosition, AdClickArea adClickArea, boolean isPlayCompleted);

    /**
     * Only reports the tap; in RewardVideoPresenter nothing else happens to the screen or the
     * player.
     */
    void onVideoClose(View view, int[] coordinate, AdItemData adItemData, MaterialFileData materialFileData,
                      long currentPosition);

    /**
     * volumeSwitch is the state after the tap, so tapping while the sound is on passes false.
     */
    void onVolumeSwitchClick(View view, int[] coordinate, AdItemData adItemData, MaterialFileData materialFileData,
                             long currentPosition, boolean volumeSwitch);

    /**
     * Paired with onLandingPageClose; RewardVideoPresenter pauses the video between the two and
     * resumes it afterwards.
     */
    void onLandingPageOpen();

    void onLandingPageClose();

    /** Does nothing; stands in where no listener was given. */
    IRewardVideoWidgetListener EMPTY = new IRewardVideoWidgetListener() {
        public void onVideoPlayStart(View view, AdItemData adItemData, MaterialFileData materialFileData) {
        }

        public void onVideoPlayProcess(View view, AdItemData adItemData, MaterialFileData materialFileData,
                                       long currentPosition) {
        }

        public void onVideoPlayPause(View view, AdItemData adItemData, MaterialFileData materialFileData,
                                     long currentPosition) {
        }

        public void onVideoPlayComplete(View view, AdItemData adItemData, MaterialFileData materialFileData) {
        }

        public void onVideoPlayError(int code, String msg) {
        }

        public void onVideoClick(View view, int[] coordinate, AdItemData adItemData,
                                 MaterialFileData materialFileData, long currentPosition, AdClickArea adClickArea,
                                 boolean isPlayCompleted) {
        }

        public void onVideoClose(View view, int[] coordinate, AdItemData adItemData,
                                 MaterialFileData materialFileData, long currentPosition) {
        }

        public void onVolumeSwitchClick(View view, int[] coordinate, AdItemData adItemData,
                                        MaterialFileData materialFileData, long currentPosition,
                                        boolean volumeSwitch) {
        }

        public void onLandingPageOpen() {
        }

        public void onLandingPageClose() {
        }
    };
}
