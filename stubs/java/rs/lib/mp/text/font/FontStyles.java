// Stand-in for the GL engine's font styles (the engine is not rebuilt): named styles, no glyphs.
package rs.lib.mp.text.font;

public class FontStyles {
    public String getMediumStyle() { return "medium"; }
    public String getSmallStyle() { return "small"; }
    public String getTemperatureStyle() { return "temperature"; }

    public void dispose() {
    }
}
