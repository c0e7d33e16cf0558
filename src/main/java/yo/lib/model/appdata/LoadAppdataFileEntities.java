/*
 * Loads every appdata_file row into AppdataFileEntity objects as a WorkerTask. doRun fills result,
 * which getEntities reads once the task has run.
 */
package yo.lib.model.appdata;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.disk.WorkerTask;
import yo.lib.model.database.OptionsDatabase;

/** Reads the appdata file records from the database, off the main thread. */
public class LoadAppdataFileEntities extends WorkerTask<List<AppdataFileEntity>> {
    @Override
    protected void doRun() {
        List<AppdataFileEntity> entities = new ArrayList<>();
        try (Cursor c = OptionsDatabase.getDb().rawQuery("SELECT path, expiration_gmt FROM appdata_file", null)) {
            while (c.moveToNext()) entities.add(new AppdataFileEntity(c.getString(0), c.getString(1)));
        }
        result = entities;
    }

    public List<AppdataFileEntity> getEntities() {
        // An unset result, before doRun or after its query threw, reads as an empty list, never
        // null.
        return result == null ? new ArrayList<>() : result;
    }
}
