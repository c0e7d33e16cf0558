// Stand-in for the GL context of the render thread (the engine is not rebuilt): the thread it is bound to and the UI atlas.
package app.core.gl;

import rs.lib.gl.texture.TextureAtlas;

public class GlContext {
    private static GlContext current;
    public final Thread thread;
    public TextureAtlas uiAtlas;

    private GlContext(Thread thread) {
        this.thread = thread;
    }

    public static GlContext create(Thread thread) {
        current = new GlContext(thread);
        return current;
    }

    public static GlContext get() { return current; }

    public void dispose() {
        if (current == this) current = null;
    }
}
