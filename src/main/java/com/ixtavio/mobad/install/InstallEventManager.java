/*
 * Keeps a map from package name to listeners and notifies them when the system broadcasts that the
 * package was added. The broadcast receiver is registered when the first listener arrives and
 * unregistered when the last one leaves, so it is registered only while the map is not empty.
 * Registration, removal and the receiver's lookup all lock on the instance. The instance is shared
 * per application context.
 */
package com.ixtavio.mobad.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.mobad.biz.ui.data.AdItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the listeners of a package when it is installed: it listens for the system's
 * PACKAGE_ADDED broadcast while any listener is registered.
 */
public final class InstallEventManager {
    private static InstallEventManager instance;

    private final Context context;
    private final Map<String, List<IInstallEventListener>> listeners = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast data is a package: URI, and its scheme-specific part is the package
            // name.
            String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            LogTool.debug("InstallEventManager", "package added " + pkg);
            List<IInstallEventListener> targets;
            synchronized (InstallEventManager.this) {
                // The list is copied under the lock and the listeners are called outside it, so a
                // listener may unregister while it is being notified.
                targets = listeners.containsKey(pkg) ? new ArrayList<>(listeners.get(pkg)) : null;
            }
            if (targets != null) {
                for (IInstallEventListener listener : targets) {
                    // No ad item is known here, so null is passed.
                    listener.notifyInstallCompletedEvent(null, pkg);
                }
            }
        }
    };

    private InstallEventManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized InstallEventManager getInstance(Context context) {
        // A different application context replaces the shared instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InstallEventManager(context);
        }
        return instance;
    }

    public synchronized void registerListener(String pkg, IInstallEventListener listener) {
        // The receiver is registered only for the first listener; adding the same listener twice
        // keeps both entries, so it is notified twice.
        if (listeners.isEmpty()) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
        List<IInstallEventListener> list = listeners.get(pkg);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(pkg, list);
        }
        list.add(listener);
    }

    public synchronized void unregisterListener(String pkg, IInstallEventListener listener) {
        List<IInstallEventListener> list = listeners.get(pkg);
        // An unknown package or listener returns early, leaving the map and the receiver
        // untouched.
        if (list == null || !list.remove(listener)) {
            return;
        }
        if (list.isEmpty()) {
            listeners.remove(pkg);
        }
        // The last removal unregisters the receiver, which mirrors the registration in
        // registerListener.
        if (listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
        }
    }

    public interface IInstallEventListener {
        void notifyInstallCompletedEvent(AdItemData adItemData, String pkg);

        void notifyLaunchEvent(AdItemData adItemData, String pkg);

        void notifyLaunchEventFromWeb(AdItemData adItemData, String pkg);
    }
}
