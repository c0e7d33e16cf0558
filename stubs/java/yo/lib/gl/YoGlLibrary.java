// Stand-in for the GL stage library (the engine is not rebuilt): one per thread, with its UI atlas.
package yo.lib.gl;

import rs.lib.gl.texture.TextureAtlas;

public class YoGlLibrary {
    private static final ThreadLocal<YoGlLibrary> instance = ThreadLocal.withInitial(YoGlLibrary::new);
    private final TextureAtlas atlas = new TextureAtlas();

    public static YoGlLibrary getThreadInstance() { return instance.get(); }

    public TextureAtlas getAtlas() { return atlas; }
}
