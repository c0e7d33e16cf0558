/*
 * Rebuilds all its children on each setWeatherCells call, one ImageView per cell. Each view is
 * sized from the width and padding set beforehand, so the two setters must run before the cells
 * are set to have any effect.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/** The strip of weather icons above the time line, one cell each, side by side. */
public class WeatherCellsBar extends LinearLayout {
    private int cellWidth;
    private int cellPadding;

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setCellWidth(int width) {
        cellWidth = width;
    }

    public void setCellHorizontalPadding(int padding) {
        cellPadding = padding;
    }

    public void setWeatherCells(List<WeatherCell> cells) {
        removeAllViews();
        for (WeatherCell cell : cells) {
            ImageView image = new ImageView(getContext());
            // Half the padding goes on each side, so the set value is the whole gap; integer
            // division drops a pixel on odd values, e.g. 9 gives 4 and 4.
            image.setPadding(cellPadding / 2, 0, cellPadding / 2, 0);
            if (!cell.isEmpty()) image.setImageResource(cell.iconId);
            // The height is the width minus the padding: width 48 and padding 8 give a 48 by 40
            // cell.
            addView(image, new LayoutParams(cellWidth, cellWidth - cellPadding));
        }
    }
}
