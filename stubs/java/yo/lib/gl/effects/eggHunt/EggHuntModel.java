// Stand-in for the GL stage engine's egg-hunt model (the game of the landscape effects, not rebuilt): its eggs and welcome flag.
package yo.lib.gl.effects.eggHunt;

import java.util.ArrayList;

/** The egg hunt: its eggs, indexed by id. */
public class EggHuntModel {
    private final ArrayList<Egg> eggs = new ArrayList<>();
    public boolean welcomeSeen;

    public ArrayList<Egg> getEggs() {
        return eggs;
    }
}
