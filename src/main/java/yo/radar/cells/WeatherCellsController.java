/*
 * Loads current and forecast weather for a location, then turns the radar timeline into a row of
 * weather cells, each with one icon. loadWeather runs both loads in parallel in a TaskQueue; when
 * the queue finishes, onPreparationFinished builds the cells, hands them to weatherCellsBar and
 * sets dataReady to true. How many cells there are and how wide they are comes from the screen
 * size, the orientation and whether an action button is shown. The public fields location,
 * overlayController and weatherCellsBar must be set before loadWeather runs. dispose cancels
 * pending work, so a late finish does nothing.
 */
package yo.radar.cells;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.weather.cache.IntervalSelector;
import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherInterval;
import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherRequest;
import app.weather.model.Precipitation;
import app.weather.model.WeatherConditions;

import core.radar.map.log.RadarLog;
import core.radar.map.tiles.TileOverlayController;
import core.radar.map.tiles.TimeFrame;
import core.radar.map.timeline.TimeRange;
import core.radar.map.timeline.TimeRangeSet;
import app.core.AppLog;
import core.lib.RsSystemContext;
import rs.lib.mp.event.ObservableValue;
import lib.core.android.util.IconStyles;
import core.system.view.util.ScreenUtil;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskQueue;
import core.android.platform.display.DisplayUtil;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.radar.view.WeatherCell;
import yo.radar.view.WeatherCellsBar;
import yo.widget.IconStyler;

public final class WeatherCellsController {
   public TileOverlayController overlayController;
   public WeatherCellsBar weatherCellsBar;
   public Location location;
   private boolean disposed;
   /**
    * Queue that is loading weather right now, or null when none is; each new load and dispose
    * cancel it.
    */
   private TaskQueue preparingTask;
   /**
    * Starts false and only ever becomes true, after the first finished load, so observers can wait
    * for the first set of cells.
    */
   private ObservableValue<Boolean> dataReady = new ObservableValue<Boolean>(false);
   /**
    * When true, the button's margin and width are taken off the available width, and
    * calculateCellLayout may add padding.
    */
   private boolean hasActionButton;
   /**
    * Replaced as a whole list at the end of prepareCellsData, so the bar never gets a half-built
    * list.
    */
   private ArrayList<WeatherCell> cells = new ArrayList<WeatherCell>();
   private final WeatherIconPicker iconPicker = new WeatherIconPicker();

   public WeatherCellsController() {
      RsSystemContext systemContext = RsSystemContext.geti();
      systemContext.getContext();
   }

   /**
    * Static bridge that the anonymous finish listener in loadWeather calls to reach the private
    * onPreparationFinished.
    */
   public static final void handleTaskFinished(WeatherCellsController controller, TaskQueue queue) {
      controller.onPreparationFinished(queue);
   }

   /**
    * Splits the 0..1 timeline into equal ranges between consecutive frames, so 5 frames give step
    * 0.25 and the four ranges [0,0.25], [0.25,0.5], [0.5,0.75] and [0.75,1]. With fewer than two
    * frames lastIndex is negative and the list stays empty.
    */
   private final List<TimeRange> buildTimeRanges(List<TimeFrame> frames) {
      ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
      float step = 1.0F / (frames.size() - 1);
      int lastIndex = frames.size() - 2;
      int index = 0;
      int next;
      if (lastIndex >= 0) {
         while(true) {
            TimeRange range = new TimeRange();
            range.startFrame = frames.get(index);
            next = index + 1;
            range.endFrame = frames.get(next);
            range.start = step * index;
            range.end = step + range.start;
            ranges.add(range);
            if (index == lastIndex) {
               break;
            }

            index = next;
         }
      }

      return ranges;
   }

   private final void cancelPreparation() {
      Task task = this.preparingTask;
      if (task != null) {
         // Listeners are removed before cancelling, so any finish signal raised by the cancel
         // reaches no listener and no cells get built.
         task.onFinishSignal.removeAll();
         task.cancel();
         this.preparingTask = null;
      }
   }

   private final void applyCellsToBar() {
      this.weatherCellsBar.setWeatherCells(this.cells);
   }

   /**
    * Collects, in list order, every range that overlaps the cell's span. Returns null rather than
    * an empty set when nothing overlaps, and prepareCellsData throws on that.
    */
   private final TimeRangeSet findRangesInCell(float cellStart, float cellEnd, List<? extends TimeRange> ranges) {
      int size = ranges.size();
      TimeRangeSet result = null;

      for(int i = 0; i < size; ++i) {
         TimeRange range = ranges.get(i);
         if (range.overlaps(cellStart, cellEnd)) {
            if (result == null) {
               result = new TimeRangeSet();
            }

            result.add(range);
         }
      }

      return result;
   }

