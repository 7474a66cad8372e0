/*
 * Wraps one ad item in a template renderer and acts as that renderer's listener, turning render,
 * show, close and click events into reports through AdCallback and calls to its public listener. A
 * caller invokes requestRender, which renders only before the absolute expiry time; the renderer
 * then calls back onAdRender and, as the user interacts, onAdShow, onAdClick and onAdClose. Show
 * and click are judged against requestTime, set when the object is built, and the hasShown and
 * hasClicked flags. As a result a show counts once, and a click counts once and only after a
 * counted show. The show, click and close handlers and requestRender do nothing once adCallback
 * reports it is destroyed.
 */
package com.ixtavio.mobad.nativetemplet;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.mobad.ad.nativetemplet.AdError;
import com.ixtavio.mobad.ad.nativetemplet.AdSize;
import com.ixtavio.mobad.ad.nativetemplet.NativeTempletAdView;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.ViewSize;
import com.ixtavio.mobad.biz.ui.listener.AdViewListener;
import com.ixtavio.mobad.biz.ui.template.render.TemplateRender;
import com.ixtavio.mobad.biz.ui.template.render.TemplateRenderImpl;
import com.ixtavio.mobad.impl.common.AdCallback;

public final class NativeTempletAdViewImpl implements NativeTempletAdView, AdViewListener {
    private Context context;
    private AdCallback adCallback;
    private AdItemData adItemData;
    private long expireTime;
    private TemplateRender renderer;
    private Object tag;
    /**
     * Starting point for both the show and click windows, taken from the uptime clock when the
     * view is built, not when it is rendered.
     */
    private long requestTime = SystemClock.elapsedRealtime();
    /**
     * Set only by a counted show; later shows are then reported as invalid, and clicks before it
     * are rejected.
     */
    private boolean hasShown = false;
    private boolean hasClicked = false;

    public NativeTempletAdViewImpl(Context context, AdCallback adCallback, AdSize size, AdItemData adItemData, long expireTime) {
        this.context = context;
        this.adCallback = adCallback;
        this.adItemData = adItemData;
        this.expireTime = expireTime;

        // A null size becomes 0 by 0; passing this as listener routes the renderer's events back
        // into the on* methods below.
        renderer = new TemplateRenderImpl(this.context, size != null ? new ViewSize(size.width, size.height) : new ViewSize(0, 0), this);
    }

    /**
     * Formats press and release points only when exactly four values are given, in order down x,
     * down y, up x, up y; otherwise the empty string is logged and returned.
     */
    private static String getCoordinate(int[] coordinates) {
        String str = "";
        if (!(coordinates == null || 4 != coordinates.length)) {
            str = "downX=" + coordinates[0] + ",downY=" + coordinates[1] + ",upX=" + coordinates[2] + ",upY=" + coordinates[3];
        }
        LogTool.d("NativeTempletAdViewImpl", "getCoordinate=" + str);
        return str;
    }

    /**
     * Maps renderer codes 1 to 4 onto 10300 to 10303; any other code, e.g. 7, keeps -1 and
     * "unknown error.". requestRender also uses code 1 for an expired ad.
     */
    private static AdError getRenderError(int code) {
        AdError error = new AdError(-1, "unknown error.");
        switch (code) {
            case 1:
                error.code = 10300;
                error.msg = "render ad failed,now time over ad expire time.";
                break;
            case 2:
                error.code = 10301;
                error.msg = "render ad failed,ad item data is null.";
                break;
            case 3:
                error.code = 10302;
                error.msg = "render ad failed,material data is null.";
                break;
            case 4:
                error.code = 10303;
                error.msg = "render ad failed,unknown creative.";
                break;
        }
        return error;
    }

    @Override
    public View getView() {
        return renderer.getRootView();
    }

    @Override
    public void onAdRender(int code) {
        LogTool.d("NativeTempletAdViewImpl", "onAdRender code=" + code);
        // Code 0 means success; any other code goes through getRenderError.
        if (code == 0) {
            adCallback.getListener().onRenderSuccess(this);
        } else {
            adCallback.getListener().onRenderFail(getRenderError(code), this);
        }
    }

