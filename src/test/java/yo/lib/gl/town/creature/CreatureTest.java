/*
 * Runs CreatureExample with a walker at depth 800 and x 80, walking at speed 3. It checks the
 * walker's velocity, its animation time scale and its reaction to a light change. It also checks
 * the pan and volume of the sound played where it is tapped.
 */
package yo.lib.gl.town.creature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.android.platform.display.DisplayUtil;
import yo.lib.gl.stage.YoStage;
import yo.test.CreatureExample;

@RunWith(RobolectricTestRunner.class)
public class CreatureTest {
    /** A creature on the main screen's landscape walks at its speed, takes the light and sounds where it is tapped. */
    @Test
    public void aCreatureWalksTakesTheLightAndSoundsWhereItIsTapped() throws Exception {
        StringBuilder out = new StringBuilder();
        CreatureExample.Walker walker = CreatureExample.run("depth=800 x=80 speed=3", out);
        assertEquals(-3f, walker.vx, 1e-4f);
        assertEquals(-3f, walker.vz, 1e-4f);
        // The body's time scale is speed divided by the identity scale and the screen density, so
        // a speed of 3 with both at 1 gives 3.
        assertEquals(3f / CreatureExample.IDENTITY_SCALE / DisplayUtil.density, walker.getBody().getTimeScale(), 1e-4f);
        assertTrue(out.toString(), out.toString().contains("1 on the light change"));
        YoStage.Channel channel = walker.getLandscapeView().getYostage().getSoundPool().channels.get(0);
        // Pan maps x across the view width onto -1..1; for a width of 800, 80/800 × 2 − 1 = −0.8.
        assertEquals(80f / walker.getLandscapeView().getWidth() * 2 - 1, channel.getPan(), 1e-4f);
        float z = CreatureExample.IDENTITY_VOLUME_Z;
        // Volume falls with the square of depth relative to the identity depth z, times four and
        // the tap factor.
        assertEquals(4 * walker.tapVolumeFactor * z * z / (800f * 800f), channel.getVolume(), 1e-4f);
        assertTrue(channel.isPlayed());
        assertTrue(out.toString(), out.toString().contains("exit event: exit"));
    }
}
