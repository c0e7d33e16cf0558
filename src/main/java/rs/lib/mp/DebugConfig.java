/*
 * Mutable static debug switches that start false and that other code reads and may set at run
 * time.
 */
package rs.lib.mp;

/**
 * Debug switches of the runtime; off in a release run.
 */
public final class DebugConfig {
    /** When on, broken invariants throw instead of being only logged. */
    public static boolean enabled = false;
    /** A debug build: extra checks throw. */
    public static boolean isDebug = false;
    public static boolean debug = false;
    /** A development build. */
    public static boolean isDevelopment = false;
    /** Keeps data whose dates look wrong, for debugging. */
    public static boolean ignoreDateCheck = false;

    /**
     * Private, so the class only holds static fields and is never instantiated.
     */
    private DebugConfig() {
    }

    public static boolean debugMode = false;
    /** Developer-only menu entries. */
    public static boolean devMode = false;

    /** Extra notices on screen for debugging. */
    public static boolean isVerbose = false;
}
