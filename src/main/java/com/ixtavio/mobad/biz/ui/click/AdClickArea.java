package com.ixtavio.mobad.biz.ui.click;

/** Where on an ad a click landed. */
public enum AdClickArea {
    /** The ad's content: its picture, video or text. */
    CREATIVE,
    /** The ad's action button. */
    CLICK_BUTTON
}
