/*
 * id is fixed at construction. value and summary start null, and title, value and summary stay
 * mutable.
 */
package common.core.property;

/** One row of a property list: its id, title, stored value and the summary shown under the title. */
public class PropertyItem {
    public final String id;
    public String title;
    public String value;
    public String summary;

    public PropertyItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
