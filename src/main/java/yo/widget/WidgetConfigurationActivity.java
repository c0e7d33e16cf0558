/*
 * Subclasses supply the widget kind and the provider class. onCreate presets a cancel answer, then
 * starts the location picker once. onActivityResult stores the chosen location, drops any existing
 * controller and broadcasts an update for that one id before answering OK.
 */
package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import yo.host.App;

/**
 * A widget's configuration (APPWIDGET_CONFIGURE): the location picker chooses the widget's location
 * (result "locationId"), kept in a WidgetInfo of the widget manager; the widget is updated and the
 * answer carries EXTRA_APPWIDGET_ID.
 */
public abstract class WidgetConfigurationActivity extends Activity {
    private static final int PICK_LOCATION = 1;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    protected abstract int getKind();

    protected abstract Class<? extends WidgetProvider> getProviderClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Preset so a back press or an early finish still answers cancelled with the widget id.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Without a valid id or a ready app, the activity finishes with the preset cancel.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || !App.getInstance().isReady()) {
            finish();
            return;
        }
        // Only on first creation; a recreated activity waits for the pending result instead.
        if (savedInstanceState == null) startActivityForResult(new Intent(this, LocationPickerActivity.class), PICK_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_LOCATION) return;
        String locationId = data == null ? null : data.getStringExtra("locationId");
        if (resultCode == RESULT_OK && locationId != null) {
            App.getInstance().getModel().getWidgets().add(new WidgetInfo(widgetId, getKind(), locationId));
            // Dropped before the broadcast so the update that follows finds no earlier controller
            // for this widget.
            WidgetProvider.disposeController(widgetId);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(this, getProviderClass());
            sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }
        finish();
    }
}
