package yo.host.ui.location.organizer;

/**
 * Holds one method, fail, which always throws a NullPointerException.
 */
public class Placeholder {
    public void fail() {
        throw null;
    }
}
