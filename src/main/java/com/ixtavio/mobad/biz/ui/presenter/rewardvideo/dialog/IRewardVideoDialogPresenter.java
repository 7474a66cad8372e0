/*
 * Shows and dismisses the reward video's two dialogs, a two-button confirm and a one-button error,
 * and reports presses to a listener.
 */
package com.ixtavio.mobad.biz.ui.presenter.rewardvideo.dialog;

import com.ixtavio.mobad.biz.ui.listener.IDialogClickListener;

public interface IRewardVideoDialogPresenter {
    void showConfirmDialog(String msg, String positiveText, String negativeText, IDialogClickListener listener);

    void showErrorDialog(String msg, String buttonText, IDialogClickListener listener);

    void dismissConfirmDialog();

    void dismissErrorDialog();
}
