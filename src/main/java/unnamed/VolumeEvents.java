/*
 * Declares the callback that VolumeEventProvider forwards absolute volume settings and step
 * adjustments to.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class VolumeEvents {
    public interface VolumeCallback {

        void onSetVolumeTo(int currentVolume);

        void onAdjustVolume(int direction);
    }
}
