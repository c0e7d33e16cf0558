/*
 * Supplies a load task that sets RsLocale from the device's default locale and finishes at once.
 */
package yo.host.core;

import java.util.Locale;

import rs.lib.mp.Platform;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task2;

/** The Android host as the platform: its load task takes the device's language. */
public class HostPlatform extends Platform {
    public Task2 createLoadTask() {
        return new Task2() {
            @Override
            protected void doStart() {
                // toLanguageTag gives a BCP 47 tag such as "en-US".
                RsLocale.setLocale(Locale.getDefault().toLanguageTag());
                done();
            }
        };
    }
}
