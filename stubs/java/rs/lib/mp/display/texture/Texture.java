// Stand-in for a GL texture (the engine is not rebuilt): a name, no pixels.
package rs.lib.mp.display.texture;

public class Texture {
    public final String name;

    public Texture(String name) {
        this.name = name;
    }
}
