/*
 * Controls the reward video screen: playing a file, pausing and resuming it, switching the sound,
 * showing the end page, relabelling after an install and releasing the player.
 */
package com.ixtavio.mobad.biz.ui.presenter.rewardvideo;

import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;

public interface IRewardVideoPresenter {
    void play(AdItemData adItemData, MaterialFileData materialFileData, String path);

    void pausePlay();

    void resumePlay();

    void release();

    void refreshLayout();

    void changeVolumeSwitch(boolean on);

    void showEndPage();

    void notifyAppInstalled(String pkg);
}
