/*
 * An immutable value: the constructor sets all four final fields once and nothing changes them
 * afterwards, so a mark can be passed around freely.
 */
package yo.radar.view;

/** A mark on the time line: its label, whether it is the live frame, its GMT time and its position (0..1). */
public class TimeMark {
    public final String label;
    public final boolean isLive;
    public final long time;
    public final float position;

    public TimeMark(String label, boolean isLive, long time, float position) {
        this.label = label;
        this.isLive = isLive;
        this.time = time;
        this.position = position;
    }
}
