/*
 * Receives which button of a dialog was pressed.
 */
package com.ixtavio.mobad.biz.ui.listener;

public interface IDialogClickListener {
    void onPositiveClick();

    void onNegativeClick();
}