   /**
    * Full slot width is the cell width plus its padding, so an available width of 1600 with slots
    * of about 123.08 gives 13 cells.
    */
   private final int calculateCellCount() {
      CellLayout layout = this.calculateCellLayout();
      return kotlin.math.MathKt.roundToInt(this.getAvailableWidth() / layout.getCellWidth());
   }

   /**
    * Base cell width is one tenth of the bar size. Without an action button, or when no more than
    * ten base cells fit, the cells get no padding.
    */
   private final WeatherCellsController.CellLayout calculateCellLayout() {
      float cellWidth = this.getCellBarSize() / 10.0F;
      WeatherCellsController.CellLayout defaultLayout = new WeatherCellsController.CellLayout(cellWidth, 0.0F);
      if (!this.hasActionButton) {
         return defaultLayout;
      } else {
         float availableWidth = this.getAvailableWidth();
         if (availableWidth / cellWidth <= 10.0F) {
            return defaultLayout;
         } else {
            // spread the spare width over the cells as padding while it stays small
            float padding = (availableWidth - cellWidth * 10.0F) / 10.0F;
            // Example: with cellWidth 100 and available 1300, the padding is 30, a ratio of 0.3,
            // so the cells keep padding 30 and ten slots of 130 fill the width.
            if (padding / cellWidth <= 0.3F) {
               return new WeatherCellsController.CellLayout(cellWidth, padding);
            } else {
               // When spreading the spare width would pad more than 30%, the slots are sized from
               // a 20% padding instead. With cellWidth 100 and available 1600 they are 120 wide,
               // the remainder is 40 and the count rounds 13.33 down to 13, so the padding is
               // 40/13 + 20, about 23.08.
               float paddedWidth = 0.2F * cellWidth + cellWidth;
               float remainder = availableWidth % paddedWidth;
               // From here paddedWidth holds the rounded slot count, not a width.
               paddedWidth = kotlin.math.MathKt.roundToInt(availableWidth / paddedWidth);
               return new WeatherCellsController.CellLayout(cellWidth, remainder / paddedWidth + 0.2F * cellWidth);
            }
         }
      }
   }

   private final float getCellBarSize() {
      Context context = RsSystemContext.geti().getContext();
      int[] screenSize = DisplayUtil.getScreenSize(context);
      // Shorter screen side minus 9.5dp and 16dp of padding on each side, so the value is the same
      // in either orientation.
      return (float)Math.min(screenSize[0], screenSize[1]) - (IconStyles.dpToPx(context, 9.5F) + IconStyles.dpToPx(context, 16.0F)) * 2;
   }

   private final float getAvailableWidth() {
      Context context = RsSystemContext.geti().getContext();
      float width = DisplayUtil.getScreenSize(context)[0];
      // When the orientation reports 2, the navigation bar's size is also taken off the width.
      if (ScreenUtil.getOrientation(context) == 2) {
         width -= ScreenUtil.getNavigationBarSize(context);
      }

      float buttonMargin = context.getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
      float buttonWidth = IconStyles.dpToPx(context, 48.0F);
      float outerPadding = IconStyles.dpToPx(context, 9.5F);
      float innerPadding = IconStyles.dpToPx(context, 16.0F);
      return (this.hasActionButton ? width - buttonMargin - buttonWidth : width) - (outerPadding + innerPadding) * 2;
   }

   /**
    * Runs whether the loads succeeded or not. Success is only logged, and cells are built from
    * whatever weather the location holds.
    */
   private final void onPreparationFinished(TaskQueue queue) {
      boolean success = queue.isSuccess();
      // Cleared first, so a later cancelPreparation won't cancel a queue that has already
      // finished.
      this.preparingTask = null;
      RadarLog.log("YoRadar WeatherCellsController", "preparing data finished: success=%b", success);
      if (this.disposed) {
         return;
      }

      this.prepareCellsData();
      this.applyCellsToBar();
      this.dataReady.setValue(true);
   }

   /**
    * Returns null for an empty list. Otherwise it returns the interval whose precipitation mode
    * has the highest IntervalSelector priority. Only a strictly higher priority replaces the
    * choice, so on a tie the earliest interval wins. A null element throws.
    */
   private final WeatherInterval selectBestForecast(List<WeatherInterval> intervals) {
      WeatherInterval best;
      if (intervals.isEmpty() ^ true) {
         best = intervals.get(0);
      } else {
         best = null;
      }

      if (intervals.isEmpty()) {
         return best;
      } else {
         int size = intervals.size();

         for(int i = 0; i < size; ++i) {
            WeatherInterval interval = intervals.get(i);
            if (interval == null) {
               throw new IllegalStateException("Required value was null.");
            }

            int priority = IntervalSelector.precipitationPriority(interval.getWeather().conditions.precipitation.mode);
            if (priority > IntervalSelector.precipitationPriority(best.getWeather().conditions.precipitation.mode)) {
               best = interval;
            }
         }

         return best;
      }
   }

