/*
 * toShort keeps the text after the last dot: "a.b.c" gives "c". An id with no dot is returned
 * whole, because lastIndexOf gives -1.
 */
package core.model.landscape.id;

/** Landscape id forms: a native id's short form is its last part (the name after the maker's prefix). */
public class LandscapeIdHelper {
    public static String toShort(String id) {
        return id.substring(id.lastIndexOf('.') + 1);
    }
}
