/*
 * Base for ads whose lifecycle runs through a numbered state machine: load targets state 1,
 * markLoaded 2, show 3, onClicked 4 and destroy 5. Subclasses pass their load and show work as
 * Callables to the protected methods, which hand them to the state machine together with the
 * target state. The returned state then decides which listener callback, if any, fires. The time
 * stamped on reaching 2 drives the expiry check in isValid.
 */
package com.ixtavio.mobad.ad;

import android.os.SystemClock;

import java.util.concurrent.Callable;

public abstract class BaseAd implements Ad {
    private long loadTime;
    private AdListener listener;
    private AdStateMachine stateMachine;
    /**
     * Expiry window in milliseconds, counted from loadTime; zero or negative means the ad never
     * expires.
     */
    private int expireInterval;

    /**
     * @param expireInterval 广告有效间隔
     */
    public BaseAd(int expireInterval, AdListener listener) {
        this.expireInterval = expireInterval;
        // Each call pairs a state with the states listed after it; 5 appears in every list, so
        // destroy can follow any other state.
        stateMachine = new AdStateMachine.AdStateMachineBuilder()
                .addTransitions(0, 1, 5)
                .addTransitions(1, 2, 5, 0)
                .addTransitions(2, 1, 3, 5)
                .addTransitions(3, 4, 5)
                .addTransitions(4, 0, 1, 5)
                .build();
        this.listener = listener;
    }

    /**
     * 广告永久有效
     */
    public BaseAd(AdListener listener) {
        this(-1, listener);
    }

    protected final void notifyError(int errorCode, String errorMsg) {
        // Errors are swallowed once the machine targets 5, so a destroyed ad stays silent.
        if (5 == stateMachine.getTargetState()) {
            return;
        }
        if (listener != null) {
            listener.onError(errorCode, errorMsg);
        }
    }

    protected final void load(Callable<Boolean> action) {
        // The returned state is compared with 1; any other value is reported as an error, 11001
        // when it is 5 and -1 otherwise.
        int nextState = stateMachine.changeState(1, action);
        if (1 != nextState) {
            if (5 == nextState) {
                if (listener != null) {
                    listener.onError(11001, "ad has destroyed.");
                }
            } else {
                if (listener != null) {
                    listener.onError(-1, "load with illegal state:" + nextState);
                }
            }
        }

    }

    @Override
    public boolean isValid() {
        // && binds tighter than ||, so a non-positive interval returns true in any state;
        // otherwise the ad must be in state 2 and inside the window, e.g. loadTime 10000 with
        // interval 5000 stays valid up to elapsed time 15000.
        return expireInterval <= 0 || 2 == stateMachine.getState() && (loadTime + expireInterval >= SystemClock.elapsedRealtime());
    }

    protected final void show(Callable<Boolean> action) {
        int nextState = stateMachine.changeState(3, action);
        switch (nextState) {
            case 3: // 正常逻辑
                break;
            case 5: // 已经destroy
                if (listener != null) {
                    listener.onError(11001, "ad has destroyed.");
                }
                break;
            case 4: // 已经展示过
                if (listener != null) {
                    listener.onError(10008, "ad had showd, please reload");
                }
                break;
            // 0 or 1 means nothing has been loaded yet that could be shown.
            case 0:
            case 1:
                if (listener != null) {
                    listener.onError(10006, "ad data is null");
                }
                break;
            default:
                if (listener != null) {
                    listener.onError(-1, "show with illegal state:" + nextState);
                }
                break;
        }
    }

    @Override
    public void destroy() {
        // The returned state is ignored and no listener call is made.
        stateMachine.changeState(5);
    }

    public final void markLoaded(Callable<Boolean> action) {
        int nextState = stateMachine.changeState(2, action);

        // Only a successful move to 2 stamps the time and fires onAdReady; a refused move is
        // silent.
        if (2 == nextState) {
            // The load-complete time is the base for isValid.
            loadTime = SystemClock.elapsedRealtime();

            if (listener != null) {
                listener.onAdReady();
            }

        }

    }

    @Override
    public final int getState() {
        return stateMachine.getState();
    }

    public final void onClicked() {
        int nextState = stateMachine.changeState(4);
        // A click is reported only when the state machine accepts the move to 4; a refused move is
        // silent.
        if (4 == nextState) {
            if (listener != null) {
                listener.onAdClick();
            }
        }
    }
}