   /**
    * Adds the picker's result to the default icon for "shape" to get a drawable id, then swaps one
    * colored drawable for its plain counterpart.
    */
   private final int pickIconResource(MomentWeatherData weather) {
      int icon = IconStyler.getDefaultIcon("shape") + this.iconPicker.pickForDayTime(weather, false);
      if (icon == R.drawable.weather_icons_color_large_15) {
         icon = R.drawable.weather_icons_large_15;
      }

      return icon;
   }

   /**
    * Maps each of cellCount equal slices of the timeline to a time span through the frame ranges.
    * Each cell gets the icon of the forecast interval with the heaviest precipitation in that
    * span, and the cell holding the current frame may show the current weather instead. Throws
    * when no frame is marked current.
    */
   private final void prepareCellsData() {
      List<TimeFrame> frames = this.overlayController.getTimes();
      long startMillis = System.currentTimeMillis();
      int cellCount = this.calculateCellCount();
      ArrayList<WeatherCell> newCells = new ArrayList<WeatherCell>(cellCount);
      // Cell width here is a fraction of the timeline, not pixels.
      float cellWidth = 1.0F / cellCount;
      Iterator<TimeFrame> frameIterator = frames.iterator();

      TimeFrame currentFrame;
      while(true) {
         if (!frameIterator.hasNext()) {
            currentFrame = null;
            break;
         }

         TimeFrame frame = frameIterator.next();
         if (frame.isCurrent) {
            currentFrame = frame;
            break;
         }
      }

      if (currentFrame == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         LocationWeather weather = this.location.weather;
         CurrentWeather current = weather.current;
         ForecastWeather forecast = weather.forecast;
         List<TimeRange> timeRanges = this.buildTimeRanges(frames);
         RadarLog.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: cellCount=" + cellCount + ", iconWidth=" + cellWidth + ", timeRanges=" + timeRanges.size());
         int index = 0;

         while(index < cellCount) {
            float cellStart = index * cellWidth;
            float cellEnd = cellStart + cellWidth;
            // Float steps such as 1/7 can leave the last cell ending just short of 1, so it is
            // forced to 1 to reach the end of the timeline.
            if (index == cellCount - 1 && cellEnd != 1.0F) {
               RadarLog.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + cellEnd);
               cellEnd = 1.0F;
            }

            TimeRangeSet cellRanges = this.findRangesInCell(cellStart, cellEnd, timeRanges);
            if (cellRanges == null) {
               throw new IllegalStateException("Required value was null.");
            }

            long cellStartTime = cellRanges.getTimeAt(cellStart);
            long cellEndTime = cellRanges.getTimeAt(cellEnd);
            // getTimeAt returns -1 when the set doesn't cover the position.
            if (cellStartTime != -1L && cellEndTime != -1L) {
               long currentTime = currentFrame.getTime();
               // the cell holding the current moment may show the current weather instead of the forecast
               boolean isCurrentCell = cellStartTime <= currentTime && cellEndTime > currentTime;

               List<WeatherInterval> intervals = forecast.findForecastIntervals(cellStartTime, cellEndTime);
               if (intervals == null) {
                  throw new IllegalStateException("Required value was null.");
               }

               WeatherInterval bestInterval = this.selectBestForecast(intervals);
               WeatherCell cell = new WeatherCell();
               // With no interval in the span the cell keeps its default icon, and isEmpty can
               // report it.
               if (bestInterval != null) {
                  cell.iconId = this.pickIconResource(bestInterval.getWeather());
               }

               if (isCurrentCell) {
                  MomentWeatherData currentData = current.weather;
                  boolean useCurrent = currentData.usePrecipitation;
                  // Current weather can only win when usePrecipitation is set; otherwise the
                  // forecast icon stays.
                  if (useCurrent) {
                     String currentMode = currentData.conditions.precipitation.mode;
                     String forecastMode = null;
                     if (bestInterval != null) {
                        MomentWeatherData forecastData = bestInterval.getWeather();
                        if (forecastData != null) {
                           WeatherConditions conditions = forecastData.conditions;
                           if (conditions != null) {
                              Precipitation precipitation = conditions.precipitation;
                              if (precipitation != null) {
                                 forecastMode = precipitation.mode;
                              }
                           }
                        }
                     }

                     // the forecast icon stays when the current mode is missing or the forecast shows heavier precipitation
                     if ((currentMode == null || forecastMode != null) && (currentMode == null || IntervalSelector.precipitationPriority(forecastMode) > IntervalSelector.precipitationPriority(currentMode))) {
                        useCurrent = false;
                     } else {
                        useCurrent = true;
                     }

                     // Both null-mode cases are reported and the method goes on, so one bad record
                     // doesn't stop the build.
                     if (currentMode == null) {
                        ErrorReporter.putValue("currentWeather", current.toString());
                        ErrorReporter.report(new IllegalStateException("Current precip mode is null"));
                     }

                     if (bestInterval != null && forecastMode == null) {
                        ErrorReporter.putValue("forecastInterval", bestInterval.toString());
                        ErrorReporter.report(new IllegalStateException("Forecast precip mode is null"));
                     }
                  }

                  if (useCurrent) {
                     cell.iconId = this.pickIconResource(currentData);
                  }
               }

               newCells.add(cell);
               ++index;
            } else {
               // Outside strict builds the method returns before assigning cells, so the bar keeps
               // the previous cells.
               if (!BuildFlags.isStrict) {
                  return;
               }

               throw new IllegalStateException("Range sequences does NOT contain value");
            }
         }

         // Debug builds log whether at least one cell got an icon.
         if (BuildFlags.isDebug) {
            Iterator<WeatherCell> cellIterator = newCells.iterator();
            WeatherCell nonEmptyCell;

            while(true) {
               if (cellIterator.hasNext()) {
                  WeatherCell cell = cellIterator.next();
                  if (cell.isEmpty()) {
                     continue;
                  }

                  nonEmptyCell = cell;
                  break;
               }

               nonEmptyCell = null;
               break;
            }

            AppLog.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + (nonEmptyCell != null));
         }

