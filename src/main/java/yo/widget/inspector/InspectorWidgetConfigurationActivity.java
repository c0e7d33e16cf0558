/*
 * Points the shared widget configuration screen at the inspector widget by returning the inspector
 * provider's kind and class.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetProvider;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    @Override
    protected int getKind() {
        // Must equal the provider's KIND so both sides refer to the same widget kind.
        return InspectorWidgetProvider.KIND;
    }

    @Override
    protected Class<? extends WidgetProvider> getProviderClass() {
        return InspectorWidgetProvider.class;
    }
}
