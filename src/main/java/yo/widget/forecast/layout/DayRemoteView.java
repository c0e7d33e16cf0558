/*
 * Renders one forecast day cell as a RemoteViews for an app widget. Setters only store display
 * values in fields, and createViews reads them all in one pass: fillViews writes the name,
 * temperature and icon, applyBackdrop paints the backdrop, and then the click intent and the
 * optional day background are attached. The layout id, context, text colour and backdrop values
 * come from WidgetCellBase.
 */
package yo.widget.forecast.layout;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import lib.core.android.util.IconStyles;
import yo.app.R;
import yo.widget.IconStyler;
import yo.widget.views.ViewHelper;

public class DayRemoteView extends WidgetCellBase {
	/**
	 * When true, applyBackdrop draws the backdrop image on R.id.day; when false, it paints a plain
	 * colour on the container instead.
	 */
	protected boolean showImage;
	protected int dayBackground;
	protected boolean showBackdrop;
	protected int temperatureSize = 12;
	protected int dayNameSize = 10;
	protected int dayPosition = 0;
	protected int iconStyle = -1;
	protected CharSequence dayName;
	protected PendingIntent clickIntent;
	protected CharSequence temperatureText;
	public boolean iconVisible = true;
	public String iconName;
	public int iconOffset;
	private boolean useAlternateColor;
	private int alternateColor;

	private void fillViews(RemoteViews views) {
		int maxIconPosition = IconStyles.getStyleLimit(context, iconStyle);
		// Text sizes are set only while dayPosition is below the limit the icon style reports;
		// from that position on, the sizes in the layout stay.
		boolean useLimits = this.dayPosition < maxIconPosition;

		applyTextColor(views, R.id.day_name);
		views.setTextViewText(R.id.day_name, dayName);
		if (useLimits) ViewHelper.setTextSize(views, R.id.day_name, dayNameSize);
		
		views.setTextViewText(R.id.day_temperature, temperatureText);
		// The temperature always uses textColor, never the alternate colour that applyTextColor
		// can give the day name.
		views.setTextColor(R.id.day_temperature, textColor);
		views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (useLimits) ViewHelper.setTextSize(views, R.id.day_temperature, temperatureSize);

		// INVISIBLE rather than GONE keeps the icon's space, so a cell without an icon keeps the
		// same height as its neighbours.
		int iconVisibility = this.iconVisible ? View.VISIBLE : View.INVISIBLE; 
		views.setViewVisibility(R.id.day_weather_icon, iconVisibility);
		// The icon index is the default icon for iconName shifted by iconOffset.
		if (iconVisibility == View.VISIBLE) IconStyler.applyIconStyle(views, R.id.day_weather_icon, iconName, IconStyler.getDefaultIcon(iconName) + iconOffset);
	}

	@Override
	public RemoteViews createViews() {
		RemoteViews views =  new RemoteViews(context.getPackageName(), layoutId);

		fillViews(views);
		applyBackdrop(views, showBackdrop);
		// Without an intent, the container keeps whatever click behaviour the layout gives it.
		if (clickIntent != null) views.setOnClickPendingIntent(R.id.day_container, clickIntent);
		
		// The day background goes on R.id.day only while the backdrop is shown; otherwise the
		// layout's own background stays.
		if (showBackdrop) {
			ViewHelper.setBackgroundColor(views, R.id.day, dayBackground);
		}
		return views;
	}

	public void setDayName(CharSequence dayPart) {
		this.dayName = dayPart;
	}
	
	protected void applyTextColor(RemoteViews local, int id) {
		int color = textColor;
		// The alternate colour takes effect only after setUseAlternateColor(true);
		// setAlternateColor alone changes nothing.
		if (useAlternateColor) {
			color =  alternateColor;
		}
		local.setTextColor(id, color);
	}

	public void setAlternateColor(int alternateColor) {
		this.alternateColor = alternateColor;
	}
	
	public void setDayPosition(int dayPosition) {
		this.dayPosition = dayPosition;
	}

	public void setIconVisible(boolean visible) {
		this.iconVisible = visible;
	}
	
	public void setIconStyle(int iconStyle) {
		this.iconStyle = iconStyle;
	}

	public void setClickIntent(PendingIntent clickIntent) {
		this.clickIntent = clickIntent;
	}

	public void setShowBackdrop(boolean visible) {
		this.showBackdrop = visible;
	}
	
	public void setDayBackground(int background) {
		this.dayBackground = background;
		
	}

	public void setTemperatureText(CharSequence text) {
		this.temperatureText = text;
		
	}

	public void setUseAlternateColor(boolean useAlternate) {
		this.useAlternateColor = useAlternate;
	}

	/**
	 * Both hooks do nothing; a change shows only when createViews is next called.
	 */
	public void onStateChanged(boolean selected) {
	}

	public void onLayoutChanged(boolean isTransition) {
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;	
	}

	protected void applyBackdrop(RemoteViews local, boolean selected) {
		if (showImage) {
			// The alpha fraction becomes a byte, so backdropAlpha 0.5 gives (int)127.5 = 127.
			int opacity = (int)(255 * this.backdropAlpha);
			ViewHelper.setAlpha(local, R.id.day, opacity);
			// The tint is forced opaque because the opacity is already applied separately through
			// setAlpha.
			ViewHelper.setTintColor(local, R.id.day, 0xff000000 | this.backdropColor);
			local.setImageViewResource(R.id.day, backdropImage);
		}
		else {
			// With no image, the colour goes on the container instead of R.id.day. The alpha byte
			// comes from backdropAlpha, as backdropColor may be plain RGB.
			int opacity = (int)(255 * this.backdropAlpha);
			// Example: alpha 0.8 and colour 0x117eb1 give opacity 204 and the ARGB value
			// 0xcc117eb1.
			ViewHelper.setBackgroundColor(local, R.id.day_container, (opacity << 24) | (this.backdropColor & 0x00ffffff));
		}
	}


}
