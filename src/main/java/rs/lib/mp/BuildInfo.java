/*
 * Static build flags, both false until code elsewhere sets them.
 */
package rs.lib.mp;

/** The kind of build that runs: a beta build reports more. */
public final class BuildInfo {
    public static boolean isBeta = false;

    private BuildInfo() {
    }
    public static boolean debug = false;
}
