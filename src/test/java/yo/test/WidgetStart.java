/*
 * Does the launcher's and the system's work for one widget provider named on the command line. It
 * reads the provider's widget XML through the receiver's meta-data and creates the widget with its
 * initialLayout. When a configure activity is declared it answers that activity, then sends
 * onUpdate and prints the visible texts of the resulting view. Background work is drained after
 * each step because the widget's content arrives asynchronously. The final view is measured within
 * 800×600 and saved to target/widget.png, and the returned text is appended to StartLauncher's
 * report.
 */
package yo.test;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import yo.host.App;

/**
 * ./start with a widget provider's name: the system's part for a widget. It creates the widget,
 * runs its configuration activity (the picker answering with locationId=…, "#home" by default)
 * when the provider names one, or pick=TEXT taps the picker's row that starts with TEXT),
 * updates it with its id, and prints the texts of the views it shows;
 * click=N clicks the forecast's day N.
 */
final class WidgetStart {
    private WidgetStart() {
    }

    /** A provider's class name and its key=value extras; "" when the name is no widget provider. */
    @SuppressWarnings("unchecked")
    static String run(String name, String args) throws Exception {
        // With no name, the caller falls back to the launcher activity.
        if (name.isEmpty()) return "";
        // An unknown class name throws ClassNotFoundException out of run.
        Class<?> named = Class.forName(name);
        // Any other class is left for the caller to start as an activity.
        if (!AppWidgetProvider.class.isAssignableFrom(named)) return "";
        // handled here: no activity is started under this name
        System.setProperty("start.name", "");
        java.util.Map<String, String> extras = new java.util.HashMap<>();
        // Splits on whitespace and ignores tokens without '='. The limit of 2 keeps later '=' in
        // the value, so "pick=a=b" maps pick to "a=b". A repeated key keeps its last value.
        for (String arg : args.trim().split("\\s+")) if (arg.contains("=")) extras.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        Context context = App.geti().getContext();
        Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) named;
        // GET_META_DATA is needed so that metaData holds the "android.appwidget.provider" resource
        // id of the widget XML.
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(new android.content.ComponentName(context, provider), PackageManager.GET_META_DATA);
        // The loop below moves to the root element, whose attributes describe the widget.
        android.content.res.XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt("android.appwidget.provider"));
        while (xml.getEventType() != org.xmlpull.v1.XmlPullParser.START_TAG) xml.next();
        // Namespace URI under which the android: attributes are looked up.
        String android = "http://schemas.android.com/apk/res/android";
        // 0 when the XML gives no initialLayout.
        int layout = xml.getAttributeResourceValue(android, "initialLayout", 0);
        // null when the provider declares no configuration activity; then the picker step is
        // skipped.
        String configure = xml.getAttributeValue(android, "configure");
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(provider, layout);
        if (configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(configure), intent).setup().get();
            // Relies on the configuration activity having started the picker for a result during
            // setup.
            Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            if (extras.containsKey("pick")) {
                // the picker's row that starts with the text is tapped
                Activity host = Robolectric.buildActivity(yo.widget.LocationPickerActivity.class, picker).setup().get();
                // Lets the picker's rows load before the tap looks for the text.
                settle();
                Screens.tap(host.getWindow().getDecorView(), extras.get("pick"));
                settle();
                // Forwards the picker's own result code and intent to the configuration activity,
                // as the system would.
                Shadows.shadowOf(activity).receiveResult(picker, Shadows.shadowOf(host).getResultCode(), Shadows.shadowOf(host).getResultIntent());
            } else {
                String locationId = extras.getOrDefault("locationId", "#home");
                // The picker's answer is a "locationId" extra, "#home" unless locationId= was
                // given.
                Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("locationId", locationId));
            }
        }
        // Only this widget's id is sent to the provider instance that the shadow manager holds.
        widgets.getAppWidgetProviderFor(id).onUpdate(context, AppWidgetManager.getInstance(context), new int[]{id});
        settle();
        StringBuilder out = new StringBuilder("\n== widget " + provider.getSimpleName() + " " + id + " ==\n");
        print(widgets.getViewFor(id), "", out);
        if (extras.containsKey("click")) {
            // A day click reaches the provider as an ACTION_APPWIDGET_UPDATE broadcast with
            // extra_item_id. A value that is not a number makes parseInt throw.
            Intent click = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, provider);
            click.putExtra("extra_item_id", Integer.parseInt(extras.get("click"))).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            provider.newInstance().onReceive(context, click);
            settle();
            out.append("== after a click on day ").append(extras.get("click")).append(" ==\n");
            print(widgets.getViewFor(id), "", out);
        }
        View view = widgets.getViewFor(id);
        // AT_MOST caps the view at 800×600 pixels and lets it be smaller.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        // Math.max keeps each side at least 1, so a view that measures 0×0 is laid out as 1×1
        // before it is saved.
        view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
        return out.append("saved ").append(Screens.png(view, "target/widget.png")).append("\n").toString();
    }

    /**
     * Repeats Servers.settle 100 times with 20 ms pauses, at least two seconds in all, so loads
     * started by one round can finish in a later one.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Servers.settle();
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent, StringBuilder out) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The resource entry name labels the text, or nothing when the view has no id.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append(indent).append(id).append(": ").append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            // Children are indented two more spaces only under a group that has an id, so unnamed
            // wrappers add no depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + (view.getId() > 0 ? "  " : ""), out);
        }
    }
}
