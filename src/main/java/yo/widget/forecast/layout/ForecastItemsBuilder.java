/*
 * Builds the row of forecast cells for one day of a location and hands each one to a listener. The
 * settings, day style and listener must be set before build runs. build records the moment's local
 * time, and computeSlots then sets the shared state that every other step reads: slotCount,
 * slotDuration, the slot times, currentIndex and todayIndex. After that, each cell gets its style,
 * then its label, temperature and icon, and optionally detail highlighting. updateLabel can move a
 * slot's time to the start of precipitation, and the temperature, icon and detail lookups for that
 * slot, which run after it, then use the moved time.
 */
package yo.widget.forecast.layout;

import java.util.ArrayList;
import java.util.List;

import yo.host.App;

import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.units.MeasureFormatter;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.Moment;

import app.weather.cache.IntervalSelector;
import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherInterval;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.widget.IconStyler;
import yo.widget.forecast.ForecastHighlighter;
import yo.widget.forecast.layout.palette.ColorPalette;

public class ForecastItemsBuilder {
	private final Moment moment;
	private final Location location;
	private boolean showPlaceholder = false;
	private final WeatherIconPicker iconPicker;
	private DayStyle dayStyle;
	private boolean nightMode;
	private int iconBaseIndex;
	private ForecastSettings settings;
    /**
     * Slot times are GMT milliseconds; within a build they rise with the index, except where
     * updateLabel moves one forward.
     */
    private List<ForecastSlot> slots;
	/**
	 * The index of the slot holding the live moment, or -1 when the moment is not live, in which
	 * case no slot counts as past.
	 */
	private int currentIndex;
	/**
	 * The slot chosen for the moment's own time, or -1 when the moment has a day part or covers
	 * the whole day.
	 */
	private int todayIndex;
	private int slotCount;
	private long currentTime;
	/**
	 * Measured in hours. It starts as the step between slots, and for a live moment computeSlots
	 * replaces it with the first hour after the start that is a multiple of the step.
	 */
	private long slotDuration;
	private final SunPositionCalc solarCalc;
	private ForecastListener listener;
	private ForecastHighlighter detailProvider;
	private boolean showDetails;

