// Stand-in for the stage's font styles (the engine is not rebuilt).
package yo.host.stage;

import rs.lib.mp.text.font.FontManager;
import rs.lib.mp.text.font.FontStyles;

public class FontStyleProvider extends FontStyles {
    public FontStyleProvider(FontManager manager) {
    }
}
