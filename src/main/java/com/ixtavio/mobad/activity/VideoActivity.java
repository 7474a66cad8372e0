/*
 * Shows a full-screen reward video ad described by intent extras. onCreate passes the intent to
 * handleAction, which for action type 1 reads the play id, mode, ad item and material file, takes
 * the caller's listener from RewardVideoListenerCache and calls playVideo; any other type
 * finishes. playVideo runs its checks, then builds a RewardVideoPresenter that plays a cached file
 * or a stream and reports back through the IRewardVideoWidgetListener methods here. Those are
 * mostly forwarded to the cached listener, while clicks, closes, completion and errors may open
 * dialogs or finish. isDialogShowing and mHasPlayCompleted decide whether lifecycle and dialog
 * code pause or resume playback.
 */
package com.ixtavio.mobad.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.syssvc.audio.AudioTool;
import com.ixtavio.cmn.an.syssvc.net.NetTool;
import com.ixtavio.cmn.an.text.StringTool;
import com.ixtavio.cmn.cache.FileCacheTool;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.biz.ui.listener.IDialogClickListener;
import com.ixtavio.mobad.biz.ui.listener.IRewardVideoWidgetListener;
import com.ixtavio.mobad.biz.ui.presenter.rewardvideo.IRewardVideoPresenter;
import com.ixtavio.mobad.biz.ui.presenter.rewardvideo.RewardVideoPresenter;
import com.ixtavio.mobad.biz.ui.presenter.rewardvideo.dialog.IRewardVideoDialogPresenter;
import com.ixtavio.mobad.biz.ui.presenter.rewardvideo.dialog.RewardVideoDialogPresenter;
import com.ixtavio.mobad.install.InstallEventManager;
import com.ixtavio.mobad.util.AdEventReporter;
import com.ixtavio.mobad.util.DownloadConfirmHelper;
import com.ixtavio.mobad.util.RewardVideoListenerCache;
import com.ixtavio.mobad.util.VideoUrlHelper;

