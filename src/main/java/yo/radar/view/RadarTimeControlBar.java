/*
 * Builds a horizontal row in code: the play button, hidden at first, and the time line, which
 * takes all the width left. Callers reach both through the getters and show the button with
 * setPlayVisible.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/** The bottom bar: the play button (landscape) beside the time line. */
public class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar timeLineSeekBar;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        playButton = new RadarPlayButton(context, null);
        // GONE rather than INVISIBLE, so the hidden button takes no room.
        playButton.setVisibility(GONE);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        timeLineSeekBar = new TimeLineSeekBar(context, null);
        // Width 0 with weight 1 makes the time line fill whatever width the button leaves.
        addView(timeLineSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return timeLineSeekBar;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
