// Stand-in for the landscape engine's landscape (the engine is not rebuilt): its info and view; nothing is drawn.
package yo.lib.gl.stage.landscape;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class Landscape {
    public final LandscapeInfo info;
    public final Signal<Event> onViewChange = new Signal<>();
    private final LandscapeView view;
    private boolean disposed;

    public Landscape(LandscapeInfo info, LandscapeView view) {
        this.info = info;
        this.view = view;
        // A loaded landscape has its manifest; one with none read gets a plain one, named by its id.
        if (!info.hasManifest()) info.setManifest(new LandscapeManifest(info.getId()));
        view.name = "landscape " + info.getId();
    }

    public LandscapeView getView() { return view; }

    public boolean isInitialised() { return true; }

    public boolean isDisposed() { return disposed; }

    public void dispose() { disposed = true; }

    /** The last special event (an airplane, a key's event) sent to the landscape; the stand-in plays none. */
    public String lastSpecialEvent;

    public void specialEvent(String name) { lastSpecialEvent = name; }
}
