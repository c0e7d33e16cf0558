package rs.lib.mp;

/** Build switches: debug builds keep raw texts and check more. */
public final class BuildFlags {
    public static boolean isDebug = false;

    private BuildFlags() {
    }
}
