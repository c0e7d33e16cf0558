/*
 * Keeps one eagerly built instance whose ensureReady() touches the App singleton.
 */
package rs.lib.mp;

import yo.host.App;

/** The runtime system; ensureReady() fails unless the app singleton (context, threads) has been created. */
public final class RsSystem {
    private static final RsSystem instance = new RsSystem();

    private RsSystem() {
    }

    public static RsSystem getInstance() {
        return instance;
    }

    public void ensureReady() {
        // Called only for its effect; the returned App is not used.
        App.get();
    }
}
