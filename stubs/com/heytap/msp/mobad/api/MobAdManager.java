/*
 * Stand-in for the ad SDK's entry point (see StandInAdServer): init always succeeds, exit only
 * logs.
 */
package com.heytap.msp.mobad.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.IInitListener;

public final class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();

    private MobAdManager() {
    }

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params, IInitListener listener) {
        Log.d("MobAdManager", "init appId=" + appId + ",debug=" + params.debug);
        listener.onSuccess();
    }

    public void exit(Activity activity) {
        Log.d("MobAdManager", "exit " + activity);
    }
}
