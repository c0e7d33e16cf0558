// Stand-in for the GL engine's pixel buffer registry (the engine is not rebuilt): it holds no buffers.
package lib.base.bitmap;

public class PixelBuffers {
    public static long count() { return 0L; }

    public static String dumpKeys() { return ""; }
}
