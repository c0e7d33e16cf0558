package rs.lib.mp.network;

/** While locked, the program makes no network requests. */
public final class InternetLock {
    private static boolean locked;

    private InternetLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        locked = value;
    }
}
