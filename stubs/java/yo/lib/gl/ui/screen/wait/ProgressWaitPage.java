// Stand-in for the wait screen's progress page (the engine is not rebuilt): the text it would show while a location loads.
package yo.lib.gl.ui.screen.wait;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.TextField;
import rs.lib.mp.locale.RsLocale;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class ProgressWaitPage extends DisplayContainer {
    private final TextField text = new TextField();

    public ProgressWaitPage() {
        name = "progressPage";
        addChild(text);
        text.setText(RsLocale.get("Loading") + "...");
    }

    public TextField getText() { return text; }

    /** Shows the location that is loading, by its name when its info is known. */
    public void selectLocation(String locationId) {
        LocationInfo info = locationId == null ? null : LocationInfoCollection.geti().getOrNull(locationId);
        text.setText(RsLocale.get("Loading") + " " + (info == null ? "..." : info.getName()));
    }
}
