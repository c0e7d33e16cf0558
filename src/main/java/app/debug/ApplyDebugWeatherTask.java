package app.debug;

import yo.lib.model.location.moment.MomentWeatherController;

/** Applies the debug weather that the debug panel edited: its listeners rebuild the moment's weather. */
public class ApplyDebugWeatherTask implements Runnable {
    private final MomentWeatherController controller;

    public ApplyDebugWeatherTask(DebugPanel panel, MomentWeatherController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getDebugWeather().notifyListeners();
    }
}
