/*
 * Callback through which AudioController reports the ringer mode after each change broadcast.
 */
package service;

public interface ServiceStateListener {
    /**
     * ringerType is an AudioManager.RINGER_MODE_* value.
     */
    void onRingerChanged(int ringerType);
}
