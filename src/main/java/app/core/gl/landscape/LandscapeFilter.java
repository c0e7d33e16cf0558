package app.core.gl.landscape;

/** Which landscapes the app keeps as the last one shown: not the ones read from a content or file address. */
public final class LandscapeFilter {
    private LandscapeFilter() {
    }

    public static boolean shouldRemember(String landscapeId) {
        return landscapeId != null && !landscapeId.startsWith("content:") && !landscapeId.startsWith("file:");
    }
}
