/*
 * Works out a clock text size in pixels for the current time text. computeClockSize starts from
 * the base size or the caller's default, and measure starts from the measurer's fit for the
 * container height. Both apply maxHeight and then fitWidth. A limit left at zero switches its cap
 * off. The setters only store values, so they must run before either compute.
 */
package yo.widget.clock.info;

import android.content.Context;

import yo.host.App;

/** Sizes the clock's text (px) to its base size, the time's width and the space it has. */
public class ClockTextSizer {
    private final ClockTextMeasurer measurer;
    private int baseSize;
    private int amPmBaseSize;
    private int maxWidth;
    private int maxHeight;
    /**
     * Until setTime runs, sizing uses this wide placeholder.
     */
    private String text = "99:99";

    public ClockTextSizer(ClockTextMeasurer measurer) {
        this.measurer = measurer;
    }

    public ClockTextSizer(Context context) {
        this(new ClockTextMeasurer(context));
    }

    public void setBaseSize(int baseSize) {
        this.baseSize = baseSize;
    }

    public void setAmPmBaseSize(int amPmBaseSize) {
        this.amPmBaseSize = amPmBaseSize;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /** The time to size for, in the app's 12 or 24 hour format. */
    public void setTime(long time) {
        text = App.getInstance().getTimeFormatter().formatTime(time, false, false);
    }

    /** The clock size: the set base size (else the given one), narrowed to maxWidth and maxHeight. */
    public int computeClockSize(int defaultSize) {
        int size = baseSize > 0 ? baseSize : defaultSize;
        if (maxHeight > 0) size = Math.min(size, measurer.fitTextSize(text, maxHeight));
        return fitWidth(size);
    }

    /** The clock size that fills a container of the given height (px). */
    public int measure(int containerHeight) {
        int height = maxHeight > 0 ? Math.min(containerHeight, maxHeight) : containerHeight;
        return fitWidth(measurer.fitTextSize(text, height));
    }

    private int fitWidth(int size) {
        // Zero or less means no width cap.
        if (maxWidth <= 0) return size;
        // The trial measurements borrow the measurer's text size, and the old value is put back
        // before returning.
        float saved = measurer.textSize;
        // the AM/PM label takes its base size beside the time
        int available = maxWidth - amPmBaseSize;
        measurer.textSize = size;
        while (size > 1 && measurer.measureWidth(text) > available) measurer.textSize = --size;
        measurer.textSize = saved;
        return size;
    }
}
