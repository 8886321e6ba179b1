package app.ads.core;

import android.media.AudioManager;

/**
 * Utility class for obtaining audio volume information.
 */
public class AudioVolumeUtils {

    /**
     * Calculates the normalized system volume ratio.
     *
     * @param audioManager Used to get the stream volume info
     * @param isAudioMuted Whether the system audio is muted
     * @return The normalized system volume ratio
     */
    public static float getVolumeRatio(AudioManager audioManager, boolean isAudioMuted) {
        float volumeRatio = 0;
        if (audioManager == null) {
            return volumeRatio;
        }
        float systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int systemSoundVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The ratio is zero when the system stream is silent, audio is muted, or the max volume is
        // near zero, which avoids dividing by zero.
        if (systemSoundVolume == 0 || isAudioMuted || systemMaxVolume <= 1.0E-8F) {
            volumeRatio = 0;
        } else {
            // The max is a float, so this is float division. For example, 5 of 15 gives about
            // 0.333.
            volumeRatio = systemVolume / systemMaxVolume;
        }
        return volumeRatio;
    }
}
