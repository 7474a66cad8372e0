/* Stand-in for the ad SDK's advanced native ad data (see StandInAdServer). */
package com.heytap.msp.mobad.api.params;

import android.content.Context;
import android.view.View;

import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;

import java.util.List;

public interface INativeAdvanceData {
    String getTitle();

    String getDesc();

    String getClickBnText();

    int getCreativeType();

    INativeAdFile getLogoFile();

    List<INativeAdFile> getIconFiles();

    List<INativeAdFile> getImgFiles();

    boolean isAdValid();

    void setInteractListener(INativeAdvanceInteractListener listener);

    void bindToView(Context context, NativeAdvanceContainer container, List<View> clickViews);
}
