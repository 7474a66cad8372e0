/*
 * Process-wide map from play id to the listener for that reward video play. The map is concurrent,
 * so `put`, `get` and `remove` may come from different threads, and it holds one listener per id.
 */
package com.ixtavio.mobad.util;

import com.ixtavio.mobad.biz.ui.listener.IRewardVideoWidgetListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The reward video listeners of the plays under way, by play id. */
public final class RewardVideoListenerCache {
    private static final Map<String, IRewardVideoWidgetListener> LISTENERS = new ConcurrentHashMap<>();

    private RewardVideoListenerCache() {
    }

    public static void put(String playId, IRewardVideoWidgetListener listener) {
        LISTENERS.put(playId, listener);
    }

    public static IRewardVideoWidgetListener get(String playId) {
        // A null id returns null without a lookup, since a `ConcurrentHashMap` throws on a null
        // key.
        return playId != null ? LISTENERS.get(playId) : null;
    }

    public static void remove(String playId) {
        LISTENERS.remove(playId);
    }
}
