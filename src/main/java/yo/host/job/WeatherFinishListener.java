/*
 * Finish listener for the weather load that GeoLocationCallback starts. It logs the request and
 * any error, detaches itself from the task and then fires the owner's done callback, so the geo
 * job completes even when the load failed.
 */
package yo.host.job;

import app.core.AppLog;

import app.weather.cache.WeatherLoadTask;

import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

class WeatherFinishListener implements EventListener<Event> {
    final GeoLocationCallback owner;

    WeatherFinishListener(GeoLocationCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(Event event) {
        WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
        StringBuilder sb = new StringBuilder();
        sb.append("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=");
        sb.append(task.getRequest());
        AppLog.log(sb.toString());
        if (task.getError() != null) {
            AppLog.log("error=" + task.getError());
        }
        // Detaching keeps the listener from firing again for this task.
        task.onFinishSignal.remove(this);
        this.owner.doneCallback.done();
    }
}
