/*
 * Builds AlertDialogs on the given activity and keeps the latest confirm and the latest error in
 * separate fields. The two can be shown, replaced or dismissed independently. Each show first
 * dismisses the previous dialog of its own kind, and button presses go straight to the
 * IDialogClickListener passed in with that dialog.
 */
package com.ixtavio.mobad.biz.ui.presenter.rewardvideo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixtavio.mobad.biz.ui.listener.IDialogClickListener;

/** The reward video's dialogs: a confirm with two buttons and an error with one; neither cancels. */
public final class RewardVideoDialogPresenter implements IRewardVideoDialogPresenter {
    private final Activity activity;
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;

    public RewardVideoDialogPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showConfirmDialog(String msg, String positiveText, String negativeText,
                                  final IDialogClickListener listener) {
        // Dismissing first means a second call replaces the confirm already on screen instead of
        // stacking another on top of it.
        dismissConfirmDialog();
        // Because the dialog is not cancelable, back presses and outside touches leave it open,
        // and only a button closes it; AlertDialog dismisses itself after the button's handler
        // runs.
        confirmDialog = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick();
                    }
                })
                .show();
    }

    @Override
    public void showErrorDialog(String msg, String buttonText, final IDialogClickListener listener) {
        // As with the confirm, any error dialog still showing is closed before the new one is
        // built.
        dismissErrorDialog();
        errorDialog = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick();
                    }
                })
                .show();
    }

    @Override
    public void dismissConfirmDialog() {
        // Does nothing before the first show or once the dialog has already closed.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }
}
