/*
 * Builds the reward video screen in code, makes it the activity's content, and then drives one
 * MediaPlayer through play, pause, resume and release. play() starts preparation asynchronously,
 * and the prepared callback starts playback and reports it. A main-thread runnable then reports
 * the position each second for as long as the playing flag is set. The prepared, playing and
 * completed flags decide what pausePlay, resumePlay and position() do. The video view's surface is
 * stored when it appears, so it reaches the player whichever of the two exists first. Every
 * control reports to the listener with the coordinates from one shared ClickCoordinates, which is
 * also each control's touch listener.
 */
package com.ixtavio.mobad.biz.ui.presenter.rewardvideo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.text.StringTool;
import com.ixtavio.mobad.biz.ui.click.AdClickArea;
import com.ixtavio.mobad.biz.ui.click.ClickCoordinates;
import com.ixtavio.mobad.biz.ui.data.AdItemData;
import com.ixtavio.mobad.biz.ui.data.MaterialData;
import com.ixtavio.mobad.biz.ui.data.MaterialFileData;
import com.ixtavio.mobad.biz.ui.listener.IRewardVideoWidgetListener;

/**
 * The reward video screen: a MediaPlayer on a SurfaceView or a TextureView, a close button, a
 * volume switch, an action button and, after the video, an end page. A click on the video opens
 * the material's video landing page when it has one. Player errors reach the listener as 0 (the
 * source can't be opened) or MediaPlayer's own error code.
 */
public final class RewardVideoPresenter implements IRewardVideoPresenter {
    private static final String TAG = "RewardVideoPresenter";
    /**
     * At 1000 ms, a 30-second video produces about 30 onVideoPlayProcess calls.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final Activity activity;
    private final IRewardVideoWidgetListener listener;
    /**
     * Bound to the main looper, so the progress runnable always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ClickCoordinates coordinates = new ClickCoordinates();
    private final FrameLayout root;
    private final View videoView;
    private final TextView volumeSwitch;
    private final Button actionButton;
    private final LinearLayout endPage;
    private final Button endPageButton;
    private MediaPlayer player;
    /**
     * Kept, even while there is no player, so that play() can attach a surface that appeared
     * earlier; it is null again once the surface is destroyed.
     */
    private Surface surface;
    private AdItemData adItemData;
    private MaterialFileData materialFileData;
    /**
     * Until this is set, position() reports 0 and resumePlay does nothing.
     */
    private boolean prepared;
    private boolean playing;
    /**
     * Never cleared, so a finished video is not restarted by resumePlay, and later clicks report
     * isPlayCompleted as true.
     */
    private boolean completed;
    private boolean volumeOn = true;

