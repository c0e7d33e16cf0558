package app.weather.cache2;

import kotlin.text.StringsKt;

import app.weather.cache.WeatherManager;

import app.core.AppLog;
import rs.lib.mp.disk.DiskFile;
import rs.lib.mp.disk.TaskFilter;
import rs.lib.mp.disk.WorkerTask;

/**
 * Scans the weather directory for cached JSON files older than seven days, and logs and deletes
 * each such file.
 */
public final class WeatherCachePurgeTask extends WorkerTask<Object> {

    static final class JsonFileFilter implements TaskFilter {
        @Override
        public boolean accept(DiskFile file) {
            return StringsKt.endsWith(file.getName(), ".json", false);
        }
    }

    @Override
    protected void doRun() {
        AppLog.debug("WeatherCachePurgeTask", "doRun");
        DiskFile dir = new DiskFile(WeatherManager.companion.getWeatherManager().getWeatherDirectory());
        if (!dir.exists()) {
            // With no weather directory yet, there is nothing to scan.
            return;
        }
        DiskFile[] files = dir.listFiles(new JsonFileFilter());
        if (files != null) {
            AppLog.log("WeatherCachePurgeTask", "run: " + files.length + " files found");
            for (DiskFile file : files) {
                // 7 days in milliseconds
                if (System.currentTimeMillis() - file.lastModified() > 604800000L) {
                    // Each old file is logged and removed, so the next run does not find it again.
                    AppLog.log("WeatherCachePurgeTask", "run: removing " + file.getName());
                    file.delete();
                }
            }
        }
    }
}
