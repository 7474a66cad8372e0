/*
 * Reads the music stream's current volume from the system audio service.
 */
package com.ixtavio.cmn.an.syssvc.audio;

import android.content.Context;
import android.media.AudioManager;

public final class AudioTool {
    private AudioTool() {
    }

    /** The music stream's volume level. */
    public static int getVolume(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The value is an index from zero up to the stream's maximum, not a percentage.
        return manager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