    /**
     * Re-posts itself only while the check passes, so the loop ends on its own once playing turns
     * false or the player is released.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playing && player != null) {
                listener.onVideoPlayProcess(videoView, adItemData, materialFileData, player.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public RewardVideoPresenter(Activity activity, IRewardVideoWidgetListener listener, boolean useSurfaceView) {
        this.activity = activity;
        this.listener = listener;
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Either view hands its surface to setSurface when the surface is created.
        videoView = useSurfaceView ? surfaceView() : textureView();
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnTouchListener(coordinates);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the creative click first; openLandingPage then pauses the video only
                // when the first material has a landing page URL.
                click(v, AdClickArea.CREATIVE);
                openLandingPage();
            }
        });

        TextView close = label("关闭");
        close.setOnTouchListener(coordinates);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoClose(v, coordinates.get(), adItemData, materialFileData, position());
            }
        });
        root.addView(close, corner(Gravity.TOP | Gravity.END));

        volumeSwitch = label("");
        volumeSwitch.setOnTouchListener(coordinates);
        volumeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch toggles before the report, so the listener gets the new state.
                changeVolumeSwitch(!volumeOn);
                listener.onVolumeSwitchClick(v, coordinates.get(), adItemData, materialFileData, position(), volumeOn);
            }
        });
        root.addView(volumeSwitch, corner(Gravity.TOP | Gravity.START));

        actionButton = actionButton();
        root.addView(actionButton, corner(Gravity.BOTTOM | Gravity.END));

        endPage = new LinearLayout(activity);
        endPage.setOrientation(LinearLayout.VERTICAL);
        endPage.setGravity(Gravity.CENTER);
        endPage.setBackgroundColor(Color.WHITE);
        endPage.setVisibility(View.GONE);
        // Handles clicks the same way as the first action button; play() adds it below the title
        // and description.
        endPageButton = actionButton();
        root.addView(endPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The end page was added after the close label, so raising the label keeps it on top and
        // tappable when the end page covers the screen.
        close.bringToFront();
        activity.setContentView(root);
        // There is no player yet, so this only sets the label text.
        changeVolumeSwitch(true);
    }

    @Override
    public void play(AdItemData adItemData, MaterialFileData materialFileData, String path) {
        this.adItemData = adItemData;
        this.materialFileData = materialFileData;
        MaterialData material = firstMaterial();
        // Interaction type 2 or 3 gets the download label; any other type, or no material at all,
        // gets the details label.
        boolean download = material != null
                && (material.getInteractionType() == 2 || material.getInteractionType() == 3);
        actionButton.setText(download ? "立即下载" : "查看详情");
        endPageButton.setText(actionButton.getText());
        if (material != null) {
            endPage.addView(endPageText(material.getTitle(), 20));
            endPage.addView(endPageText(material.getDesc(), 14));
        }
        endPage.addView(endPageButton);

        player = new MediaPlayer();
        // If the surface arrives later, setSurface attaches it then.
        if (surface != null) {
            player.setSurface(surface);
        }
        // Applies the current switch, so a mute chosen before play() holds from the first frame.
        player.setVolume(volumeOn ? 1 : 0, volumeOn ? 1 : 0);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Playback begins as soon as preparation ends; the later resumePlay path uses the
                // same start().
                start();
                listener.onVideoPlayStart(videoView, RewardVideoPresenter.this.adItemData,
                        RewardVideoPresenter.this.materialFileData);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing playing ends the progress reports and turns pausePlay into a no-op.
                playing = false;
                completed = true;
                listener.onVideoPlayComplete(videoView, RewardVideoPresenter.this.adItemData,
                        RewardVideoPresenter.this.materialFileData);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogTool.d(TAG, "onError what=" + what + ",extra=" + extra);
                playing = false;
                listener.onVideoPlayError(what, "play error:" + what + "," + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // If either call throws, the error is reported with code 0 and the prepared callback
            // never runs, so nothing plays.
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            LogTool.d(TAG, "play " + path, e);
            listener.onVideoPlayError(0, "can't open " + path);
        }
    }

    @Override
    public void pausePlay() {
        // Does nothing before preparation, after completion or on a second call; the progress loop
        // stops because playing is now false.
        if (playing) {
            player.pause();
            playing = false;
            listener.onVideoPlayPause(videoView, adItemData, materialFileData, position());
        }
    }

    @Override
    public void resumePlay() {
        // Before preparation this does nothing, because the prepared callback starts playback
        // itself.
        if (prepared && !playing && !completed) {
            start();
        }
    }

    @Override
    public void release() {
        // Stops the progress loop before the player is dropped, so the runnable never reads a
        // released player; a second call finds player null.
        handler.removeCallbacks(progress);
        playing = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void refreshLayout() {
        root.requestLayout();
    }

    @Override
    public void changeVolumeSwitch(boolean on) {
        volumeOn = on;
        volumeSwitch.setText(on ? "声音：开" : "声音：关");
        // Before play() only volumeOn changes; play() applies it to the new player.
        if (player != null) {
            player.setVolume(on ? 1 : 0, on ? 1 : 0);
        }
    }

    @Override
    public void showEndPage() {
        endPage.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyAppInstalled(String pkg) {
        // The package name is not compared, so any call relabels both buttons.
        actionButton.setText("已安装");
        endPageButton.setText("已安装");
    }

    private void start() {
        player.start();
        playing = true;
        // Removing before posting keeps a single progress loop, so a resume cannot double the
        // report rate.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    private long position() {
        // Reports 0 before preparation and after release.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Returns null for a missing item, a null list or an empty list; the labels, the end page and
     * the landing page all depend on this first entry.
     */
    private MaterialData firstMaterial() {
        return adItemData != null && adItemData.getMaterialDataList() != null
                && !adItemData.getMaterialDataList().isEmpty() ? adItemData.getMaterialDataList().get(0) : null;
    }

    private void click(View v, AdClickArea area) {
        listener.onVideoClick(v, coordinates.get(), adItemData, materialFileData, position(), area, completed);
    }

    private void openLandingPage() {
        MaterialData material = firstMaterial();
        // Without a first material that has a non-empty video landing page URL, nothing opens and
        // the video keeps playing.
        if (material == null || StringTool.isNullOrEmpty(material.getVideoLandingPageUrl())) {
            return;
        }
        pausePlay();
        final FrameLayout page = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        webView.loadUrl(material.getVideoLandingPageUrl());
        page.addView(webView);
        TextView back = label("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the page restores the screen, and resumePlay restarts only a video that
                // is prepared, paused and not finished.
                root.removeView(page);
                listener.onLandingPageClose();
                resumePlay();
            }
        });
        page.addView(back, corner(Gravity.TOP | Gravity.START));
        // Added last, so the page covers the video and every control, including the close label.
        root.addView(page);
        listener.onLandingPageOpen();
    }

    private View surfaceView() {
        SurfaceView view = new SurfaceView(activity);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clears the stored surface, so a player created later is not given one that has
                // been destroyed.
                setSurface(null);
            }
        });
        return view;
    }

    private View textureView() {
        TextureView view = new TextureView(activity);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Each time a texture becomes available, a new Surface wraps it.
                setSurface(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                setSurface(null);
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        return view;
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    private Button actionButton() {
        Button button = new Button(activity);
        // Both action buttons report through click() with the CLICK_BUTTON area.
        button.setOnTouchListener(coordinates);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(v, AdClickArea.CLICK_BUTTON);
            }
        });
        return button;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // The alpha of 0x99 out of 0xFF puts a see-through black behind the white text, so labels
        // stay readable over any frame.
        view.setBackgroundColor(0x99000000);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    private TextView endPageText(String text, int sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Color.BLACK);
        return view;
    }

    private static FrameLayout.LayoutParams corner(int gravity) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }
}
