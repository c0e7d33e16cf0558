package app.main;

/** The main screen's settings follow-ups. */
public class SettingsHelper {
    private final AppController app;

    public SettingsHelper(AppController app) {
        this.app = app;
    }
}
