/*
 * Builds a widget's look from its JSON params, with a default for every missing key, plus the
 * manager's bold-font flag. ForecastView then reads the colours, alpha and text colour when it
 * paints cells.
 */
package yo.widget.forecast.layout;

import org.json.JSONObject;

import yo.widget.WidgetInfo;
import yo.widget.WidgetManager;

/** How a widget looks, read from its WidgetInfo params and the widget manager. */
public class DayStyle {
    public int widgetId;
    public boolean bold;
    public boolean compact;
    public boolean rounded;
    public boolean topRounded;
    public boolean showBackdrop;
    public boolean night;
    public float alpha;
    public int color;
    public int textColor;
    /** The icon set ("color", "colorBright", "shape"), one value under its callers' three names. */
    public String iconStyle;
    public String iconSet;
    public String iconName;

    public static DayStyle create(WidgetManager registry, WidgetInfo info) {
        DayStyle style = new DayStyle();
        // A null info gives empty params, so every option below takes its default, and the widget
        // id becomes -1.
        JSONObject params = info == null ? new JSONObject() : info.getParams();
        style.widgetId = info == null ? -1 : info.id;
        style.bold = registry.boldFont;
        style.compact = params.optBoolean("compact", false);
        // rounded and topRounded always share one value, true unless the params say otherwise.
        style.rounded = style.topRounded = params.optBoolean("rounded", true);
        style.showBackdrop = params.optBoolean("backdrop", true);
        // Only the exact string "light" selects the light theme; a missing or any other value
        // gives dark.
        boolean light = "light".equals(params.optString("theme", "dark"));
        // Plain RGB with no alpha byte; ForecastView adds the alpha from the alpha field.
        style.color = light ? 0xffffff : 0x000000;
        style.textColor = light ? 0xff202020 : 0xffffffff;
        style.alpha = (float) params.optDouble("alpha", 0.5);
        // Defaults to "color" when the params lack iconStyle.
        style.iconStyle = style.iconSet = style.iconName = params.optString("iconStyle", "color");
        return style;
    }
}
