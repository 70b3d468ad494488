/*
 * Checks that SOUND_1 plays R.raw.sound_dot. The one-argument rsound plays it as soon as toRing is
 * called. The "TW" instance's ttRing plays nothing until the sound pool reports that resource
 * loaded, and plays it afterwards.
 */
package tw.com.garrilor.garrilor_system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RsoundTest {

    @Test
    public void r1_playsTheDotSound() {
        rsound sound = new rsound(RuntimeEnvironment.getApplication());
        sound.toRing(rsound.SOUND_1);
        assertTrue(shadowOf(sound.spool).wasResourcePlayed(R.raw.sound_dot));

        rsound later = new rsound(RuntimeEnvironment.getApplication(), "TW");
        later.ttRing(rsound.SOUND_1);
        assertFalse(shadowOf(later.spool).wasResourcePlayed(R.raw.sound_dot));
        // This calls the pool's load-complete listener, which is what starts the pending play.
        shadowOf(later.spool).notifyResourceLoaded(R.raw.sound_dot, true);
        assertTrue(shadowOf(later.spool).wasResourcePlayed(R.raw.sound_dot));
    }
}
