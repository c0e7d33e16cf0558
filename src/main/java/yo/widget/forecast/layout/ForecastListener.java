/*
 * Callback that receives each ForecastCell once it has been built.
 */
package yo.widget.forecast.layout;

public interface ForecastListener {
    void onCellBuilt(ForecastCell cell);
}
