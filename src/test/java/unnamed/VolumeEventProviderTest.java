/*
 * Checks that VolumeEventProvider passes set-volume and adjust-volume requests on to its
 * VolumeCallback.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.media.VolumeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeEventProviderTest {

    @Test
    public void volumeProviderForwardsRequests() {
        final List<String> calls = new ArrayList<>();
        VolumeEventProvider provider = new VolumeEventProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 10, 3,
                new VolumeEvents.VolumeCallback() {
                    @Override public void onSetVolumeTo(int volume) { calls.add("set " + volume); }
                    @Override public void onAdjustVolume(int direction) { calls.add("adjust " + direction); }
                });
        provider.onSetVolumeTo(7);
        provider.onAdjustVolume(-1);
        // The value 7 and the direction -1 arrive unchanged and in call order, the set first.
        assertEquals(Arrays.asList("set 7", "adjust -1"), calls);
    }
}
