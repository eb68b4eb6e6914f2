/*
 * Maps a 0–100 level onto the music stream. It gets there by issuing one-step raise or lower
 * adjustments until the stream reaches the target, then reports the level actually reached as a
 * percentage.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.media.AudioManager;

/**
 * Sets the music stream volume to a percentage by stepping it, because the stream has
 * only discrete steps.
 */
final class AudioVolumeControl implements VolumeControl {
    AudioManager audioManager;

    public AudioVolumeControl(Object am) {
        this.audioManager = (AudioManager) am;
    }

    @Override
    public int setLevel(int level) {
        int percentage = Math.min(100, Math.max(0, level));
        int currentVolume = getCurrentVolume();
        // Integer division rounds down: with a stream maximum of 15, a level of 50 gives 750 / 100
        // = 7 steps.
        int targetVolume = (percentage * this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100;
        if (targetVolume < currentVolume) {
            while (targetVolume < currentVolume) {
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                int newVolume = getCurrentVolume();
                // A step that leaves the volume unchanged means the stream is at a limit, so
                // stopping here keeps the loop from spinning forever.
                if (currentVolume == newVolume) {
                    break;
                }
                currentVolume = newVolume;
            }
        } else if (targetVolume > currentVolume) {
            while (targetVolume > currentVolume) {
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                int newVolume = getCurrentVolume();
                if (currentVolume == newVolume) {
                    break;
                }
                currentVolume = newVolume;
            }
        }
        // Reports the reached volume, not the request: 7 of 15 gives 700 / 15 = 46, so a caller
        // can get back less than it asked for.
        return Math.min(100, Math.max(0, (currentVolume * 100) / this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }

    public int getCurrentVolume() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
