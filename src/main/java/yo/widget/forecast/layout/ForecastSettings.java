/*
 * Plain holder for the slot settings that ForecastView fills from the widget's params.
 */
package yo.widget.forecast.layout;

/** How the forecast day is split: slot count, icon style and the cells' position. */
public class ForecastSettings {
    public int iconStyle;
    public int dayPosition;
    /**
     * setParams never lets this drop below 2.
     */
    public int slotCount = 5;
}
