// Stand-in for the GL stage engine's point (the engine is not rebuilt).
package rs.lib.mp.display;

public class Point {
    public float x, y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
