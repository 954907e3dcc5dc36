/*
 * Wraps AudioManager for a call. activate saves the mode, speaker and mute state, then takes
 * transient voice-call focus, switches to communication mode, unmutes the mic and routes sound to
 * the speaker unless a wired headset is in. A headset receiver, registered only while active,
 * flips the speaker as the headset changes and tells the listener. deactivate undoes these steps
 * in reverse, and the active flag makes repeated calls to either method do nothing.
 */
package live.vvid.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Puts the device's audio in call mode while a call screen runs: audio focus for the voice call
 * stream, communication mode, the microphone on, and the speaker on unless a wired headset is
 * plugged in, following the headset as it is plugged and unplugged. deactivate puts back what
 * activate found.
 */
public class AudioManagerHelper {
    public interface OnAudioManagerStateListener {
        void onAudioManagerChangedState();
    }

    private final Context context;
    private final AudioManager audioManager;
    private final OnAudioManagerStateListener listener;
    private boolean active;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "state" is 1 when a headset is plugged in and 0 when it is unplugged.
            audioManager.setSpeakerphoneOn(intent.getIntExtra("state", 0) == 0);
            listener.onAudioManagerChangedState();
        }
    };

    private AudioManagerHelper(Context context, OnAudioManagerStateListener listener) {
        // The application context is kept so the receiver is registered and unregistered on one
        // long-lived context.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public static AudioManagerHelper create(Context context, OnAudioManagerStateListener listener) {
        return new AudioManagerHelper(context, listener);
    }

    public void activate() {
        if (active) {
            return;
        }
        active = true;
        // These reads must come before the setters below, or the saved values would be the call
        // settings themselves.
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        // Headset plug is a sticky broadcast, so registering may run onReceive at once with the
        // current headset state.
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        listener.onAudioManagerChangedState();
    }

    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        context.unregisterReceiver(headsetReceiver);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(null);
    }
}
