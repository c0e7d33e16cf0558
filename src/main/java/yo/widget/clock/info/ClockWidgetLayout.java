/*
 * Works out the sizes and the date format for a clock widget from the widget's current size.
 * onSizeChanged picks the big or small variant, stores the maximum width and gives the text sizer
 * the room left after the reserved height. buildLayoutData then reads the moment, measures the
 * clock and date text, and fills a ClockLayoutData. It switches to a shorter date pattern when the
 * estimated row would not fit. setMoment has to run before buildLayoutData, and onSizeChanged
 * should run first so isBigView and maxWidth hold real values.
 */
package yo.widget.clock.info;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import yo.host.App;
import lib.core.android.util.IconStyles;

import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.TimeFormat;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;

public class ClockWidgetLayout {
    private ClockTextMeasurer dateLabel;
    private boolean isBigView;
    private MomentModel moment;
    private final Context context;
    private final ClockTextSizer helper;
    private String locationName;
    private int maxWidth;
    private ClockView clockView;

    public ClockWidgetLayout(Context context) {
        this.context = context;
        this.helper = new ClockTextSizer(this.context);
        this.dateLabel = new ClockTextMeasurer(context);
        this.dateLabel.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        if (android.os.Build.VERSION.SDK_INT > 16) {
            this.clockView = new ClockView(context);
            this.clockView.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            this.clockView.datePattern = getLongDatePattern();
        }
    }

    /**
     * Height kept free for the date row and the optional location row. The big view replaces the
     * small value instead of adding to it: small with location gives 65+19=84dp, big with location
     * gives 68+21=89dp.
     */
    private int getReservedHeight() {
        boolean hasLocation = !TextUtils.isEmpty(WidgetLocationNames.get(context));
        int reserved = IconStyles.dpToPx(context, 65);
        if (hasLocation) {
            reserved += IconStyles.dpToPx(context, 19);
        }
        if (this.isBigView) {
            reserved = IconStyles.dpToPx(context, 68);
            if (hasLocation) {
                reserved += IconStyles.dpToPx(context, 21);
            }
        }
        return reserved;
    }

    /**
     * On API 18 and above, getBestDateTimePattern reorders the weekday/month/day skeleton for the
     * default locale. Older versions get a fixed order.
     */
    private String getLongDatePattern() {
        StringBuilder pattern = new StringBuilder();
        if (android.os.Build.VERSION.SDK_INT < 18) {
            pattern.append("EEEE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
        }
        return pattern.toString();
    }

    /**
     * Same as the long pattern but with an abbreviated weekday. It is chosen when the measured row
     * is too wide for maxWidth.
     */
    private String getShortDatePattern() {
        StringBuilder pattern = new StringBuilder();
        if (android.os.Build.VERSION.SDK_INT < 18) {
            pattern.append("EE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }
        return pattern.toString();
    }

    public ClockLayoutData buildLayoutData() {
        ClockLayoutData layoutData = new ClockLayoutData();
        layoutData.timeMillis = TimeUtils.toLocalTime(this.moment.moment.getTimeMs(), this.moment.moment.getTimeZone());
        // The user time shift is converted from minutes to hours and added to the zone. For
        // example, zone 2.0 with a 30 minute shift formats as an offset of 2.5 hours.
        layoutData.timeOffset = TimeFormat.formatGmtZone(this.moment.moment.getTimeZone() + (TimeUtils.getTimeShiftMinutes() / 60.0f));
        layoutData.datePattern = getLongDatePattern();
        // The assignment inside isEmpty stores the name and sets the flag in one step. The name
        // comes from WidgetLocationNames, not from setLocationName.
        layoutData.hasLocation = !TextUtils.isEmpty(layoutData.locationName = WidgetLocationNames.get(this.context));
        int clockContainerHeight = IconStyles.dpToPx(this.context, 110);
        if (this.isBigView) {
            clockContainerHeight = IconStyles.dpToPx(this.context, 145);
        }
        layoutData.dateTextSize = this.isBigView ? this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        this.helper.setTime(layoutData.timeMillis);
        // The sizer is measured against a 110dp container, or 145dp in the big view. Its pixel
        // result is stored in dp, and the date width is a third of it.
        int clockHeight = this.helper.measure(clockContainerHeight);
        layoutData.clockWidth = IconStyles.pxToDp(this.context, clockHeight);
        layoutData.dateWidth = layoutData.clockWidth / 3;
        if (layoutData.hasLocation) {
            layoutData.compact = true;
        }
        int margin = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int neededWidth = 0;
        this.clockView.datePattern = layoutData.datePattern;
        this.clockView.textSize = layoutData.dateTextSize;
        this.clockView.timeOffset = layoutData.timeOffset;
        neededWidth += this.clockView.measureHeight();
        int locationWidth = 0;
        if (layoutData.hasLocation) {
            locationWidth = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            neededWidth += locationWidth + margin;
            this.dateLabel.textSize = layoutData.dateTextSize;
            locationWidth = this.dateLabel.measureWidth(layoutData.locationName);
        } else {
            this.dateLabel.textSize = layoutData.dateTextSize;
            locationWidth = this.dateLabel.measureWidth(this.locationName);
        }
        neededWidth += locationWidth + margin;
        // Four extra margins act as slack. With maxWidth 300px, margin 8px and neededWidth 270px,
        // 270+32=302 is at least 300, so the short pattern is used.
        if (neededWidth + (margin * 4) >= this.maxWidth) {
            layoutData.datePattern = getShortDatePattern();
        }
        return layoutData;
    }

    public void onWidgetData(WidgetInfo data) {

    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setMoment(MomentModel moment) {
        this.moment = moment;
    }

    /**
     * Height decides the variant: a 140dp tall widget stays small, and 145dp or more is big.
     */
    public void onSizeChanged(int width, int height) {
        int onePanelMinHeight = IconStyles.dpToPx(this.context, 145);
        this.isBigView = height >= onePanelMinHeight;
        this.maxWidth = width;
        this.helper.setMaxWidth(this.maxWidth);
        // This can reach zero or below for very short widgets; the value is passed to the sizer
        // unchanged.
        int availableHeight = height - getReservedHeight();
        this.helper.setMaxHeight(availableHeight);
    }
}
