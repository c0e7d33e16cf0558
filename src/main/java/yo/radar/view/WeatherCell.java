/*
 * A mutable holder whose only state is iconId; isEmpty just tests it against zero.
 */
package yo.radar.view;

/** One cell of the weather strip: the weather icon's drawable, 0 when there is none. */
public class WeatherCell {
    public int iconId;

    public boolean isEmpty() {
        return iconId == 0;
    }
}