public class VideoActivity extends Activity implements IRewardVideoWidgetListener,
        InstallEventManager.IInstallEventListener {

    private static final String TAG = "VideoActivity";

    /**
     * The only action type handleAction acts on; onConfigurationChanged, onDestroy, onKeyDown,
     * onPause and onResume also do their extra work only when mActionType equals it.
     */
    public static final int ACTION_TYPE_PLAY_REWARD_VIDEO = 1;
    /**
     * Initial value of the static sPlayRemindAtCellular switch, so each new process starts out
     * asking before streaming off Wi-Fi.
     */
    public static final boolean DEFAULT_PLAY_REMIND_AT_CELLULAR = true;
    /**
     * Used when the intent carries no surface-type extra; the value is handed to the
     * RewardVideoPresenter constructor.
     */
    public static final boolean DEFAULT_IS_USE_SURFACEVIEW = false;

    /**
     * Intent extra keys read by handleAction. The ad item and material file must arrive as
     * parcelables under their keys, or playVideo shows an error dialog instead of playing.
     */
    public static final String EXTRA_KEY_ACTION_TYPE = "actionType";
    public static final String EXTRA_KEY_PLAY_ID = "playId";
    public static final String EXTRA_KEY_VIDEO_PLAY_MODE = "playMode";
    public static final String EXTRA_KEY_AD_ITEM_DATA = "adItemData";
    public static final String EXTRA_KEY_MATERIAL_FILE_DATA = "materialFileData";
    /**
     * Despite its name, this key holds a boolean that ends up in mIsUseSurfaceView.
     */
    public static final String EXTRA_KEY_IS_USE_SURFACETYPE = "surfaceType";

    /**
     * Stays -1 until handleAction reads the extra, and every switch on it treats -1 like any
     * unknown type, doing nothing extra.
     */
    private int mActionType = -1;
    /**
     * Key into RewardVideoListenerCache; it becomes null if the extra is missing, and onDestroy
     * removes the cache entry only when it is non-empty.
     */
    private String mPlayId = "";
    /**
     * Created at the start of playVideo; the dialog show methods check it for null before use.
     */
    private IRewardVideoDialogPresenter mIRewardVideoDialogPresenter;
    /**
     * Created in playVideo only after every pre-check passes, so it stays null whenever an error
     * dialog was shown instead of playing; lifecycle methods check it for null.
     */
    private IRewardVideoPresenter mIRewardVideoPresenter;
    /**
     * Listener the caller stored under mPlayId; it may be null, in which case
     * getProxyIRewardVideoWidgetListener substitutes the EMPTY listener.
     */
    private IRewardVideoWidgetListener mProxyIRewardVideoWidgetListener;
    /**
     * 1 plays from the file cache and 2 streams; the default 0 and any other value lead to an
     * error dialog in playVideo.
     */
    private int mPlayMode = 0;
    private AdItemData mAdItemData;
    private MaterialFileData mMaterialFileData;
    /**
     * True while one of the dialogs is up; onPause and onResume leave playback alone while it is
     * set, so the dialog's own buttons decide when to resume.
     */
    private boolean isDialogShowing = false;
    /**
     * Set in onVideoPlayComplete and never cleared here; after it is set no path pauses or resumes
     * the presenter, and onVideoClose closes without asking.
     */
    private boolean mHasPlayCompleted = false;
    private boolean mIsUseSurfaceView;

    /**
     * Static, so once turned off it stays off for every later VideoActivity in the same process;
     * isPlayRemindAtCellular and the play-confirm dialog are the two places that clear it.
     */
    private static boolean sPlayRemindAtCellular = DEFAULT_PLAY_REMIND_AT_CELLULAR;

    /**
     * Decides whether to ask before streaming off Wi-Fi. While the static switch is on, an item
     * whose isCellularRemind is false turns it off for good and returns false, and a null item or
     * one asking for a reminder returns true. Once the switch is off this returns false every
     * time, and an exception while reading the item yields true.
     */
    private boolean isPlayRemindAtCellular() {
        boolean bRet = false;
        LogTool.debug(TAG, "sPlayRemindAtCellular=" + sPlayRemindAtCellular);
        try {
            if (sPlayRemindAtCellular) {
                if (mAdItemData != null && !mAdItemData.isCellularRemind()) {
                    sPlayRemindAtCellular = false;
                } else {
                    bRet = true;
                }
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
            bRet = true;
        }
        LogTool.debug(TAG, "PlayRemindAtCellular=" + bRet);
        return bRet;
    }

    /**
     * isVolumeDown is true for volume-down and false for volume-up (see onKeyDown). The volume
     * is read before super.onKeyDown applies the key press. So on volume-down a level of 1, which
     * is about to become 0, or a level already at 0 turns the switch off, and every other case
     * turns it on.
     */
    private void changeVolumeSwitchStatus(boolean isVolumeDown) {
        try {
            if (mIRewardVideoPresenter != null) {
                if (isVolumeDown && (1 == AudioTool.getVolume(this) || AudioTool.getVolume(this) == 0)) {
                    mIRewardVideoPresenter.changeVolumeSwitch(false);
                } else {
                    mIRewardVideoPresenter.changeVolumeSwitch(true);
                }
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * finish is called only here, so each exit goes through the presenter release first;
     * destroyRewardVideoPresenter catches its own exceptions, so finish still runs when release
     * fails.
     */
    private void releaseAndFinish() {
        try {
            destroyRewardVideoPresenter();
            finish();
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Releases the presenter but leaves the field set; a null presenter, as when playVideo stopped
     * at a pre-check, is skipped.
     */
    private void destroyRewardVideoPresenter() {
        try {
            if (mIRewardVideoPresenter != null) {
                mIRewardVideoPresenter.release();
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Clearing the flag after dismissing lets onPause and onResume control playback again; the
     * confirm-dialog button handlers rely on this.
     */
    private void dismissNormalConfirmTextDialog() {
        mIRewardVideoDialogPresenter.dismissConfirmDialog();
        isDialogShowing = false;
    }

    /**
     * Formats a four-value touch array for logging, e.g. {10, 20, 12, 22} gives
     * downX=10,downY=20,upX=12,upY=22; null or any other length gives an empty string.
     */
    private String getCoordinate(int[] coordinate) {
        String retCoordinate = "";
        if (coordinate != null && 4 == coordinate.length) {
            retCoordinate =
                    "downX=" + coordinate[0] + ",downY=" + coordinate[1] + ",upX=" + coordinate[2]
                            + ",upY=" + coordinate[3];
        }
        LogTool.debug(TAG, "getCoordinate=" + retCoordinate);
        return retCoordinate;
    }

    /**
     * Returns the first material's package name when its interaction type is 2 or 3, otherwise an
     * empty string; the result is null when that material has none. Registration, unregistration
     * and install matching all use this key, so they agree as long as mAdItemData does not change.
     */
    private String getDownloadPkgName() {
        String pkg = "";
        if (mAdItemData != null && mAdItemData.getMaterialDataList() != null
                && mAdItemData.getMaterialDataList().size() > 0
                && (2 == mAdItemData.getMaterialDataList().get(0).getInteractionType()
                        || 3 == mAdItemData.getMaterialDataList().get(0).getInteractionType())) {
            pkg = mAdItemData.getMaterialDataList().get(0).getPackageName();
        }
        LogTool.debug(TAG, "getDownloadPkgName=" + (pkg != null ? pkg : "null"));
        return pkg;
    }

    /**
     * Maps a presenter play error code to the code passed to showErrorTextDialog, e.g. 100 becomes
     * 10402, the same code playVideo uses for missing item or file data; any unlisted code becomes
     * -1.
     */
    private int getErrorCode(int onVideoPlayError) {
        int retCode = -1;
        switch (onVideoPlayError) {
            case 0:
                retCode = 10410;
                break;
            case 1:
                retCode = 10411;
                break;
            case 2:
                retCode = 10412;
                break;
            case 100:
                retCode = 10402;
                break;
            case 101:
                retCode = 10409;
                break;
        }
        return retCode;
    }

    /**
     * Never returns null, so every forwarding call can skip checking whether a listener was cached
     * for mPlayId.
     */
    private IRewardVideoWidgetListener getProxyIRewardVideoWidgetListener() {
        if (mProxyIRewardVideoWidgetListener != null) {
            return mProxyIRewardVideoWidgetListener;
        } else {
            return IRewardVideoWidgetListener.EMPTY;
        }
    }

    /**
     * Window features must be requested before content is added, which is why
     * setRewardVideoWindowFeature runs here, called from onCreate, ahead of playVideo creating
     * presenters. Any exception while reading extras or starting playback finishes the activity,
     * while a null intent leaves mActionType at -1 and the activity open.
     */
    private void handleAction(Intent intent) {
        try {
            if (intent != null) {
                mActionType = intent.getIntExtra(EXTRA_KEY_ACTION_TYPE, -1);
                LogTool.debug(TAG, "mActionType=" + mActionType);
                switch (mActionType) {
                    case ACTION_TYPE_PLAY_REWARD_VIDEO:
                        setRewardVideoWindowFeature();
                        mPlayId = intent.getStringExtra(EXTRA_KEY_PLAY_ID);
                        // A missing cache entry leaves the field null; forwarding then goes to the
                        // EMPTY listener.
                        mProxyIRewardVideoWidgetListener = RewardVideoListenerCache.get(mPlayId);
                        // Keeps the default 0 when the extra is absent, which playVideo treats as
                        // an unknown mode.
                        mPlayMode =
                                intent.getIntExtra(EXTRA_KEY_VIDEO_PLAY_MODE, mPlayMode);
                        mAdItemData = intent.getParcelableExtra(EXTRA_KEY_AD_ITEM_DATA);
                        mMaterialFileData =
                                intent.getParcelableExtra(EXTRA_KEY_MATERIAL_FILE_DATA);
                        mIsUseSurfaceView =
                                intent.getBooleanExtra(EXTRA_KEY_IS_USE_SURFACETYPE,
                                        DEFAULT_IS_USE_SURFACEVIEW);
                        LogTool.debug(TAG,
                                "mPlayId=" + (mPlayId != null ? mPlayId : "null")
                                        + ",mProxyIRewardVideoWidgetListener="
                                        + (mProxyIRewardVideoWidgetListener != null
                                                ? mProxyIRewardVideoWidgetListener : "null")
                                        + ",mPlayMode=" + mPlayMode + ",mAdItemData="
                                        + (mAdItemData != null ? mAdItemData.toString() : "null")
                                        + ",mMaterialFileData="
                                        + (mMaterialFileData != null
                                                ? mMaterialFileData.toString() : "null")
                                        + ",mIsUseSurfaceView=" + mIsUseSurfaceView);
                        playVideo();
                        break;
                    default:
                        releaseAndFinish();
                        break;
                }
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
            releaseAndFinish();
        }
    }

    /**
     * 是否有视频落地页
     */
    private boolean hasVideoLandingPage(AdItemData adItemData) {
        // Starts false, so a null item, a null or empty material list, a null first material, an
        // empty URL or any exception while reading them all give false.
        boolean hasVideoLandingPage = false;
        try {
            if (adItemData != null && adItemData.getMaterialDataList() != null
                    && adItemData.getMaterialDataList().size() > 0
                    && adItemData.getMaterialDataList().get(0) != null
                    && !StringTool.isNullOrEmpty(adItemData.getMaterialDataList().get(0).getVideoLandingPageUrl())) {
                hasVideoLandingPage = true;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
        LogTool.debug(TAG, "hasVideoLandingPage =" + hasVideoLandingPage);
        return hasVideoLandingPage;
    }

    /**
     * Same interaction-type test as getDownloadPkgName; onVideoClick uses it to decide whether to
     * register for install events.
     */
    private boolean isDownloadAd() {
        boolean isDownloadAd = false;
        if (mAdItemData != null && mAdItemData.getMaterialDataList() != null
                && mAdItemData.getMaterialDataList().size() > 0
                && (2 == mAdItemData.getMaterialDataList().get(0).getInteractionType()
                        || 3 == mAdItemData.getMaterialDataList().get(0).getInteractionType())) {
            isDownloadAd = true;
        }
        LogTool.debug(TAG, "isDownloadAd=" + isDownloadAd);
        return isDownloadAd;
    }

    /**
     * Runs from the error dialog's confirm button: the caller hears the error first, then the
     * dialog closes and the activity finishes.
     */
    private void notifyPlayErrorAndExit(int code, String msg) {
        try {
            getProxyIRewardVideoWidgetListener().onVideoPlayError(code, msg);
            mIRewardVideoDialogPresenter.dismissErrorDialog();
            isDialogShowing = false;
            releaseAndFinish();
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Plays the local copy FileCacheTool finds for the material's URL and MD5. The render-success
     * report goes out only when such a path exists; otherwise an error dialog with 10408 is shown
     * and nothing plays.
     */
    private void playCachedVideo() {
        LogTool.debug(TAG, "playCachedVideo");
        try {
            String videoPath =
                    FileCacheTool.getCachedPath(VideoActivity.this, mMaterialFileData.getUrl(),
                            mMaterialFileData.getMd5());
            if (!TextUtils.isEmpty(videoPath)) {
                notifyOnRenderSuccess(mAdItemData);
                mIRewardVideoPresenter.play(mAdItemData, mMaterialFileData,
                        videoPath);
            } else {
                showErrorTextDialog(10408);
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Streams without any cache lookup; the URL handed to the presenter comes from VideoUrlHelper,
     * and the render-success report is sent before play is called.
     */
    private void playStreamVideo() {
        LogTool.debug(TAG, "playStreamVideo");
        try {
            notifyOnRenderSuccess(mAdItemData);
            mIRewardVideoPresenter.play(mAdItemData, mMaterialFileData, VideoUrlHelper
                    .getPlayUrl(getApplicationContext(),
                            mMaterialFileData.getUrl()));
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Checks run in order and the first failure shows an error dialog and stops: missing item or
     * file data, no network, an item whose expire time in epoch milliseconds has passed, then a
     * platform below Jelly Bean. The dialog presenter is built first so that each of these dialogs
     * can appear.
     */
    private void playVideo() {
        mIRewardVideoDialogPresenter = new RewardVideoDialogPresenter(this);
        if (mAdItemData == null || mMaterialFileData == null) {
            LogTool.debug("----------", "1");
            showErrorTextDialog(10402);
        } else if (!NetTool.isNetworkAvailable(this)) {
            LogTool.debug("----------", "2");
            showErrorTextDialog(10403);
        } else if (System.currentTimeMillis() > mAdItemData.getExpireTime()) {
            LogTool.debug("----------", "3");
            showErrorTextDialog(10404);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            LogTool.debug("---------", "4");
            showErrorTextDialog(10405);
        } else {
            mIRewardVideoPresenter =
                    new RewardVideoPresenter(this, this, mIsUseSurfaceView);
            switch (mPlayMode) {
                case 1:
                    playCachedVideo();
                    break;
                // Streaming on Wi-Fi starts at once. On other networks it asks first, unless the
                // reminder was disabled (see isPlayRemindAtCellular).
                case 2:
                    if (NetTool.isWifiConnected(this)) {
                        playStreamVideo();
                    } else {
                        if (isPlayRemindAtCellular()) {
                            showPlayConfirmTextDialog();
                        } else {
                            playStreamVideo();
                        }
                    }
                    break;
                // Mode 0, the default when the extra is absent, also ends here.
                default:
                    showErrorTextDialog(10407);
                    break;
            }
        }
    }

    /**
     * Keeps the install listener from being registered twice, since onVideoClick can run many
     * times; it is reset only by unregisterInstallCompletedBR.
     */
    private boolean mHasRegisterBR = false;
    /**
     * Reads the package from the mPkgName extra and, when it equals the download package, tells
     * the presenter the app is installed; notifyInstallCompletedEvent applies the same match.
     */
    private final BroadcastReceiver mInstallCompletedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String packageName = intent.getStringExtra("mPkgName");
                    LogTool.debug(TAG, "install pkgName=" + packageName);
                    String downloadPkg = getDownloadPkgName();
                    if (!StringTool.isNullOrEmpty(downloadPkg) && downloadPkg.equals(packageName)) {
                        LogTool.debug(TAG, "change UI.");
                        if (mIRewardVideoPresenter != null) {
                            mIRewardVideoPresenter.notifyAppInstalled(packageName);
                        }
                    }
                } catch (Exception e) {
                    LogTool.debug(TAG, "", e);
                }
            }
        }
    };

    /**
     * Registers under the download package name; an exception before the flag is set leaves it
     * false, so the next download-ad click tries again.
     */
    private void registerInstallCompletedBR() {
        try {
            LogTool.debug(TAG, "registerInstallCompletedBR mHasRegisterBR=" + mHasRegisterBR);
            if (!mHasRegisterBR) {
                InstallEventManager.getInstance(getApplicationContext()).registerListener(getDownloadPkgName(), this);
                mHasRegisterBR = true;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Sets a black, untitled, full-screen window that keeps the screen on and sends volume keys to
     * the music stream. From Android P content may extend into short-edge display cutouts, and
     * from Jelly Bean the system bars are hidden in sticky immersive mode.
     */
    private void setRewardVideoWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            window.getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system brings the navigation or status bar back, its hide
                            // flag drops out of visibility; the listener then reapplies the same
                            // six flags so the bars hide again.
                            if (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & visibility)
                                    || View.SYSTEM_UI_FLAG_FULLSCREEN != (View.SYSTEM_UI_FLAG_FULLSCREEN & visibility)) {
                                LogTool.debug(TAG, "reset system ui");
                                window.getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        }
                    });
        }

    }

    /**
     * Asks before an early close. The positive choice reports onVideoClose to the caller and
     * finishes; the negative choice resumes playback unless it already completed. onVideoClose has
     * paused the video before this is shown.
     */
    private void showCloseConfirmTextDialog(final View view, final int[] coordinate,
            final AdItemData adItemData, final MaterialFileData materialFileData,
            final long currentPosition) {
        if (mIRewardVideoDialogPresenter != null) {
            mIRewardVideoDialogPresenter.showConfirmDialog("现在关闭视频将无法获得奖励，\n确定关闭？", "关闭视频",
                    "继续观看", new IDialogClickListener() {
                        @Override
                        public void onPositiveClick() {
                            getProxyIRewardVideoWidgetListener().onVideoClose(view, coordinate,
                                    adItemData, materialFileData, currentPosition);
                            dismissNormalConfirmTextDialog();
                            releaseAndFinish();
                        }

                        @Override
                        public void onNegativeClick() {
                            if (!mHasPlayCompleted) {
                                mIRewardVideoPresenter.resumePlay();
                            }
                            dismissNormalConfirmTextDialog();
                        }
                    });
            isDialogShowing = true;
        }
    }

    /**
     * Shows one fixed message whatever the code; the code matters only when the confirm button
     * reports it through notifyPlayErrorAndExit, and the negative handler does nothing.
     */
    private void showErrorTextDialog(final int code) {
        if (mIRewardVideoDialogPresenter != null) {
            mIRewardVideoDialogPresenter.showErrorDialog("暂时没有视频了，稍后再试试吧", "确定",
                    new IDialogClickListener() {
                        @Override
                        public void onPositiveClick() {
                            notifyPlayErrorAndExit(code, "暂时没有视频了，稍后再试试吧");
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
            isDialogShowing = true;
        }
    }

    /**
     * Asked before streaming off Wi-Fi. The positive choice finishes without playing; the negative
     * choice starts the stream and turns the static reminder off, so later activities in the
     * process stream without asking.
     */
    private void showPlayConfirmTextDialog() {
        if (mIRewardVideoDialogPresenter != null) {
            mIRewardVideoDialogPresenter.showConfirmDialog("当前为非WIFI环境,是否使用\n流量观看？", "关闭视频",
                    "继续观看", new IDialogClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dismissNormalConfirmTextDialog();
                            releaseAndFinish();
                        }

                        @Override
                        public void onNegativeClick() {
                            playStreamVideo();
                            dismissNormalConfirmTextDialog();
                            sPlayRemindAtCellular = false;
                        }
                    });
            isDialogShowing = true;
        }
    }

    /**
     * Both choices resume playback unless it completed and forward the held click to the caller.
     * They differ only in the final boolean passed to onVideoClick, false on the positive choice
     * and true on the negative one, and in the positive choice also calling
     * DownloadConfirmHelper.onDownloadConfirmed.
     */
    private void showWifiDownloadConfirmTextDialog(final View view, final int[] coordinate,
            final AdItemData adItemData, final MaterialFileData materialFileData,
            final long currentPosition, final AdClickArea adClickArea) {
        LogTool.debug(TAG, "showWifiDownloadConfirmTextDialog");
        if (mIRewardVideoDialogPresenter != null) {
            mIRewardVideoDialogPresenter.showConfirmDialog("当前为非Wi-Fi环境，\n是否继续下载？", "下载", "取消",
                    new IDialogClickListener() {
                        @Override
                        public void onPositiveClick() {
                            if (!mHasPlayCompleted) {
                                mIRewardVideoPresenter.resumePlay();
                            }
                            getProxyIRewardVideoWidgetListener().onVideoClick(view, coordinate,
                                    adItemData, materialFileData, currentPosition, adClickArea,
                                    false);
                            dismissNormalConfirmTextDialog();
                            DownloadConfirmHelper.onDownloadConfirmed();
                        }

                        @Override
                        public void onNegativeClick() {
                            if (!mHasPlayCompleted) {
                                mIRewardVideoPresenter.resumePlay();
                            }
                            getProxyIRewardVideoWidgetListener().onVideoClick(view, coordinate,
                                    adItemData, materialFileData, currentPosition, adClickArea, true);
                            dismissNormalConfirmTextDialog();
                        }
                    });
            isDialogShowing = true;
        }
    }

    /**
     * Removes the registration made by registerInstallCompletedBR under the same package key;
     * called from onDestroy and skipped when nothing was registered.
     */
    private void unregisterInstallCompletedBR() {
        try {
            LogTool.debug(TAG, "unregisterInstallCompletedBR mHasRegisterBR=" + mHasRegisterBR);
            if (mHasRegisterBR) {
                InstallEventManager.getInstance(getApplicationContext()).unregisterListener(getDownloadPkgName(), this);
                mHasRegisterBR = false;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Updates the presenter only when the installed package equals the ad's download package; an
     * empty or null download package matches nothing.
     */
    @Override
    public void notifyInstallCompletedEvent(AdItemData adItemData, String pkg) {
        LogTool.debug(TAG, "install pkgName=" + pkg);
        String downloadPkg = getDownloadPkgName();
        if (!StringTool.isNullOrEmpty(downloadPkg) && downloadPkg.equals(pkg)) {
            LogTool.debug(TAG, "change UI.");
            if (mIRewardVideoPresenter != null) {
                mIRewardVideoPresenter.notifyAppInstalled(pkg);
            }
        }
    }

    @Override
    public void notifyLaunchEvent(AdItemData adItemData, String pkg) {
    }

    @Override
    public void notifyLaunchEventFromWeb(AdItemData adItemData, String pkg) {
    }

    /**
     * Sends event "3" through AdEventReporter with the item's position id, extra data and ad id;
     * both play methods call it just before starting the presenter, and a null item sends nothing.
     */
    protected void notifyOnRenderSuccess(AdItemData adItemData) {
        try {
            LogTool.debug(TAG, "notifyOnAdReady");
            if (adItemData != null) {
                AdEventReporter.report(getApplicationContext(), adItemData.getPosId(),
                        adItemData.getExtraData(), "3", adItemData.getAdId(), "", null);
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * While a reward video is in use, asks the presenter to refresh its layout for the new
     * configuration; a null presenter, as after a failed pre-check, is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogTool.debug(TAG, "onConfigurationChanged newConfig=" + newConfig.toString());
        try {
            switch (mActionType) {
                case ACTION_TYPE_PLAY_REWARD_VIDEO:
                    if (mIRewardVideoPresenter != null) {
                        mIRewardVideoPresenter.refreshLayout();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * All setup goes through handleAction, which runs after super.onCreate but before any content
     * is set, so window features can still be requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.debug(TAG, "onCreate");
        handleAction(getIntent());
    }

    /**
     * Drops the install registration and the cached listener for this play id before
     * super.onDestroy; errors are logged so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        LogTool.debug(TAG, "onDestroy");
        try {
            switch (mActionType) {
                case ACTION_TYPE_PLAY_REWARD_VIDEO:
                    unregisterInstallCompletedBR();
                    if (!StringTool.isNullOrEmpty(mPlayId)) {
                        RewardVideoListenerCache.remove(mPlayId);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
        super.onDestroy();
    }

    /**
     * While playing, volume keys first update the presenter's volume switch and then still reach
     * super so the volume changes; Back and Home presses are swallowed by returning true, so Back
     * does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (mActionType) {
            case ACTION_TYPE_PLAY_REWARD_VIDEO:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        changeVolumeSwitchStatus(false);
                        return super.onKeyDown(keyCode, event);
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        changeVolumeSwitchStatus(true);
                        return super.onKeyDown(keyCode, event);
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Landing page open and close events are passed straight to the caller's listener, with
     * exceptions only logged.
     */
    @Override
    public void onLandingPageClose() {
        LogTool.debug(TAG, "onLandingPageClose");
        try {
            getProxyIRewardVideoWidgetListener().onLandingPageClose();
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    @Override
    public void onLandingPageOpen() {
        LogTool.debug(TAG, "onLandingPageOpen");
        try {
            getProxyIRewardVideoWidgetListener().onLandingPageOpen();
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Pauses only when no dialog is up and playback has not completed; while a dialog is showing,
     * its buttons decide whether playback resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogTool.debug(TAG, "onPause");
        try {
            switch (mActionType) {
                case ACTION_TYPE_PLAY_REWARD_VIDEO:
                    if (mIRewardVideoPresenter != null && !isDialogShowing
                            && !mHasPlayCompleted) {
                        mIRewardVideoPresenter.pausePlay();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Mirror of onPause: resuming while a dialog is up would play behind it, so the dialog's
     * buttons resume playback instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogTool.debug(TAG, "onResume");
        try {
            switch (mActionType) {
                case ACTION_TYPE_PLAY_REWARD_VIDEO:
                    if (mIRewardVideoPresenter != null && !isDialogShowing
                            && !mHasPlayCompleted) {
                        mIRewardVideoPresenter.resumePlay();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Registers for install events on download ads before anything else, so a later install can
     * update the presenter. If DownloadConfirmHelper asks for the Wi-Fi dialog, the video is
     * paused and the click is held until the user answers; otherwise it goes straight to the
     * caller with false as the final argument.
     */
    @Override
    public void onVideoClick(View view, int[] coordinate, AdItemData adItemData,
            MaterialFileData materialFileData, long currentPosition, AdClickArea adClickArea,
            boolean isPlayCompleted) {
        LogTool.debug(TAG,
                "onVideoClick view="
                        + (view != null ? view.getId() : "null")
                        + ",coordinate="
                        + getCoordinate(coordinate)
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null")
                        + ",currentPosition=" + currentPosition + ",adClickArea=" + adClickArea);
        try {
            if (isDownloadAd()) {
                registerInstallCompletedBR();
            }
            if (DownloadConfirmHelper.shouldShowWifiConfirm(this, adItemData, adClickArea)) {
                if (!mHasPlayCompleted) {
                    mIRewardVideoPresenter.pausePlay();
                }
                showWifiDownloadConfirmTextDialog(view, coordinate, adItemData, materialFileData,
                        currentPosition, adClickArea);
            } else {
                getProxyIRewardVideoWidgetListener().onVideoClick(view, coordinate, adItemData,
                        materialFileData, currentPosition, adClickArea, false);
            }
            // After completion, a click closes the activity unless the first material's complete
            // action is 1 (end page), or a Wi-Fi confirm dialog still waits for its answer.
            if (mHasPlayCompleted && !isDialogShowing) {
                // A null item or a null material list counts as not 1, so the activity closes in
                // that case too.
                if (adItemData == null || adItemData.getMaterialDataList() == null
                        || adItemData.getMaterialDataList().get(0).getPlayCompleteAction() != 1) {
                    releaseAndFinish();
                }
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Pauses first so the video stays still while the confirm dialog is up. The close goes
     * straight to the caller and finishes when there is no item, its close confirm type is 0, or
     * playback has completed; any other type shows the confirm dialog instead.
     */
    @Override
    public void onVideoClose(View view, int[] coordinate, AdItemData adItemData,
            MaterialFileData materialFileData, long currentPosition) {
        LogTool.debug(TAG,
                "onVideoClose view="
                        + (view != null ? view.getId() : "null")
                        + ",coordinate="
                        + getCoordinate(coordinate)
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null")
                        + ",currentPosition=" + currentPosition);
        try {
            if (!mHasPlayCompleted) {
                mIRewardVideoPresenter.pausePlay();
            }
            if (adItemData == null || adItemData.getCloseConfirmType() == 0 || mHasPlayCompleted) {
                getProxyIRewardVideoWidgetListener().onVideoClose(view, coordinate, adItemData,
                        materialFileData, currentPosition);
                releaseAndFinish();
            } else {
                showCloseConfirmTextDialog(view, coordinate, adItemData, materialFileData,
                        currentPosition);
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Sets mHasPlayCompleted before forwarding, so later callbacks already treat playback as done.
     * The first material's complete action then decides: 0 finishes only if a video landing page
     * URL exists, so 0 without a URL stays open; 1 shows the presenter's end page; 2 stays put;
     * any other value finishes. Without a usable first material nothing more happens.
     */
    @Override
    public void onVideoPlayComplete(View view, AdItemData adItemData,
            MaterialFileData materialFileData) {
        LogTool.debug(
                TAG,
                "onVideoPlayComplete view="
                        + (view != null ? view.getId() : "null")
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null"));
        try {
            mHasPlayCompleted = true;
            getProxyIRewardVideoWidgetListener().onVideoPlayComplete(view, adItemData,
                    materialFileData);
            if (adItemData != null && adItemData.getMaterialDataList() != null
                    && adItemData.getMaterialDataList().size() > 0
                    && adItemData.getMaterialDataList().get(0) != null) {
                switch (adItemData.getMaterialDataList().get(0).getPlayCompleteAction()) {
                    case 0:
                        if (hasVideoLandingPage(adItemData)) {
                            releaseAndFinish();
                        }
                        break;
                    case 1:
                        mIRewardVideoPresenter.showEndPage();
                        break;
                    case 2:
                        break;
                    default:
                        releaseAndFinish();
                        break;
                }
            }
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Converts the presenter's code with getErrorCode before showing the error dialog, so the
     * caller later receives the converted code, e.g. 1 becomes 10411, and the fixed dialog text
     * instead of msg.
     */
    @Override
    public void onVideoPlayError(int code, String msg) {
        LogTool.debug(TAG, "code=" + code);
        try {
            showErrorTextDialog(getErrorCode(code));
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Pause and progress events are only logged and forwarded to the caller's listener; exceptions
     * from the listener are logged and dropped.
     */
    @Override
    public void onVideoPlayPause(View view, AdItemData adItemData,
            MaterialFileData materialFileData, long currentPosition) {
        LogTool.debug(
                TAG,
                "onVideoPlayPause view="
                        + (view != null ? view.getId() : "null")
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null")
                        + ",currentPosition=" + currentPosition);
        try {
            getProxyIRewardVideoWidgetListener().onVideoPlayPause(view, adItemData,
                    materialFileData, currentPosition);
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    @Override
    public void onVideoPlayProcess(View view, AdItemData adItemData,
            MaterialFileData materialFileData, long currentPosition) {
        LogTool.debug(
                TAG,
                "onVideoPlayProcess view="
                        + (view != null ? view.getId() : "null")
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null")
                        + ",currentPosition=" + currentPosition);
        try {
            getProxyIRewardVideoWidgetListener().onVideoPlayProcess(view, adItemData,
                    materialFileData, currentPosition);
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Forwarded unchanged; the render-success report was already sent by the play method before
     * the presenter started.
     */
    @Override
    public void onVideoPlayStart(View view, AdItemData adItemData,
            MaterialFileData materialFileData) {
        LogTool.debug(
                TAG,
                "onVideoPlayStartReport view="
                        + (view != null ? view.getId() : "null")
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null"));
        try {
            getProxyIRewardVideoWidgetListener().onVideoPlayStart(view, adItemData,
                    materialFileData);
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }

    /**
     * Forwards the switch state the widget reports, together with the touch coordinates that are
     * logged through getCoordinate.
     */
    @Override
    public void onVolumeSwitchClick(View view, int[] coordinate, AdItemData adItemData,
            MaterialFileData materialFileData, long currentPosition, boolean volumeSwitch) {
        LogTool.debug(TAG,
                "onVolumeSwitchClick view="
                        + (view != null ? view.getId() : "null")
                        + ",coordinate="
                        + getCoordinate(coordinate)
                        + ",adItemData="
                        + (adItemData != null ? adItemData.toString() : "null")
                        + ",materialFileData="
                        + (materialFileData != null ? materialFileData.toString() : "null")
                        + ",currentPosition=" + currentPosition + ",switchOn=" + volumeSwitch);
        try {
            getProxyIRewardVideoWidgetListener().onVolumeSwitchClick(view, coordinate, adItemData,
                    materialFileData, currentPosition, volumeSwitch);
        } catch (Exception e) {
            LogTool.debug(TAG, "", e);
        }
    }
}