	public ForecastItemsBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
		solarCalc = new SunPositionCalc();
    }

	private void applyDetails(ForecastCell cell, int slotIndex) {

		// Current and past slots pass 0 as the time; later slots pass their local time, and the
		// last slot is pinned to 23.983333 h, which is 23:59.
		long momentTime = 0;
		if (slotIndex > currentIndex) {
			momentTime = TimeUtils.gmtToLocal(slots.get(slotIndex).time, location.getInfo().getTimeZone());
			if (slotIndex == slotCount - 1) {
				momentTime = TimeUtils.setTimeOfDay(momentTime, 23.983333f);
			}
		}

		// && binds tighter than ||, so a slot is the current moment when it equals currentIndex
		// and no todayIndex exists, or when it equals todayIndex.
		boolean currentMoment = slotIndex == currentIndex && todayIndex == -1 || slotIndex == todayIndex;
		if (detailProvider != null) {
			cell.showImage = detailProvider.isHighlighted(slotIndex, currentMoment, location.getInfo(), momentTime);
			cell.clickIntent = detailProvider.createIntent(slotIndex, currentMoment, location.getInfo(), momentTime);
		}
	}

	private void fillCellStyle(int slotIndex, ForecastCell cell) {
        cell.iconStyle = settings.iconStyle;

		// The today highlight applies only when todayIndex is a slot after the current one; it
		// replaces the palette with alpha 0.8 and colour 0x117eb1.
		boolean today = slotIndex > currentIndex && todayIndex == slotIndex;
		
		ColorPalette.ColorPair colorPair = ColorPalette.getColors(dayStyle, nightMode);
		cell.backdropAlpha = colorPair.alpha;
		cell.backdropColor = colorPair.color;
		if (today) {
			cell.backdropAlpha = 0.8f;
			cell.backdropColor = 0x117eb1;
		}
		
		int background = R.drawable.widget_rect_background;
		boolean rounded = dayStyle.rounded;
		// Only the outer cells get rounded bottom corners, the first on the left and the last on
		// the right.
		if (rounded && slotIndex == 0) background = R.drawable.widget_rect_background_left_bottom_rounded;
		else if (rounded && slotIndex == slotCount - 1) background = R.drawable.widget_rect_background_right_bottom_rounded;
		cell.dayBackground = background;
		
		cell.setDayPosition(settings.dayPosition);
		cell.showBackdrop = dayStyle.showBackdrop;
		cell.iconName = dayStyle.iconName;
	}

	private int pickIconIndex(String iconId, boolean night)
	{
		if (iconId == null) return -1;
		return iconPicker.convertForDayTime(iconId, night);
	}
	
	private String formatHour(float time)
	{
		TimeFormatter f = App.getInstance().getTimeFormatter();
		long t = TimeUtils.setTimeOfDay(TimeUtils.now(), time);
		String s = f.formatTime(t, false, true);
		if (f.is24Hour()) {
			// Hour 24 is labelled "24:00" to mark the end of the day.
			if (time == 24) {
				s = "24:00";
			}
		}
		else {
			int hour = TimeUtils.getHours(t);
			int minuteFraction = TimeUtils.getMinutes(t);
			// Only whole hours are shortened in 12-hour mode: before noon the am/pm marker is
			// added, from noon on ":00" is added; other times keep formatTime's output.
			if (minuteFraction == 0) {
				s = f.formatHours(t);
				boolean amMode = hour < 12;
				if (amMode) {
					String accent = f.formatAmPm(t);
					s += " " + accent;
				}
				else {
					s += ":00";
				}
			}
		}
		
		return s;
	}
	
	private String formatTemperature(float value) {
		String units = MeasureFormatter.getInstance().format("temperature", value, false);
		// When the unit system leaves the degree sign out of the formatted value, it is added
		// here.
		if (MeasureFormatter.getInstance().getUnitSystem().omitDegreeSign) {
			units += "°";
		}
        return units;
	}
	
	private long getSlotTime(int i) {
		float offset = location.getInfo().getTimeZone();
		long currentDay = TimeUtils.getDayStart(currentTime);
		float time = getSlotHour(i, slotCount);
		boolean lastSlot = i == slotCount - 1;
		// The last slot uses 23.99 h rather than 24, which keeps it on the same day before
		// conversion to GMT.
		if (lastSlot) time = 23.99f;
		currentDay = TimeUtils.setTimeOfDay(currentDay, time);
		currentDay = TimeUtils.localToGmt(currentDay, offset);
		return currentDay;
	}

	private int getSlotIndex(float hour) {
		// 23.983333 h is 23:59, so any hour from then on maps to the last slot.
		boolean last = hour >= 23.983333f;
		if (last) return slotCount - 1;
		boolean linear = !moment.isLive();
		int firstItem;
		if (linear) {
			// For a moment that is not live, the hour maps proportionally onto the slots: 13.5 h
			// with 5 slots gives 13.5 / 24 * 4 = 2.25, so slot 2.
			firstItem = (int)((hour / 24f) * (slotCount - 1));
			return firstItem;
		}
		boolean today = hour < slotDuration && slotDuration <= 8L;
		if (today) {
			return  0;
		}
		else {
			// kT is how far the hour lies between slotDuration and 24. For example, with hour 15,
			// slotDuration 12, currentIndex 1 and 5 slots, kT = 0.25 and startItem = 2, giving (4
			// - 2) * 0.25 = 0.5, truncated to 0, plus 2, so slot 2.
			float kT = (hour - slotDuration) / (24f - slotDuration);
			int startItem;
			boolean afterMorning = hour > 8;
			if (afterMorning) {
				startItem = currentIndex + 1;
			}
			else {
				startItem = 1;
			}
			int days = slots.size() - 1;
			firstItem = (int)((days - startItem) * kT) + startItem; 
		}
		return firstItem;
	}
	
	private long alignToStep(long value, int step) {
		// The value always advances at least once, so an hour already on a step boundary moves to
		// the next one: (8, 4) gives 12 and (10, 4) gives 12; the search stops once the value
		// passes 24.
		do {
			value++;
		}
		while (value % step != 0 && value <= 24);
		return value;
	}
	
	private float getSlotHour(int i, int count) {
		// Not live: the slots spread evenly over 24 hours, so 5 slots sit at 0, 6, 12, 18 and 24.
		float hour = (float)i / (count - 1) * 24f;
		boolean linear = !moment.isLive();
		if (linear) {
			return hour;
		}
		
		int h = (int) TimeUtils.getHours(TimeUtils.localNow(location.getInfo().getTimeZone()));
		boolean today = h >= 8;
		if (today) {
			// From 8:00 on, the slots cover 8 to 24, so 5 slots sit at 8, 12, 16, 20 and 24.
			return (float) i / (count - 1f) * 16 + 8;
		}
		else {
			// Before 8:00, slot 1 maps to slotDuration and the last slot maps to 24; for example,
			// 5 slots with slotDuration 5 put slot 2 at 5 + 19 / 3, about 11.33.
			float kT = (i - 1) / (count - 2f);
			hour = kT * (24 - slotDuration) + slotDuration;
			return hour;
		}
	}
	
	private String getTemperatureText(int slotIndex) {
		float t = Float.NaN;
		boolean currentMoment = moment.isLive() && slotIndex == currentIndex;
		if (currentMoment) {
			MomentWeatherData weatherData = location.weather.current.weather;
			float nowT = weatherData.temperature.getFloatValue();
			boolean missing = weatherData.isEmpty();
			t = missing ? Float.NaN : nowT;
		}
		else {
			// For a live moment, slots before the current one keep NaN and so get no temperature
			// text.
			boolean slotMomentIsForecast = !moment.isLive() || slotIndex >= currentIndex;
			if (slotMomentIsForecast) {
				ForecastWeather forecastWeather = location.weather.forecast;
				t = forecastWeather.findTemperatureForGmt(slots.get(slotIndex).time);
			}
		}
		if (Float.isNaN(t)) {
			return null;
		}
		return showPlaceholder ? "+25" : formatTemperature(t);
	}
	
	private CharSequence getTimeLabel(int slotIndex) {
		// Past slots other than the current one get an empty label, while the current slot gets a
		// filled circle in place of a time.
		boolean inPast = slotIndex < currentIndex && slotIndex > 0;
		if (inPast) {
			return "";
		}
		boolean currentSlot = slotIndex == currentIndex;
		if (currentSlot) {
			return "\u25cf";
		}
		boolean firstSlotInPast = slotIndex == 0 && slotIndex < currentIndex;
		if (firstSlotInPast) {
			return "";
		}
		
		long t = slots.get(slotIndex).time;
		float hour = TimeUtils.getDecimalHours(TimeUtils.gmtToLocal(t, location.getInfo().getTimeZone()));
		boolean last = slotIndex == slotCount - 1;
		if (last) {
			hour = 24;
		}
		
		return formatHour(hour);
	}

	private boolean isNightSlot(int slotIndex) {
		LocationInfo infoModel = location.getInfo();
		solarCalc.setTime(slots.get(slotIndex).time);
		return solarCalc.calculate(infoModel.getEarthPosition()).elevation < 0;
	}
	
	private void updateLabel(int slotIndex, ForecastCell cell) {
		cell.dayName = getTimeLabel(slotIndex);
		// A precipitation time is looked for only in future slots that are not the last.
		boolean pastOrLast = slotIndex <= currentIndex || slotIndex == slotCount - 1;
		if (pastOrLast) return;
		ForecastSlot slot = slots.get(slotIndex);
		long forecastTime = slot.time;
		
		WeatherInterval interval = findForecastAt(slotIndex);
		if (interval == null) {
			return;
		}
		
		MomentWeatherData weather = interval.getWeather();
		
		boolean hasPrecipitation = weather.conditions.precipitation.isPrecipitating();
		boolean hasSnow = weather.conditions.precipitation.isSnow();
		
		if (!hasPrecipitation && !hasSnow) {
			return;
		}
		
		long precipitationTime = interval.getStartTime();
		// The slot moves only when the precipitation starts after the slot time; it then changes
		// the time used by the later temperature, icon and detail lookups for this slot.
		if (precipitationTime <= forecastTime) {
			return;
		}
		
		slot.time = precipitationTime;
		
		cell.dayName = formatHour(TimeUtils.getDecimalHours(TimeUtils.gmtToLocal(precipitationTime, location.getInfo().getTimeZone())));
	}
	
	private void fillIcon(ForecastCell cell, int slotIndex) {
		boolean current = slotIndex == currentIndex;
		if (slotIndex < currentIndex) return;

		// A slot counts as night when the sun is below the horizon at its GMT time.
		boolean night = isNightSlot(slotIndex);
		
		String iconId = null;
		if (moment.isLive() && current) {
			iconId = iconPicker.pickWeatherId(location.weather.current.weather);
		}
		else {
			WeatherInterval interval = findForecastAt(slotIndex);
			if (interval == null) {
				return;
			}
			MomentWeatherData weather = interval.getWeather();
			iconId = iconPicker.pickWeatherId(weather);
		}
		if (iconId == null) return;
		int iconIndex = pickIconIndex(iconId, night);
		// Icon indices are offsets from the base icon of the day style's icon name.
		cell.iconIndex = iconBaseIndex + iconIndex;
	}

	private WeatherInterval findForecastAt(int slotIndex) {
		ForecastWeather forecastWeather = location.weather.forecast;
		long forecastTime = slots.get(slotIndex).time;
		boolean last = slotIndex == slotCount - 1;
		if (last) {
			// The last slot searches from the next local midnight, converted to GMT, for one hour.
			forecastTime = TimeUtils.localToGmt(TimeUtils.getDayStart(currentTime) + 86400000L, location.getInfo().getTimeZone());
		}
		long hourDuration = 3600000L;
		long start = forecastTime;
		long end = forecastTime + hourDuration;
		if (!last) {
			// Other slots search up to 15 minutes before the next slot, so slots at 12:00 and
			// 16:00 give the window 12:00 to 15:45.
			end = slots.get(slotIndex + 1).time - 900000L;
		}
		List<WeatherInterval> intervals =  forecastWeather.findForecastIntervals(start, end);
		if(intervals.isEmpty()) {
			return null;
		}
		WeatherInterval interval = IntervalSelector.pickInterval(intervals);
		return interval;
	}

	private void fillSlot(int slotIndex, ForecastCell cell) {
		if (slotIndex < currentIndex) {
			return;
		}

		// updateLabel must run first, because it can move the slot time that the temperature and
		// icon lookups read.
		updateLabel(slotIndex, cell);
		cell.temperatureText = getTemperatureText(slotIndex);
		fillIcon(cell, slotIndex);
		
	}

	private void computeSlots() {
		// Example: 5 slots give a step of 24 / 4 = 6 hours. A live moment at 10:00 instead takes
		// the 16 hours from 8:00, so the step is 4 and slotDuration is alignToStep(10, 4) = 12.
		int count = slotCount = settings.slotCount;
		int step = 24 / (count - 1);
		slotDuration = step;

		int currentHour = (int) TimeUtils.getHours(TimeUtils.localNow(location.getInfo().getTimeZone()));
		boolean startFromMorning = moment.isLive() && currentHour < 8;
		if (startFromMorning) {
			// Tries start hours up to 8:00 and keeps the one that splits the rest of the day into the most equal slots
			int slotStartH = currentHour;
			int hourRange = 24 - slotStartH;
			step = hourRange / (count - 1);
			int bestCount = 2;
			int firstSlotStart = slotStartH;
			// Trace for 5 slots at 3:00: 21 hours leave a remainder, so the count drops to 4 with
			// step 7; at start hour 4, 20 hours divide into 4 steps of 5, so the loop ends with 5
			// slots and slotDuration = alignToStep(4, 5) = 5.
			while (hourRange % (count - 1) != 0 && count >= 2) {
				while (hourRange % (count - 1) != 0 && count > 0) {
					count--;
				}
				if (count > bestCount) {
					step = hourRange / (count - 1);
					bestCount = count;
					firstSlotStart = slotStartH;
				}
				slotStartH++;
				if (slotStartH >= 8) {
					step = (24 - firstSlotStart) / (bestCount - 1);
					count = bestCount;
					break;
				}
				count = slotCount;
				hourRange = 24 - slotStartH;
				if (hourRange % (count - 1) == 0) {
					step = hourRange / (count - 1);
					firstSlotStart = slotStartH;
					bestCount = count;
				}
			}
			
			slotCount = count;
			
			slotDuration = alignToStep(firstSlotStart, step);
		}
		else {
			boolean startFromAfternoon = moment.isLive() && currentHour >= 8;
			if (startFromAfternoon) {
				int hourRange = 16;
				step = hourRange / (count - 1);
				// The slot count drops until 16 hours divide evenly, but never below 2; for
				// example, 6 slots give 16 % 5 = 1, so the count becomes 5 with a step of 4.
				while (hourRange % (count - 1) != 0 && count > 2) {
					count--;
					step = hourRange / (count - 1);
				}
				slotCount = count;
				slotDuration = alignToStep(currentHour, step);
			}
		}
		
		slots = new ArrayList<ForecastSlot>(count);
		for (int i = 0; i < count; i++) {
			ForecastSlot slot = new ForecastSlot();
			slot.time = getSlotTime(i);
			slots.add(slot);
		}
		
		currentIndex = -1;
		if (moment.isLive()) {
			long time = TimeUtils.localNow(moment.getTimeZone());
			int h = (int) TimeUtils.getHours(time);
			currentIndex = 0;
			if (h >= 8) {
				float hour = TimeUtils.getDecimalHours(time);
				// Example: 14:00 with a step of 4 gives (14 - 8) / 4 = 1.5, so slot 1; before 8:00
				// the current slot is 0.
				currentIndex = (int)((hour - 8) / step);
			}
		}
		todayIndex = -1;
		boolean hasToday = moment.getDayPart() == null && !moment.isWholeDay();
		if (hasToday) {
			todayIndex = getSlotIndex(TimeUtils.getDecimalHours(currentTime));
		}
	}

	public void setListener(ForecastListener listener) {
		this.listener = listener;
		
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public void setNightMode(boolean isNightMode) {
		this.nightMode = isNightMode;
	}
	
	public void setDetailProvider(ForecastHighlighter provider) {
		this.detailProvider = provider;
	}

	public void setDayStyle(DayStyle dayStyle) {
		this.dayStyle = dayStyle;
	}
	
	public void setSettings(ForecastSettings settings) {
		this.settings = settings;
	}
	
	public void build() {
		// The icon base and the current time must be set before computeSlots and the per-cell
		// steps use them.
		this.iconBaseIndex = IconStyler.getDefaultIcon(dayStyle.iconName);
		currentTime = moment.getLocalTimeMs();
		
		computeSlots();
		
		List<ForecastCell> cells = new ArrayList<ForecastCell>(settings.slotCount);
        for (int i = 0; i < slotCount; i++) {
        	ForecastCell cell = new ForecastCell();
        	fillCellStyle(i, cell);
         	fillSlot(i, cell);
         	// Detail highlighting is applied only to slots at or after the current one, and only
         	// when showDetails is set.
         	boolean currentMoment = i >= currentIndex;
         	if (currentMoment && showDetails) applyDetails(cell, i);
        	cells.add(cell);
        	
        	// The listener must be set before build, because each finished cell is passed to it
        	// right away.
        	listener.onCellBuilt(cell);
        }
	}

	
}
