/*
 * A mutable static that starts as PLAY_STORE and can be reassigned at run time.
 */
package yo.host.core;

/** The store this build is published through; store-specific behaviour reads it. */
public final class PlatformInfo {
    public static AppConfig.Store store = AppConfig.Store.PLAY_STORE;

    private PlatformInfo() {
    }
}
