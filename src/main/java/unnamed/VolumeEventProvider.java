/*
 * Adapts the platform VolumeProvider to a VolumeEvents.VolumeCallback: the three constructor
 * values go to the base class, and each volume request the framework delivers is forwarded
 * unchanged to the callback.
 */
package unnamed;

import android.media.VolumeProvider;

final class VolumeEventProvider extends VolumeProvider {
    final VolumeEvents.VolumeCallback callback;

    VolumeEventProvider(int volumeControl, int maxVolume, int
            currentVolume, VolumeEvents.VolumeCallback callback) {
        super(volumeControl, maxVolume, currentVolume);
        this.callback = callback;
    }

    @Override
    public void onSetVolumeTo(int volume) {
        this.callback.onSetVolumeTo(volume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        this.callback.onAdjustVolume(direction);
    }
}
