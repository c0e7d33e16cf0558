/*
 * Both flags start false, and a reader may set both.
 */
package yo.host.ui.landscape.content.info;

/** What a piece of content is, as ContentInfoReader found it: a landscape file, a photo, or neither. */
public class ContentInfo {
    public boolean isLandscape;
    public boolean isPhoto;
}
