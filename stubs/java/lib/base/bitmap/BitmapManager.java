// Stand-in for the GL engine's bitmap registry (the engine is not rebuilt): it holds no bitmaps.
package lib.base.bitmap;

public class BitmapManager {
    private static final BitmapManager instance = new BitmapManager();

    public static BitmapManager get() { return instance; }

    public boolean hasItems() { return false; }

    public String dump() { return ""; }
}
