/*
 * Checks the temperature-leap notification in two ways. One test starts the host, runs the
 * notification service on the server's forecast, then raises the cached home forecast and runs the
 * service again. The other calls TemperatureLeapController.findLeap directly on two-interval
 * forecasts built by hand.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.weather.cache.WeatherInterval;
import app.weather.cache.WeatherManager;
import app.weather.cache2.ForecastWeather2;
import rs.lib.mp.time.TimeUtils;
import yo.host.App;
import yo.lib.model.location.LocationManager;
import yo.notification.temperatureleap.TemperatureLeapController;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class TemperatureLeapTest {
    /**
     * One hour in milliseconds, the unit for interval times and offsets from TimeUtils.now().
     */
    private static final long HOUR = 3600_000L;

    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /**
     * Builds the service with the update intent and starts one command, then blocks until the
     * service stops itself, so its work is done before anything is asserted.
     */
    private static void runService() throws InterruptedException {
        NotificationService service = Robolectric.buildService(NotificationService.class,
                new Intent("yo.notification.UPDATE")).create().startCommand(0, 1).get();
        Servers.waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServicePostsTheNotificationForALeapInTheHomeForecastOnly() throws Exception {
        Hosts.start();
        NotificationManager nm = (NotificationManager) App.geti().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // the server's forecast moves less than the rule's leap in a day, so 10 more degrees tomorrow are a warming leap
        runService();
        // A forecast with no leap posts no notification at all.
        assertEquals(0, Shadows.shadowOf(nm).size());

        LocationManager locations = App.geti().getModel().getLocationManager();
        // The cached home forecast record, the same object the service reads on its next run, so
        // edits to its intervals are seen without a download.
        ForecastWeather2 record = (ForecastWeather2) WeatherManager.getInstance().getCache()
                .findRecord(locations.createWeatherRequest(locations.resolveHomeId(), "forecast"), false);
        for (WeatherInterval i : record.getForecastIntervals()) {
            // Only intervals that start more than 12 hours from now are raised by 10 degrees, so
            // today stays as served and tomorrow is 10 degrees warmer.
            if (i.getStartTime() > TimeUtils.now() + 12 * HOUR) {
                i.getWeather().temperature.setFloatValue(i.getWeather().temperature.getFloatValue() + 10);
            }
        }
        runService();
        // Found by the controller's own notification id.
        Notification n = Shadows.shadowOf(nm).getNotification(TemperatureLeapController.NOTIFICATION_ID);
        assertEquals("Warming expected tomorrow", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Builds today's interval ending at 2 h and tomorrow's spanning 24 h to 26 h, each with one
     * temperature, for findLeap to compare.
     */
    private static List<WeatherInterval> forecast(float today, float tomorrow) {
        WeatherInterval a = new WeatherInterval(), b = new WeatherInterval();
        a.setEndTime(2 * HOUR);
        a.getWeather().temperature.setFloatValue(today);
        b.setStartTime(24 * HOUR);
        b.setEndTime(26 * HOUR);
        b.getWeather().temperature.setFloatValue(tomorrow);
        return Arrays.asList(a, b);
    }

    @Test
    public void aLeapIsTheRulesSizeOrMoreEitherWay() {
        // The boundary is 4 degrees either way. 10 to 14 is a leap and 10 to 13.9 is not. 10 to 6
        // is a leap reporting 6 as tomorrow's temperature, and 10 to 6.1 is not.
        assertNotNull(TemperatureLeapController.findLeap(forecast(10f, 14f), HOUR));
        assertNull(TemperatureLeapController.findLeap(forecast(10f, 13.9f), HOUR));
        assertEquals(6f, TemperatureLeapController.findLeap(forecast(10f, 6f), HOUR).getTomorrowTemperature(), 0f);
        assertNull(TemperatureLeapController.findLeap(forecast(10f, 6.1f), HOUR));
    }
}