    @Override
    public void onAdShow(View view, AdItemData adItemData) {
        LogTool.d("NativeTempletAdViewImpl", "onAdShow view=" + (view != null ? view.getId() : "null") + ",adItemData=" + (adItemData != null ? adItemData.toString() : "null"));
        if (!this.adCallback.isDestroyed()) {

            //仅首次展示且距请求未超过展示间隔时，才算有效展示
            int status;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LogTool.d("NativeTempletAdViewImpl", "mReqAdTime=" + this.requestTime + ",mHasAdShow=" + this.hasShown + ",nowTime=" + elapsedRealtime + ",getShowInterval=" + this.adItemData.getShowInterval());
            // Intervals are in minutes: with a show interval of 5 the window is 300000 ms, so a
            // first show 301000 ms after requestTime gets 10201 and one at 200000 ms gets 0.
            if (this.hasShown) {
                status = 10200;
            } else if (elapsedRealtime - this.requestTime > this.adItemData.getShowInterval() * 60 * 1000) {
                status = 10201;
            } else {
                status = 0;
            }
            LogTool.d("NativeTempletAdViewImpl", "getAdShowStatus =" + status);
            // Only a counted show marks the item shown and sets hasShown; afterShow and the
            // listener's onAdShow run either way.
            if (status == 0) {
                this.adCallback.markShown(this.adItemData);
                this.adCallback.reportShow(adItemData, true, null);
                this.hasShown = true;
            } else {
                this.adCallback.reportShow(adItemData, false, null);
            }
            this.adCallback.afterShow(adItemData);
            this.adCallback.getListener().onAdShow(this);
        }
    }

    @Override
    public void onAdClose(View view, int[] coordinates, AdItemData adItemData) {
        LogTool.d("NativeTempletAdViewImpl", "onAdClose view=" + (view != null ? view.getId() : "null") + "," + getCoordinate(coordinates) + ",adItemData=" + (adItemData != null ? adItemData.toString() : "null"));
        if (!this.adCallback.isDestroyed()) {
            this.adCallback.reportClose(adItemData, false, null);
            // Close is reported before it is handled, and the renderer is released before the
            // listener hears of the close.
            this.adCallback.handleClose(adItemData);
            this.renderer.release();
            this.adCallback.getListener().onAdClose(this);
        }
    }

    @Override
    public void onAdClick(View view, int[] coordinates, AdItemData adItemData, AdClickArea clickArea) {
        LogTool.d("NativeTempletAdViewImpl", "onAdClick view=" + (view != null ? view.getId() : "null") + "," + getCoordinate(coordinates) + ",adItemData=" + (adItemData != null ? adItemData.toString() : "null") + ",adClickArea=" + clickArea);
        if (!this.adCallback.isDestroyed()) {

            //已展示、未点击过且距请求未超过点击间隔时，才算有效点击
            int status;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LogTool.d("NativeTempletAdViewImpl", "mReqAdTime=" + this.requestTime + ",mHasAdShow=" + this.hasShown + ",mHasAdClick=" + this.hasClicked + ",nowTime=" + elapsedRealtime + ",getClickInterval=" + this.adItemData.getClickInterval());
            // Checks run in this order, so an unshown ad gets 10202 even if it was already
            // clicked; the window uses the click interval in minutes from the same requestTime.
            if (!this.hasShown) {
                status = 10202;
            } else if (this.hasClicked) {
                status = 10203;
            } else if (elapsedRealtime - this.requestTime > this.adItemData.getClickInterval() * 60 * 1000) {
                status = 10204;
            } else {
                status = 0;
            }
            LogTool.d("NativeTempletAdViewImpl", "getAdClickStatus =" + status);
            // hasClicked is set only on a counted click, so only the first valid click is reported
            // as true; the listener hears of every click.
            if (status == 0) {
                this.adCallback.reportClick(adItemData, true, coordinates, clickArea, view);
                this.hasClicked = true;
            } else {
                this.adCallback.reportClick(adItemData, false, coordinates, clickArea, view);
            }
            this.adCallback.getListener().onAdClick(this);
        }
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void sendMessage(String message) {
        // Empty or null messages are dropped.
        if (!TextUtils.isEmpty(message) && this.renderer != null) {
            this.renderer.handleMessage(message);
        }
    }

    @Override
    public void requestRender() {
        if (!this.adCallback.isDestroyed()) {

            //当前时间是否超过广告过期时间，超过不允许去填充素材
            if (System.currentTimeMillis() < this.expireTime) {
                // expireTime is compared with wall-clock milliseconds, unlike the uptime clock
                // used for the show and click windows.
                this.renderer.render(this.adItemData);
            } else {
                // Past expiry no render starts; the listener gets error 10300 through code 1.
                this.adCallback.getListener().onRenderFail(getRenderError(1), this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only releases the renderer; it does not mark adCallback destroyed, so the handlers still
        // guard on whatever state adCallback holds.
        this.renderer.release();
    }

    @Override
    public Object getTag() {
        return this.tag;
    }
}
