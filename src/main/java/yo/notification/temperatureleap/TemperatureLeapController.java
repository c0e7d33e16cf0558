/*
 * update returns at once when notifications are off. Otherwise it loads the home forecast through
 * a WeatherLoadTask, reads the cached record, runs findLeap on its intervals and posts any leap
 * found. done runs on every path, so callers such as NotificationService can finish. post builds
 * the content with TemperatureLeapNotifier and draws the forecast icon into a bitmap for the large
 * icon.
 */
package yo.notification.temperatureleap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.weather.cache.WeatherInterval;
import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.ForecastWeather2;
import app.weather.cache2.WeatherRecord;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeUtils;
import yo.host.App;
import yo.host.settings.NotificationOptions;
import yo.lib.model.location.LocationManager;

/**
 * The temperature-leap notification: when tomorrow at this hour the home location's forecast is
 * LEAP_DEGREES or more warmer or colder than now, TemperatureLeapNotifier's notification is posted.
 */
public class TemperatureLeapController {
    public static final float LEAP_DEGREES = 4f;
    public static final String CHANNEL_ID = "temperature_notification";
    public static final int NOTIFICATION_ID = 20;
    /**
     * One day in milliseconds; tomorrow's interval is looked up at now plus this.
     */
    private static final long DAY_MS = 86_400_000L;

    private final Context context;

    public TemperatureLeapController(Context context) {
        this.context = context;
    }

    /** The leap between the intervals at now and a day later, null when it is smaller than the rule's. */
    public static TemperatureForecast findLeap(List<WeatherInterval> intervals, long now) {
        // With hourly intervals and now at 10:20, today is the 10:00 to 11:00 interval, and
        // tomorrow is the one holding 10:20 of the next day.
        WeatherInterval today = intervalAt(intervals, now), tomorrow = intervalAt(intervals, now + DAY_MS);
        if (today == null || tomorrow == null) return null;
        Float todayTemperature = TemperatureLeapKt.getTemperature(today);
        Float tomorrowTemperature = TemperatureLeapKt.getTemperature(tomorrow);
        // Example: 18 now and 23 tomorrow differ by 5, at least 4, so a leap is returned. 18 and
        // 21 differ by 3 and give null, and so does a missing temperature.
        if (todayTemperature == null || tomorrowTemperature == null
                || Math.abs(tomorrowTemperature - todayTemperature) < LEAP_DEGREES) return null;
        // The interval is the distance between the two intervals' starts: a full day for hourly
        // data, but it can differ when the intervals have other lengths.
        return new TemperatureForecast(todayTemperature, tomorrowTemperature, tomorrow.getStartTime() - today.getStartTime());
    }

    private static WeatherInterval intervalAt(List<WeatherInterval> intervals, long time) {
        for (WeatherInterval interval : intervals) {
            // Start is inclusive and end exclusive, so a time on a boundary belongs to the later
            // interval; the first match in list order wins.
            if (interval.getStartTime() <= time && time < interval.getEndTime()) return interval;
        }
        return null;
    }

    /** Loads the home location's forecast and posts the notification when the options and the rule say so. */
    public void update(Runnable done) {
        // done runs before returning, so the caller's cleanup also happens on this path.
        if (!NotificationOptions.isNotificationsEnabled() || !NotificationOptions.isTemperatureLeapEnabled()) {
            done.run();
            return;
        }
        LocationManager locationManager = App.geti().getModel().getLocationManager();
        WeatherRequest request = locationManager.createWeatherRequest(locationManager.resolveHomeId(), "forecast");
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.onFinishCallback = e -> {
            // The cache is read once the load finishes; a record of another kind, or none, gives
            // no leap.
            WeatherRecord record = WeatherManager.getInstance().getCache().findRecord(request, false);
            TemperatureForecast leap = record instanceof ForecastWeather2
                    ? findLeap(((ForecastWeather2) record).getForecastIntervals(), TimeUtils.now()) : null;
            if (leap != null) post(leap);
            // Runs after any post, so done also follows a check that found no leap.
            done.run();
        };
        task.start();
    }

    public void testLeapNotification() {
        // A sample leap of 6 degrees over one day, for trying the notification without forecast
        // data.
        post(new TemperatureForecast(20f, 26f, DAY_MS));
    }

    private void post(TemperatureForecast forecast) {
        TemperatureLeapNotifier notifier = new TemperatureLeapNotifier();
        notifier.setLeapData(forecast);
        notifier.setScale(1f);
        notifier.setSuffix(RsLocale.translate("tomorrow"));
        LeapNotification n = notifier.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    RsLocale.translate("Sudden warming or cooling"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The large icon needs a Bitmap, so the forecast drawable is drawn at its intrinsic size
        // onto a fresh ARGB canvas.
        Drawable icon = ContextCompat.getDrawable(context, n.getForecastIconRes());
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        // The fixed NOTIFICATION_ID makes a new leap replace the one shown; auto-cancel removes it
        // when tapped.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(n.getIconRes())
                .setColor(n.getColor())
                .setLargeIcon(bitmap)
                .setContentTitle(n.getTitle())
                .setContentText(n.getForecastText())
                .setSubText(n.getDescription())
                .setAutoCancel(true)
                .build());
    }
}
