/*
 * Immutable pair of a numeric menu id and its display title, used as one entry of the overflow
 * menu.
 */
package yo.host.ui.location.organizer;

public final class MenuItem2 {
    private final int id;
    private final String title;

    public final int getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public MenuItem2(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
