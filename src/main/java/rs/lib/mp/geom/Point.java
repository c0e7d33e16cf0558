/*
 * A mutable pair with public fields, so the getters and setters are only another way to reach
 * them; toString prints "[x, y]".
 */
package rs.lib.mp.geom;

/** A point or a 2D vector of float coordinates. */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
