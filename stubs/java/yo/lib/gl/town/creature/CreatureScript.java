// Stand-in for the landscape engine's creature script (the engine is not rebuilt): a task that reacts to taps.
package yo.lib.gl.town.creature;

import rs.lib.mp.task.Task;

public class CreatureScript extends Task {
    public void tap() {
    }
}
