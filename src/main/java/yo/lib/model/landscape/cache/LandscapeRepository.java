package yo.lib.model.landscape.cache;

import android.database.Cursor;

import app.core.AppLog;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.database.OptionsDatabase;

/** Keeps the flags of the landscape infos (new, notified, redownload pending) in the landscape table. */
public class LandscapeRepository {
    /** Puts the stored landscape infos into LandscapeInfoCollection, their flags restored. */
    public void readFromDatabase() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        int n = 0;
        try (Cursor c = OptionsDatabase.getDb().rawQuery(
                "SELECT id, is_new, is_notified, is_redownload_pending FROM landscape", null)) {
            while (c.moveToNext()) {
                LandscapeInfo info = collection.get(c.getString(0));
                if (info == null) {
                    info = new LandscapeInfo(c.getString(0));
                    collection.put(info);
                }
                info.setNew(c.getInt(1) != 0);
                info.setNotified(c.getInt(2) != 0);
                info.setRedownloadPending(c.getInt(3) != 0);
                n++;
            }
        }
        AppLog.info("LandscapeRepository", "readFromDatabase: " + n + " landscapes");
    }

    /**
     * Starts storing the collection's changes. The stand-in LandscapeInfoCollection fires no change
     * signal and lists no infos, so there is nothing to subscribe to yet.
     */
    public void observeInfoCollection() {
        // nothing to observe until the collection offers a change signal and its infos
    }
}
