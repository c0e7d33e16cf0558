/*
 * Lays out a strip of weather icons along the host time bar. Each pass hides every child icon.
 * When the moment is live, it places a large live icon at the current time. It then places small
 * forecast icons for the forecast intervals from midnight, or from shortly after now, up to an end
 * time, and finally mirrors positions for right-to-left locales. Icons are pooled as named
 * children and reused in request order. Location changes touching weather or info, and live
 * weather changes, invalidate the layer; the listeners and the live moment model exist only while
 * the layer is on stage.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import app.core.AppLog;
import engine.core.display.IconSheet;

import app.core.resources.AppResources;
import app.weather.cache.WeatherInterval;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.Moment;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;

public class WeatherLayer extends DisplayContainer {
	private TimeBar myHost;
	private IconSheet mySmallWeatherIconMc;
	private MomentModel myLiveMomentModel;
	private IconSheet myLargeWeatherIconMc;
	/**
	 * Only deltas flagged as all, weather or info trigger a relayout; other location changes are
	 * ignored.
	 */
	private EventListener onLocationChange = (EventListener<Event>)(Event event) -> {
			LocationDelta dv = (LocationDelta) ((DeltaEvent)event).delta;
			if (dv.all || dv.weather != null || dv.info) {
				invalidateAll();
			}

		};


	private EventListener onMomentWeatherChange = (EventListener<Event>)(Event event) -> {
			invalidateLive();
		};

	/**
	 * Both icon sheets are built from the shared sprites here and released in doDispose; the live
	 * moment model is created later, in doStageAdded.
	 */
	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";

		mySmallWeatherIconMc = new IconSheet((AppResources.getInstance().sprites).findSheet("weather_icons"));
		myLargeWeatherIconMc = new IconSheet((AppResources.getInstance().sprites).findSheet("weather_icons_large"));
	}

	private void fillForecastIcons(WeatherIcon icon, float endX) {
		fillForecastIcons(icon, endX, false);
	}
	
	private int myDirectionSign = 1;
	protected boolean myIsLiveInvalid = false;

	/**
	 * Index range f0..f1 comes from converting local bounds to GMT; if only one end is found, the
	 * other is clamped to the list's start or end, and if neither is found nothing is drawn.
	 */
	private void layoutDay(long day, long endTime) {
		float density = getStage().getMetrics().getDensity();
		long t = System.currentTimeMillis();
		Moment moment = myHost.getMoment();
		float tz = moment.getTimeZone();

		// Midnight of the day containing `day`, so day boundaries stay midnight-based even when
		// `day` is the current time.
		long d0 = TimeUtils.getDayStart(day);
		
		long localNow = TimeUtils.getLocalNow(tz);

		boolean isLiveDay = moment.isLive() && TimeUtils.getDayStart(day) == moment.getLocalDay();

		TimeBar host = myHost;
		long dayEnd = d0 + 86400000L;
		// One second before midnight keeps positions inside this day; d0x is the right limit for
		// icons.
		long lastVisibleTime = dayEnd - 1000L;
		float d0x = host.getXForTime(lastVisibleTime);

		WeatherIcon li = null;
		float liveX = Float.NaN;
		if (isLiveDay) {
			li = requestLiveIcon();
			TimeUtils.getGmtNow();
			boolean isNight = myLiveMomentModel.isNight();
			li.selectWeather(myLiveMomentModel.weather, isNight);
			liveX = myHost.getXForTime(localNow);
			li.setX(liveX - density * 2 - li.getWidth() / 2);
			li.setY(0);
		}
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		List<WeatherInterval> list = forecast.getForecastIntervals();
		int f0 = -1, f1 = 0;
		if (isLiveDay) {
			// On the live day the forecast starts half an hour (1800000 ms) after now, so the
			// first forecast icon sits past the live reading.
			f0 = forecast.findForecastPointIndexForGmt(TimeUtils.getGmtNow() + 1800000L);
		} else {
			f0 = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(d0, tz));
		}

		f1 = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(endTime, tz));
		// Example: if the range start precedes the first forecast point (f0 = -1) but the end is
		// found (f1 = 5), the loop runs over indices 0 to 5.
		if (f0 == -1 && f1 != -1) f0 = 0; else
		if (f0 != -1 && f1 == -1) f1 = list.size() - 1;

		if (f0 == -1) return;
		
		if (isLiveDay) myHost.getXForTime(localNow + 1800000L);

		WeatherIcon prevIcon = null;
		WeatherIcon bufferIcon = null;
		boolean isPrevReplaced = false;
		
		for (int i = f0; i <= f1; i++) {
			WeatherInterval f = list.get(i);
			// Interval times are GMT; adding tz hours times 3.6e6 ms gives bar-local time, so tz
			// 2.0 adds 7200000 ms.
			long t0 = f.getStartTime()  + (long)(tz * 3.6E06F);
			// On the live day, parts of intervals past midnight are clamped to the last visible
			// second.
			if (isLiveDay && t0 >= dayEnd) t0 = lastVisibleTime;
			float x0 = myHost.getXForTime(t0);
			long t1 = f.getEndTime()  + (long)(tz * 3.6E06F);
			if (isLiveDay && t1 >= dayEnd) t1 = lastVisibleTime;
			float x1 = myHost.getXForTime(t1);
			
			if (x0 < myHost.sideMargin) x0 = myHost.sideMargin;

			boolean isNight = myHost.getLocation().isNightAtGmt(f.getStartTime());
			WeatherIcon wi = requestForecastIcon();
			wi.selectWeather(f.getWeather(), isNight);
			boolean isPrevIconAnalog = (prevIcon != null) &&  wi.frameIndex == prevIcon.frameIndex; 
			
			// A forecast icon reaching under the live icon is hidden if it shows the same frame.
			// Otherwise it moves to now plus 30 minutes. If its importance is nonzero, the live
			// icon is pushed left to end at most 4 density units past the forecast icon's left
			// edge. With zero importance, the forecast icon is instead placed just right of the
			// live icon.
			if (isLiveDay && !Float.isNaN(liveX)) {
				float liveRight =  li.getX()
						+ li.getWidth() + wi.getWidth() / 2;
				if (x0 < liveRight) {
					if (li.frameIndex == wi.frameIndex) {
						wi.setVisible(false);
					}
					else {
						x0 = myHost.getXForTime(localNow + 1800000L);
						
						if (WeatherIcon.getImportanceIndex(wi.frameIndex) != 0) {
							float maxEnd = x0 - wi.getWidth() / 2 + 4 * density;
							float liveEnd = li.getX()
									+ li.getWidth();
							if (liveEnd > maxEnd) li.setX(maxEnd -  li.getWidth());
						}
						else x0 = liveRight;
					}
				}
			}

			// An icon whose right edge passes the day's last visible x plus side margin is hidden
			// but still takes part in the overlap checks below.
			if (x0 + wi.getWidth() > d0x + myHost.sideMargin) wi.setVisible(false);
			wi.setX((int) (x0 - wi.getWidth() / 2));
			wi.setY((int) (2 * density));
			
			float overlap = 0;
			
			// The pending buffered icon, or else the previous one, is the reference; overlap is
			// how far its right edge passes the new icon's left edge.
			WeatherIcon placeholder = bufferIcon;
			if (placeholder == null) placeholder = prevIcon;
			
			if (placeholder != null) {
				overlap = placeholder.getX() + placeholder.getWidth() - wi.getX();
			}
			
			// Resolve the overlap with the previous icon, keeping the more important one
			boolean isIntersection = overlap > 0 && !myDebugShowAllIcons;
			// A more important new icon hides the reference. A large overlap (over half a width)
			// after an earlier shift either drops an identical new icon or hides the buffered one.
			// Otherwise the new icon is pushed flush after the reference, and isPrevReplaced
			// records that shift.
			if (isIntersection) {
				int importance = WeatherIcon.getImportanceIndex(wi.frameIndex);
				int oldImportance = WeatherIcon.getImportanceIndex(placeholder.frameIndex);
				if (oldImportance < importance) {
					placeholder.setVisible(false);
					isPrevReplaced = false;
				} else if (overlap > wi.getWidth() / 2 && isPrevReplaced && oldImportance <= importance)  {
					if (isPrevIconAnalog) {
						wi.setVisible(false);
						if (bufferIcon != null) {
							wi = bufferIcon;
							bufferIcon = null;
						} else {
							wi = null;
							isPrevReplaced = false;
						}
					} else if (bufferIcon != null) {
						bufferIcon.setVisible(false);
						if (wi.getX() + 0 < placeholder.getX() + 0) wi.setX(placeholder.getX() - 0);
						else  isPrevReplaced = false;
					} else {
						isPrevReplaced = false;
					}
				} else {
					wi.setX(placeholder.getX() + placeholder.getWidth());
					isPrevReplaced = true;
				}
			}
			else {
				isPrevReplaced = false;
			} 
			
			// A visible buffered icon becomes the new previous icon, after the gap between it and
			// the old previous icon is filled.
			if (bufferIcon != null && bufferIcon.isVisible()) {
				fillForecastIcons(prevIcon, bufferIcon.getX() + 0);
				prevIcon = bufferIcon;
			}
			
			// Identical neighbours merge: the earlier icon keeps the higher precipitation chance
			// (0.3 and 0.6 leave 0.6), and the later one is hidden.
			if (prevIcon != null && wi != null && wi.isVisible() && prevIcon.frameIndex == wi.frameIndex && !myDebugShowAllIcons) {
				float precProb0 = prevIcon.getPrecipitationChance();
				float precProb1 = wi.getPrecipitationChance();
			
				if (!Float.isNaN(precProb1) && !Float.isNaN(precProb0) && precProb1 > precProb0) {
					prevIcon.setPrecipitationChance(precProb1);
				}
				wi.setVisible(false);
				bufferIcon = null;
				isPrevReplaced = false;
			} else {
				bufferIcon = wi;
			}
			// On the last interval the rest of the span up to x1 is filled, with stretched gaps so
			// the fill reaches x1.
			if (i == f1 && prevIcon != null) {
				if (bufferIcon != null && bufferIcon.isVisible()) {
					fillForecastIcons(prevIcon, bufferIcon.getX() + 0);
					fillForecastIcons(bufferIcon, x1, true);
				} else {
					fillForecastIcons(prevIcon, x1, true);
				}
			}
		}
		
		
		if (AppLog.isDebug) {
			AppLog.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
		}
	}

	/**
	 * Index of the next pooled forecast icon; doLayout resets it so each pass reuses the same
	 * children in the same order, and new children are created only when a pass needs more than
	 * any earlier pass.
	 */
	private int myIconIndex = 0;
	private WeatherIcon requestForecastIcon() {
		String name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon wi = (WeatherIcon)getChildByName(name);

		if (wi == null) {
			wi = new WeatherIcon(mySmallWeatherIconMc.createClip());
			wi.name = name;
			addChild(wi);
		}

		// Pooled icons may have been hidden by an earlier pass, so visibility and alpha are
		// restored on every request.
		wi.setVisible(true);
		wi.setAlpha(0.9f);
		return wi;
	}
	
	
	private WeatherIcon requestLiveIcon() {
		// The live icon uses the large sheet and a fixed name, so at most one exists; like the
		// forecast icons, it is shown again once requested.
		String name = "icon_live";
		WeatherIcon wi = (WeatherIcon)getChildByName(name);

		if (wi == null) {
			wi = new WeatherIcon(myLargeWeatherIconMc.createClip());
			wi.name = name;
			addChild(wi);
		}

		wi.setVisible(true);
		wi.setAlpha(1);
		return wi;
	}

	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doLayout() {
		// Today's icons start from now when live, or from midnight otherwise; tomorrow is laid out
		// only when live and shown by the host, up to the time at the layer's right edge.
		TimeBar host = myHost;
		Moment moment = host.getMoment();
		boolean isLiveDay = moment.isLive();
		myIsLiveInvalid  = false;
		
		float density = getStage().getMetrics().getDensity();
		
		long d0 = moment.getLocalDay();
		
		int size = getChildren().size();
		// Hiding all children first leaves every icon not requested in this pass hidden.
		for (int i = 0; i < size; i++) ((WeatherIcon) getChildren().get(i)).setVisible(false);
		setHeight(25 * density);
		myIconIndex = 0;
		
		long startTime = isLiveDay ? TimeUtils.getLocalNow(moment.getTimeZone()) : d0;
		long endTime = d0 + 86400000L;
		layoutDay(startTime, endTime);
		
		if (host.isTomorrowVisible() && isLiveDay) {
			startTime = endTime;
			endTime = host.getTimeForX(getWidth());
			layoutDay(startTime, endTime);
		}

		boolean mirrored = RsLocale.isRtl;

		// Mirror icon positions for right-to-left layouts
		int l = getChildren().size();
		for (int i = 0; i < l; i++) {
			WeatherIcon wi = (WeatherIcon) getChildren().get(i);
			if (!wi.isVisible()) continue;
			if (mirrored) {
				// Mirroring is applied once after both days' positions are final, so the overlap
				// logic in layoutDay always works left to right.
				wi.setX(getWidth() - wi.getX() - wi.getWidth());
			}
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		// Each subscription here is removed in doStageRemoved, where the live moment model is also
		// disposed and nulled, so a live layoutDay relies on the layer being on stage.
		myHost.getLocation().onChange.add(onLocationChange);
		myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.onChange.add(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);

		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		
		myLiveMomentModel.weather.onChange.remove(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		
		super.doStageRemoved();
	}

	/**
	 * Marks the live reading stale and requests a relayout; doLayout clears the flag.
	 */
	public void invalidateLive () {
		myIsLiveInvalid = true;
		invalidate();
	}
	
	private boolean myDebugShowAllIcons = false;
	
	
	
	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}

	/**
	 * While on, overlaps are not resolved and identical neighbours are not merged, so every
	 * forecast icon is kept.
	 */
	public void setDebugShowAllIcons(boolean value) {
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}

	/**
	 * Adds up to four icons between lastIcon's right edge (less 2 density units) and x1, each
	 * showing the interval found for its own x. Example with density 1 and icon width 20: gap0 =
	 * 16, and w = 100 gives floor(100 / 40) = 2 icons with gap (100 - 32) / 3, or 34 when
	 * stretching. Slots with no interval are skipped.
	 */
	private void fillForecastIcons(WeatherIcon lastIcon, float x1, boolean stretchFill)  {
		if (lastIcon == null) {
			return;
		}
		
		// A NaN end would make the count and gaps NaN, so the fill is abandoned and logged.
		if (Float.isNaN(x1)) {
			AppLog.error("endX is Float.NaN");
			return;
		}
		
		
		float density = getStage().getMetrics().getDensity();
		float tz = myHost.getMoment().getTimeZone();
		float x0 = lastIcon.getX() + lastIcon.getWidth() - 2 * density;
		float gap0 = lastIcon.getWidth() - 2 * 2 * density;
		
		final float iconGap = 1.5f;
		
		float w = x1 - x0;
		int availableCount = (int)Math.floor(w / (iconGap * gap0 + gap0));
		if (availableCount > 4) availableCount = 4; 
		
		float gap = (w - availableCount * gap0) / (availableCount + 1);
		if (stretchFill) {
			gap = (w - availableCount * gap0) / (availableCount);
		}
		x0 += gap;
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		for (int i = 0; i < availableCount; i++) {
			float x = x0 + i * (gap0 + gap);
			long tms = myHost.getTimeForX(x);
			long gmt = tms - (long)(3.6E06F * tz);
			WeatherInterval f = forecast.findForecastIntervalForGmt(gmt);
			if (f == null) continue;
			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			WeatherIcon ni = requestForecastIcon();
			ni.selectWeather(f.getWeather(), isNight);
			ni.setX(x);
			ni.setY(lastIcon.getY() );
		}
	}
	
}
