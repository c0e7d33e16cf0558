/*
 * Walks every location info. One whose landscape id isMoved accepts gets the id that newUri maps
 * it to, and is applied. Null ids are skipped before isMoved sees them.
 */
package yo.host.migration;

import java.util.function.Function;
import java.util.function.Predicate;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/** Points the locations whose landscape file was moved at the file's new URI. */
public class MovedFilesNotifier {
    public void notifyMoved(Predicate<String> isMoved, Function<String, String> newUri) {
        for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
            String id = info.getLandscapeId();
            if (id == null || !isMoved.test(id)) continue;
            info.setLandscapeId(newUri.apply(id));
            info.apply();
        }
    }
}
