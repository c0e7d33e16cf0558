/*
 * Points the shared widget configuration screen at the forecast widget by returning the forecast
 * provider's kind and class.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetProvider;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    @Override
    protected int getKind() {
        // Must equal the provider's KIND so both sides refer to the same widget kind.
        return ForecastWidgetProvider.KIND;
    }

    @Override
    protected Class<? extends WidgetProvider> getProviderClass() {
        return ForecastWidgetProvider.class;
    }
}
