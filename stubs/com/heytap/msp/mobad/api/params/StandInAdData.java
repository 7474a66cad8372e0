/*
 * Stand-in ad as the StandInAdServer hands it out, for every ad type: what it shows, and the
 * shows and clicks it was told of (the service would count them).
 */
package com.heytap.msp.mobad.api.params;

import android.content.Context;
import android.view.View;

import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInAdData implements INativeAdData, INativeAdvanceData {
    private final String title;
    private final String desc;
    private final String clickBnText;
    private final String iconUrl;
    private final String logoUrl;
    private final List<String> imgUrls;
    private final boolean adValid;
    private INativeAdvanceInteractListener interactListener;
    public final List<View> shows = new ArrayList<>();
    public final List<View> clicks = new ArrayList<>();

    /** An ad with a title, a description, a button text and an icon at iconUrl (null for none). */
    public StandInAdData(String title, String desc, String clickBnText, String iconUrl) {
        this(title, desc, clickBnText, iconUrl, null, Collections.<String>emptyList(), true);
    }

    /** The same with a logo at logoUrl (null for none), pictures at imgUrls, and adValid false once expired. */
    public StandInAdData(String title, String desc, String clickBnText, String iconUrl, String logoUrl,
                         List<String> imgUrls, boolean adValid) {
        this.title = title;
        this.desc = desc;
        this.clickBnText = clickBnText;
        this.iconUrl = iconUrl;
        this.logoUrl = logoUrl;
        this.imgUrls = imgUrls;
        this.adValid = adValid;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getClickBnText() {
        return clickBnText;
    }

    public int getInteractionType() {
        return 1;
    }

    public int getCreativeType() {
        return 1;
    }

    public INativeAdFile getLogoFile() {
        return logoUrl != null ? file(logoUrl) : null;
    }

    public List<INativeAdFile> getIconFiles() {
        if (iconUrl == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(file(iconUrl));
    }

    public List<INativeAdFile> getImgFiles() {
        List<INativeAdFile> files = new ArrayList<>();
        for (String url : imgUrls) {
            files.add(file(url));
        }
        return files;
    }

    public boolean isAdValid() {
        return adValid;
    }

    private static INativeAdFile file(final String url) {
        return new INativeAdFile() {
            public String getUrl() {
                return url;
            }
        };
    }

    public void onAdShow(View view) {
        shows.add(view);
    }

    public void onAdClick(View view) {
        clicks.add(view);
    }

    public void setInteractListener(INativeAdvanceInteractListener listener) {
        interactListener = listener;
    }

    /** Counts a show of the container and makes each click view report a click. */
    public void bindToView(Context context, NativeAdvanceContainer container, List<View> clickViews) {
        if (container == null) {
            if (interactListener != null) {
                interactListener.onError(-1, "no container to bind");
            }
            return;
        }
        onAdShow(container);
        if (interactListener != null) {
            interactListener.onShow();
        }
        for (View view : clickViews) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAdClick(v);
                    if (interactListener != null) {
                        interactListener.onClick();
                    }
                }
            });
        }
    }
}
