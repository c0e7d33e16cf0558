/*
 * Process-wide mutable switches, all false by default and read directly by other code; nothing
 * here sets them, so reads made before something assigns them see false.
 */
package rs.lib.mp;

/** Build switches: debug builds keep raw texts and check more. */
public final class BuildFlags {
    /**
     * debug and isDebug, like beta and isBeta, are separate fields, not aliases: setting one
     * leaves the other as it was.
     */
    public static boolean isDebug = false;
    public static boolean debug = false;
    public static boolean beta = false;
    public static boolean isBeta = false;
    public static boolean isDeveloper = false;

    private BuildFlags() {
    }

    /** Logs more. */
    public static boolean verbose = false;
    /** Developer builds show the screens' advanced sections. */
    public static boolean isDeveloperMode = false;
    /** Controls show their pressed state. */
    public static boolean SHOW_PRESS_STATE = false;

    /** Short timeouts, for trying the timeouts out. */
    public static boolean fastTimeouts = false;

    /** Current weather offers the alternative provider list. */
    public static boolean useAlternativeProviders = false;
    /** Extra weather providers are offered. */
    public static boolean extraProvidersFlag = false;

    /** Broken invariants throw instead of being skipped. */
    public static boolean isStrict = false;
    /** The radar legend's middle bar is widened to its title. */
    public static boolean adjustLegend = false;
    /** The share offers a square screenshot in portrait. */
    public static boolean squareEnabled = false;

    /** Text is drawn without the 2 dp baseline offset. */
    public static boolean noTextOffset = false;
}
