/*
 * Registers a ringer-mode receiver in the constructor and forwards each reported mode to
 * ServiceStateListener.onRingerChanged. release unregisters it, so each instance must be released
 * exactly once. setRingerMode returns nothing; a change that took effect shows up only as a later
 * broadcast to the receiver.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports ringer-mode changes to a listener and sets the ringer mode.
 */
public class AudioController {

    private final Context context;
    private final ServiceStateListener listener;
    private final AudioManager audioManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast lacks the extra, the ringer mode AudioManager reports now is passed
            // on instead.
            listener.onRingerChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, audioManager.getRingerMode()));
        }
    };

    public AudioController(Context context, ServiceStateListener listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        context.registerReceiver(receiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    /**
     * Setting silent needs the notification-policy access that Settings asks for; without it
     * Android refuses and the ringer stays as it is.
     */
    public void setRingerMode(int mode) {
        try {
            audioManager.setRingerMode(mode);
        } catch (SecurityException ex) {
        }
    }

    public void release() {
        context.unregisterReceiver(receiver);
    }
}
