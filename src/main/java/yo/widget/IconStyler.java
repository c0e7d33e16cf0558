package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.views.ViewHelper;

public class IconStyler {
  /**
   * Resolves the drawable for the chosen style, sets background colour and alpha on the view, then
   * shows the icon. The "shape" style uses a white background at alpha 0xcc; all other styles use
   * a transparent background at full alpha.
   */
  public static void applyIconStyle(RemoteViews view, int viewId, String style, int iconCode) {
    if ("shape".equals(style)) {
      ViewHelper.setBackgroundColor(view, viewId, 0xffffffff);
      if (iconCode == R.drawable.weather_icons_color_large_15) {
        iconCode = R.drawable.weather_icons_large_15;
      }
      ViewHelper.setAlpha(view, viewId, 0xcc);
    } else if ("colorBright".equals(style)) {
      ViewHelper.setBackgroundColor(view, viewId, 0x00ffffff);
      // switch colour icons to their bright variants
      if (iconCode >= 2131231422 && iconCode <= 2131231427) {
        // Shifts a resource id in the range down by 17 into the matching bright range, e.g.
        // 2131231424 becomes 2131231407. This depends on both drawable ranges staying contiguous
        // in the same order.
        iconCode += 2131231405 - 2131231422;
      }
      if (iconCode >= 2131231430 && iconCode <= 2131231433) {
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
    return R.drawable.weather_icons_color_large_00;
  }
}
