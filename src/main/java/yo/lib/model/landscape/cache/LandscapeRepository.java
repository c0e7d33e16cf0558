/*
 * Mirrors the three flags of LandscapeInfoCollection's infos into the landscape table.
 * readFromDatabase copies the rows into the collection, and after observeInfoCollection every
 * collection change writes the flags back. Rows are keyed by landscape id and are only inserted or
 * replaced here, never deleted.
 */
package yo.lib.model.landscape.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
                // An id the collection does not know yet gets a new LandscapeInfo, so its stored
                // flags are not lost.
                if (info == null) {
                    info = new LandscapeInfo(c.getString(0));
                    collection.put(info);
                }
                // Flags are stored as 0 or 1; any nonzero value reads as true.
                info.setNew(c.getInt(1) != 0);
                info.setNotified(c.getInt(2) != 0);
                info.setRedownloadPending(c.getInt(3) != 0);
                n++;
            }
        }
        AppLog.info("LandscapeRepository", "readFromDatabase: " + n + " landscapes");
    }

    /** Stores the flags of every landscape info whenever the collection applies its changes. */
    public void observeInfoCollection() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        collection.getOnChange().add(e -> {
            // Each change rewrites the row of every info, not only the changed ones, each as its
            // own statement.
            for (LandscapeInfo info : collection.getAll()) {
                ContentValues v = new ContentValues();
                v.put("id", info.getId());
                v.put("is_new", info.isNew() ? 1 : 0);
                v.put("is_notified", info.isNotified() ? 1 : 0);
                v.put("is_redownload_pending", info.isRedownloadPending() ? 1 : 0);
                // CONFLICT_REPLACE turns the insert into an upsert on the id primary key.
                OptionsDatabase.getDb().insertWithOnConflict("landscape", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }
}
