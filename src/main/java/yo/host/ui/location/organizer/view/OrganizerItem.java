package yo.host.ui.location.organizer.view;

/**
 * Flags shared by every organizer row. The controller reads movable to refuse moves onto that row.
 */
public abstract class OrganizerItem {
	public boolean movable;
	public boolean pinned;
	public boolean isHome;
}
