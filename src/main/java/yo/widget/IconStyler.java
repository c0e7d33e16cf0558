/*
 * Applies a named icon style to a widget image view by setting its background colour and alpha. It
 * may remap the drawable id to a style-specific variant before assigning it.
 */
package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.views.ViewHelper;

public class IconStyler {
  public static void applyIconStyle(RemoteViews view, int viewId, String style, int iconCode) {
    if ("shape".equals(style)) {
      ViewHelper.setBackgroundColor(view, viewId, 0xffffffff);
      // The shape style swaps this colour icon for its plain counterpart.
      if (iconCode == R.drawable.weather_icons_color_large_15) {
        iconCode = R.drawable.weather_icons_large_15;
      }
      ViewHelper.setAlpha(view, viewId, 0xcc);
    } else if ("colorBright".equals(style)) {
      ViewHelper.setBackgroundColor(view, viewId, 0x00ffffff);
      // switch colour icons to their bright variants; this depends on both drawable ranges staying
      // contiguous in the same order.
      if (iconCode >= R.drawable.weather_icons_color_large_08 && iconCode <= R.drawable.weather_icons_color_large_13) {
        // The ids are shifted by a fixed offset, so a colour icon two above large_08 becomes the
        // bright icon two above bright_large_08.
        iconCode += R.drawable.weather_icons_color_bright_large_08 - R.drawable.weather_icons_color_large_08;
      }
      // These four icons all collapse onto a single bright icon.
      if (iconCode >= R.drawable.weather_icons_color_large_16 && iconCode <= R.drawable.weather_icons_color_large_19) {
        iconCode = R.drawable.weather_icons_color_bright_large_20;
      }
      if (iconCode == R.drawable.weather_icons_color_large_21) {
        iconCode = R.drawable.weather_icons_color_bright_large_21;
      }
      ViewHelper.setAlpha(view, viewId, 0xff);
    } else {
      ViewHelper.setBackgroundColor(view, viewId, 0x00ffffff);
      ViewHelper.setAlpha(view, viewId, 0xff);
    }
    view.setImageViewResource(viewId, iconCode);
  }

  public static int getDefaultIcon(String style) {
    // The same base drawable is returned for every style. Callers add the picker's icon index to
    // it.
    return R.drawable.weather_icons_color_large_00;
  }
}