         this.cells = newCells;
         AppLog.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - startMillis) + " ms");
      }
   }

   public final void dispose() {
      // Set before cancelling, so a queue that finishes anyway stops early in
      // onPreparationFinished.
      this.disposed = true;
      this.cancelPreparation();
      if (this.location != null) this.location.dispose();
   }

   public final ObservableValue<Boolean> getDataReady() {
      return this.dataReady;
   }

   /**
    * Sets the nowcasting and forecast providers and applies them to the location, then starts a
    * fresh queue. Any queue still running is cancelled first, so only the newest load builds
    * cells.
    */
   public final void loadWeather() {
      RadarLog.log("YoRadar WeatherCellsController", "loadWeather: %s", this.location.getId());
      LocationWeather weather = this.location.weather;
      CurrentWeather current = weather.current;
      ForecastWeather forecast = weather.forecast;
      current.setMainProviderId("foreca-nowcasting");
      forecast.setMainProviderId("foreca");
      this.location.apply();
      this.cancelPreparation();
      final TaskQueue queue = new TaskQueue();
      WeatherRequest request = current.createRequest();
      // Both requests run in parallel, and the queue signals finish only once the whole queue is
      // done.
      queue.add(new WeatherLoadTask(request), true, "parallel");
      request = forecast.createRequest();
      queue.add(new WeatherLoadTask(request), true, "parallel");
      queue.onFinishSignal.add(new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            WeatherCellsController.handleTaskFinished(WeatherCellsController.this, queue);
         }
      });
      this.preparingTask = queue;
      queue.start();
   }

   public final void setHasActionButton(boolean hasActionButton) {
      this.hasActionButton = hasActionButton;
   }

   /**
    * Sizes the given bar rather than the weatherCellsBar field. Both values are truncated to whole
    * pixels, and the width passed in already includes the padding.
    */
   public final void applyLayout(WeatherCellsBar weatherCellsBar) {
      WeatherCellsController.CellLayout layout = this.calculateCellLayout();
      weatherCellsBar.setCellWidth((int)layout.getCellWidth());
      weatherCellsBar.setCellHorizontalPadding((int)layout.getPadding());
   }

   /**
    * Holds a cell's base width and its horizontal padding. getCellWidth returns their sum, which
    * is the full slot width used to count cells.
    */
   private static final class CellLayout {
      private final float width;
      private final float padding;

      public CellLayout(float width, float padding) {
         this.width = width;
         this.padding = padding;
      }

      public final float getCellWidth() {
         return this.width + this.padding;
      }

      public final float getPadding() {
         return this.padding;
      }
   }
}
