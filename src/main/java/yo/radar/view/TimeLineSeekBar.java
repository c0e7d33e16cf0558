/*
 * Stacks a WeatherCellsBar above a SeekBarWithLabel and passes the seek bar's events to one
 * ProgressChangeListener. setValues picks the marks to label, and the labels row places each label
 * under its mark's spot on the track, hiding labels that would overlap. A drag begun outside the
 * bar is fed in through startTouch, handleTouch and endTouch; while it runs, progress changes are
 * reported as the user's.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The radar's time line: the weather-cell strip, a seek bar with a step a frame and the labels of
 * its marks under it (the live mark and the whole hours).
 */
public class TimeLineSeekBar extends LinearLayout {
    /**
     * Receives the start and stop of a drag and each progress change; isUser is true for the
     * user's own moves and for moves made between startTouch and endTouch.
     */
    public interface ProgressChangeListener {
        void onStartTracking(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean isUser);
    }

    /** The seek bar with its mark labels under it. */
    public static class SeekBarWithLabel extends LinearLayout {
        private final SeekBar seekBar;
        private final ViewGroup labels;

        SeekBarWithLabel(Context context) {
            super(context);
            setOrientation(VERTICAL);
            seekBar = new SeekBar(context);
            addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Labels are placed by hand, so a plain ViewGroup with its own measure and layout is
            // used.
            labels = new ViewGroup(context) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    // Children are measured without limits, so each label keeps its natural width;
                    // the row takes the full width given and the first label's height.
                    measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    int height = getChildCount() == 0 ? 0 : getChildAt(0).getMeasuredHeight();
                    setMeasuredDimension(MeasureSpec.getSize(widthSpec), height);
                }

                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    // inner is the track width: the row width less the seek bar's own padding.
                    int inner = r - l - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
                    // from the end (the live mark): a label that would overlap the one after it is hidden
                    int limit = r - l;
                    for (int i = getChildCount() - 1; i >= 0; i--) {
                        View child = getChildAt(i);
                        // The mark's position is a fraction along the track. With 20 px padding on
                        // each side and a 400 px row, inner is 360, and position 0.5 centers at
                        // 200.
                        int center = seekBar.getPaddingLeft() + Math.round(((TimeMark) child.getTag()).position * inner);
                        // Clamped so the label stays inside the row: a label 60 wide centered at
                        // 10 is put at 0, not at -20.
                        int left = Math.max(0, Math.min(r - l - child.getMeasuredWidth(), center - child.getMeasuredWidth() / 2));
                        child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
                        // Example: a live label 60 wide at left 310 is shown and sets limit to
                        // 310; the next label ending at 330 passes that limit and is hidden, so
                        // limit stays 310.
                        child.setVisibility(left + child.getMeasuredWidth() > limit ? INVISIBLE : VISIBLE);
                        if (child.getVisibility() == VISIBLE) limit = left;
                    }
                }
            };
            addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public int getProgress() {
            return seekBar.getProgress();
        }
    }

    private final WeatherCellsBar weatherCellsBar;
    private final SeekBarWithLabel seekBarWithLabel;
    private ProgressChangeListener listener;
    private float timeZone;
    private boolean touching;

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        weatherCellsBar = new WeatherCellsBar(context, null);
        addView(weatherCellsBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBarWithLabel = new SeekBarWithLabel(context);
        addView(seekBarWithLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The listener is read as each event comes, so it can be set at any time; with none set,
        // events are dropped.
        seekBarWithLabel.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls, so touching makes the moves from
                // handleTouch count as the user's.
                if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser || touching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTracking(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /** "14:30" of a local time in ms. */
    public static String formatTime(long localTime) {
        // The time is already local, so it is formatted in GMT to show it unshifted; H gives 9:05
        // rather than 09:05. A new format is made on each call, since SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(localTime));
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCellsBar;
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return seekBarWithLabel;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.listener = listener;
    }

    /** The hours from GMT of the place, for the whole-hour marks. */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public void setMax(int max) {
        seekBarWithLabel.seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBarWithLabel.seekBar.setProgress(progress);
    }

    /** Labels the live mark and the marks on whole local hours. */
    public void setValues(List<TimeMark> marks) {
        seekBarWithLabel.labels.removeAllViews();
        for (TimeMark mark : marks) {
            // Labels only the live mark and marks on a whole local hour. Example: timeZone 5.5
            // adds 19800000 ms, so 08:30 GMT becomes 14:00 local and is labeled.
            if (!mark.isLive && (mark.time + (long) (timeZone * 3600000L)) % 3600000L != 0) continue;
            TextView label = new TextView(getContext());
            label.setText(mark.label);
            // The tag carries the mark to onLayout, which reads its position.
            label.setTag(mark);
            if (mark.isLive) label.setTypeface(Typeface.DEFAULT_BOLD);
            seekBarWithLabel.labels.addView(label);
        }
    }

    /** A drag that started beside the seek bar: its moves set the progress as the user's. */
    public void startTouch() {
        // Set before onStartTracking, so progress changes made from then on are reported as the
        // user's.
        touching = true;
        if (listener != null) listener.onStartTracking(seekBarWithLabel.seekBar);
    }

    public void handleTouch(MotionEvent event) {
        SeekBar bar = seekBarWithLabel.seekBar;
        // The bar's screen position is compared with the event's raw screen x, so the touch may
        // come from any view.
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        int inner = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Before the bar is laid out there is no track to map to, and the division would be by
        // zero.
        if (inner <= 0) return;
        // Bar at screen x 100, padding 20, inner 360, max 60: raw x 300 gives (300 - 100 - 20) /
        // 360 = 0.5, so progress is 30. A touch left of the track clamps to 0.
        float fraction = (event.getRawX() - at[0] - bar.getPaddingLeft()) / inner;
        bar.setProgress(Math.round(Math.max(0, Math.min(1, fraction)) * bar.getMax()));
    }

    public void endTouch() {
        // Cleared before the stop callback, so later changes are no longer reported as the user's.
        touching = false;
        if (listener != null) listener.onStopTrackingTouch(seekBarWithLabel.seekBar);
    }
}
