/*
 * Mutable row model: the organizer fills in its public fields, and the row holder reads them
 * through getters. Several getters return fields under other names, and two results are derived
 * from isSuggestion and favorite.
 */
package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weather.WeatherEntry;

/**
 * One row of the organizer: a location (the home row, a recent or favourite, or a server
 * suggestion). The getters give the same fields under the names the row holder reads.
 */
public class LocationItem extends OrganizerItem {
    public String locationId;
    public String title;
    public String subtitle;
    public int iconId;
    public boolean menuVisible;
    public boolean actionVisible;
    public int actionIconId;
    public String actionLabel;
    public boolean weatherVisible;
    public boolean weatherLoading;
    public WeatherEntry weather;
    public String localTime;
    public boolean favorite;
    /**
     * Marks a server suggestion: such a row has no clickable icon and is never counted as recent.
     */
    public boolean isSuggestion;

    /** The home row, which the list shows in its own layout. */
    public boolean getRemovable() {
        return isHome;
    }

    public boolean getLoading() {
        return pinned;
    }

    public int getIconResId() {
        return iconId;
    }

    public boolean isMovable() {
        return movable;
    }

    public boolean getInfoVisible() {
        return menuVisible;
    }

    /** A tap on the icon toggles the favourite (on the home row: finds home); suggestions have none. */
    public boolean isIconClickable() {
        return !isSuggestion;
    }

    public String getSummary() {
        return subtitle;
    }

    public boolean isUseCurrent() {
        return actionVisible;
    }

    public int getUseCurrentIconResId() {
        return actionIconId;
    }

    public String getUseCurrentText() {
        return actionLabel;
    }

    public boolean isWeatherLoading() {
        return weatherLoading;
    }

    public String getTime() {
        return localTime;
    }

    /** A recent that is not a favourite: it can't be dragged. */
    public boolean isRecent() {
        // Example: favorite false and isSuggestion false gives true; a suggestion gives false
        // whatever favorite holds.
        return !isSuggestion && !favorite;
    }

    @Override
    public String toString() {
        // Prints only the id and title, so two rows with equal ones print alike.
        return "LocationItem[" + locationId + ", " + title + "]";
    }
}
