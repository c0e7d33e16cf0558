// Stand-in for the stage's sound player (sound is not rebuilt): it plays nothing.
package lib.base.sound;

import android.content.Context;

public class SoundPlayer {
    public SoundPlayer(Context context, String folder) {
    }

    private float volume = 1f;

    public float getVolume() { return volume; }

    public void setVolume(float value) { volume = value; }

    public void dispose() {
    }
}
