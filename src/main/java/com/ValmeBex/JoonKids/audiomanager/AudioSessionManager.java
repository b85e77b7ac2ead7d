/*
 * Requests transient, duck-allowed audio focus tagged as voice-communication speech, and later
 * gives it back. Both static methods share the cached AudioManager and the last built focus
 * request, so releaseAudioFocus has an effect only after allowAudioMixing has run.
 */
package com.ValmeBex.JoonKids.audiomanager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

// Requests transient, duckable audio focus so other audio can keep playing alongside.
public class AudioSessionManager {

    /**
     * Taken from the first context passed in and reused by every later call.
     */
    private static AudioManager audioManager;
    /**
     * Kept so the release path abandons the exact request object that was granted; each
     * allowAudioMixing call replaces it.
     */
    private static AudioFocusRequest focusRequest;

    public static void allowAudioMixing(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .build();

            audioManager.requestAudioFocus(focusRequest);
        } else {
            // Below API 26 focus is requested through the stream-based call with no listener, so
            // focus changes are not reported back.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    public static void releaseAudioFocus() {
        if (audioManager != null) {
            if (focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                // Legacy abandon with a null listener, matching the null listener used in the
                // legacy request.
                audioManager.abandonAudioFocus(null);
            }
        }
    }
}
