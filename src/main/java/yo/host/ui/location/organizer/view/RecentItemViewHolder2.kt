/*
 * Binds a LocationItem into one organizer row and sends its taps to the LocationItemController:
 * the row calls updateItem, the info button reports the click, a clickable icon calls addItem and
 * the use-current button calls deleteItem. Dragging goes through longClickAction, which the
 * adapter sets before each bind. The summary, progress, use-current, weather and time views may be
 * missing from the inflated layout, so each one is updated only when it is found.
 */
package yo.host.ui.location.organizer.view

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import yo.app.R

class RecentItemViewHolder2(view: View,
                            private val controller: LocationItemController,
                            flag: Boolean,
                            private val highlighted: Boolean) : ItemViewHolder<OrganizerItem>(view) {

    /**
     * Callback that starts a drag for this holder. While it is null, a long press is still
     * consumed but does nothing.
     */
    var longClickAction: ((ItemViewHolder<in OrganizerItem>) -> Unit)? = null
    private val titleView: TextView = view.findViewById(R.id.title)
    private val iconView: ImageView = view.findViewById(R.id.icon)
    private val infoButton: View = view.findViewById(R.id.info_button)
    private val summaryView: TextView? = view.findViewById(R.id.summary)
    private val progressBar: ProgressBar? = view.findViewById(R.id.progress_bar)
    private val useCurrentButton: Button? = view.findViewById(R.id.use_current_button)

    init {
        // The container is looked up but not kept
        view.findViewById<View>(R.id.use_current_button_container)
    }

    private val weatherView: View? = view.findViewById(R.id.weather)
    private val timeView: TextView? = view.findViewById(R.id.time)

    override fun bind(position: Int, item: OrganizerItem) {
        if (item is LocationItem) {
            bindItem(position, item)
        }
    }

    /**
     * Dragging is allowed only when highlighted was passed as true. The adapter does that only for
     * the home view type.
     */
    override fun isDraggable(): Boolean {
        return highlighted
    }

    override fun setDragging(dragging: Boolean) {
        if (dragging) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindItem(position: Int, item: LocationItem) {
        // Elevation is reset because a recycled holder may still have the raised value that
        // setDragging gave it during an earlier drag.
        ViewCompat.setElevation(itemView, 0f)
        val removable = item.removable
        titleView.text = item.title
        val isLoading = item.loading
        val iconResId = item.iconResId
        val iconVisible = iconResId != 0 && !isLoading
        iconView.visibility = if (iconVisible) View.VISIBLE else View.GONE
        if (iconVisible) {
            iconView.setImageResource(item.iconResId)
        }
        // Clearing first stops a recycled row from keeping the long-press drag of a movable item
        // it showed before.
        itemView.setOnLongClickListener(null)
        if (item.isMovable) {
            itemView.setOnLongClickListener { longClickAction?.invoke(this@RecentItemViewHolder2); true }
        }
        infoButton.visibility = if (item.infoVisible) View.VISIBLE else View.GONE
        infoButton.setOnClickListener { controller.reportClick(it, item) }
        if (iconVisible && item.isIconClickable) {
            iconView.isEnabled = true
            // The listener removes itself before calling addItem, so further taps do nothing until
            // the row is bound again.
            iconView.setOnClickListener {
                iconView.setOnClickListener(null)
                controller.addItem(item)
            }
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null)
        }
        // For a movable item the icon is enabled even if it is hidden or not clickable. Consuming
        // ACTION_DOWN starts the drag at the first touch instead of after a long press.
        if (item.isMovable) {
            iconView.isEnabled = true
            iconView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    longClickAction?.invoke(this@RecentItemViewHolder2)
                    return@setOnTouchListener true
                }
                false
            }
        } else {
            iconView.setOnTouchListener(null)
        }
        itemView.setOnClickListener { controller.updateItem(item) }
        val hasSummary = !TextUtils.isEmpty(item.summary)
        val useCurrent = removable && item.isUseCurrent
        summaryView?.visibility = if (hasSummary) View.VISIBLE else View.GONE
        if (hasSummary) {
            summaryView?.text = item.summary
        }
        // The progress bar and the use-current button change only for removable items. Otherwise
        // they keep their visibility from the layout or from an earlier bind.
        if (removable) {
            progressBar?.visibility = if (isLoading) View.VISIBLE else View.GONE
            useCurrentButton?.visibility = if (item.isUseCurrent) View.VISIBLE else View.GONE
        }
        if (useCurrent) {
            // The layout's use-current button must be a MaterialButton for this cast to succeed.
            val button = useCurrentButton as MaterialButton
            button.setIconResource(item.useCurrentIconResId)
            button.iconPadding = itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
            useCurrentButton.text = item.useCurrentText
            useCurrentButton.setOnClickListener { controller.deleteItem(item) }
        }
        // Example: if weather is still loading and there is no result yet, the container shows
        // only the spinner. With weather and no loading, it shows the temperature and icon. With
        // neither, the whole container is hidden.
        if (weatherView != null) {
            val show = item.isWeatherLoading || item.weather != null
            weatherView.visibility = if (show) View.VISIBLE else View.GONE
            val showWeather = item.weather != null
            val tempView = weatherView.findViewById<TextView>(R.id.temperature)
            tempView.visibility = if (showWeather) View.VISIBLE else View.GONE
            // This looks up the icon inside the weather container, and it shadows the row's
            // iconView field for the rest of this block.
            val iconView = weatherView.findViewById<ImageView>(R.id.icon)
            iconView.visibility = if (showWeather) View.VISIBLE else View.GONE
            if (showWeather) {
                tempView.text = item.weather?.temperature
                iconView.setImageResource(item.weather?.iconResId ?: 0)
            }
            val progressView = weatherView.findViewById<ProgressBar>(R.id.progress)
            progressView.visibility = if (item.isWeatherLoading) View.VISIBLE else View.GONE
        }
        // Requires both a time view in the layout and a non-null time on the item.
        val isTimeVisible = timeView != null && item.time != null
        timeView?.visibility = if (isTimeVisible) View.VISIBLE else View.GONE
        if (isTimeVisible) {
            timeView?.text = item.time
        }
    }
}
