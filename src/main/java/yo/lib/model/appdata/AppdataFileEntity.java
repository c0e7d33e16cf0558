/*
 * An immutable pair that LoadAppdataFileEntities builds from each appdata_file row; the expiry
 * stays unparsed text.
 */
package yo.lib.model.appdata;

/** The record of a file kept in appdata: its path there and when it expires (GMT text). */
public class AppdataFileEntity {
    public final String filePath;
    public final String expirationGmt;

    public AppdataFileEntity(String filePath, String expirationGmt) {
        this.filePath = filePath;
        this.expirationGmt = expirationGmt;
    }
}
