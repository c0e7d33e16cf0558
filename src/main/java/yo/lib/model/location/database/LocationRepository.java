/*
 * Stores each LocationInfo as a compact JSON row in OptionsDatabase's location table, keyed by the
 * normalized id. readFromDatabase loads the rows into LocationInfoCollection.
 * observeLocationInfoCollection subscribes to the collection's add and remove signals and to each
 * info's onChange. Those listeners write or delete rows only while storingToDbEnabled is set.
 * storeLocationInfosToDb and removeEntities ignore that flag and each work in one transaction.
 */
package yo.lib.model.location.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.AppLog;
import app.weather.ids.LocationIds;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonHelper;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/** Keeps the LocationInfos of LocationInfoCollection in the location table, one JSON row per id. */
public class LocationRepository {
    private static final String TAG = "LocationRepository";

    /**
     * Off at first, so assertThread checks nothing until a caller turns protection on.
     */
    private boolean mainThreadProtectionEnabled;
    private boolean storingToDbEnabled;
    private boolean observing;
    /**
     * Keyed by identity, so two info objects with the same id each keep their own listener.
     * onInfoRemoved can then detach exactly the one watch added.
     */
    private final Map<LocationInfo, EventListener<Event>> infoListeners = new IdentityHashMap<>();

    private final EventListener<LocationInfo> onInfoAdded = info -> {
        watch(info);
        // watch runs first, so later changes of the new info are followed too.
        if (storingToDbEnabled) store(OptionsDatabase.getDb(), info);
    };

    private final EventListener<LocationInfo> onInfoRemoved = info -> {
        EventListener<Event> listener = infoListeners.remove(info);
        // Detaching stops the removed info's later changes from reaching the repository.
        if (listener != null) info.onChange.remove(listener);
        if (storingToDbEnabled) delete(OptionsDatabase.getDb(), info.getId());
    };

    /** True while the location table is empty: the locations still live in the options JSON. */
    public static boolean migrationFromOptionsNeeded() {
        // Any row at all, even one readFromDatabase cannot parse, makes this false.
        return DatabaseUtils.queryNumEntries(OptionsDatabase.getDb(), "location") == 0;
    }

    public void setMainThreadProtectionEnabled(boolean enabled) {
        mainThreadProtectionEnabled = enabled;
    }

    /** While enabled, infos added, changed and removed in the collection are written at once. */
    public void setStoringToDbEnabled(boolean enabled) {
        storingToDbEnabled = enabled;
    }

    public void observeLocationInfoCollection() {
        assertThread();
        // Subscribing twice would store every change twice; the flag makes repeat calls no-ops.
        if (observing) return;
        observing = true;
        LocationInfoCollection collection = LocationInfoCollection.geti();
        collection.onInfoAdded.add(onInfoAdded);
        collection.onInfoRemoved.add(onInfoRemoved);
        // Infos already in the collection get listeners here, since onInfoAdded only covers later
        // additions.
        for (LocationInfo info : collection.getMap().values()) watch(info);
    }

    /** Puts the stored infos into the collection, cities before their districts. */
    public void readFromDatabase() {
        assertThread();
        List<LocationInfo> cities = new ArrayList<>();
        List<LocationInfo> districts = new ArrayList<>();
        try (Cursor c = OptionsDatabase.getDb().rawQuery("SELECT id, json FROM location", null)) {
            while (c.moveToNext()) {
                LocationInfo info = new LocationInfo(null);
                JsonObject json = JsonHelper.parseJsonObject(c.getString(1));
                // A row whose JSON does not parse, or that readJson rejects, is logged and
                // skipped; the row itself stays in the table.
                if (json == null || !info.readJson(json)) {
                    AppLog.error("location row unreadable, id=" + c.getString(0));
                    continue;
                }
                (info.serverInfo.isDistrict() ? districts : cities).add(info);
            }
        }
        // Example: rows [district D, city C] are put as C, then D.
        cities.addAll(districts);
        LocationInfoCollection collection = LocationInfoCollection.geti();
        for (LocationInfo info : cities) {
            try {
                collection.put(info);
            } catch (IllegalStateException e) {
                AppLog.error("location skipped, id=" + info.getId() + ", " + e.getMessage());
            }
        }
        // The count includes any infos the collection refused.
        AppLog.info(TAG, "readFromDatabase: " + cities.size() + " locations");
    }

    /** Writes every info of the collection, in one transaction. */
    public void storeLocationInfosToDb() {
        assertThread();
        SQLiteDatabase db = OptionsDatabase.getDb();
        db.beginTransaction();
        // If any store throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of this call.
        try {
            for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) store(db, info);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeEntities(List<String> ids) {
        assertThread();
        SQLiteDatabase db = OptionsDatabase.getDb();
        db.beginTransaction();
        try {
            // Deletes use the same normalized id as store, so a removed id matches its row.
            for (String id : ids) delete(db, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void watch(LocationInfo info) {
        if (infoListeners.containsKey(info)) return;
        EventListener<Event> listener = e -> {
            // a replaced info may still fire; only the one in the collection is stored
            if (storingToDbEnabled && LocationInfoCollection.geti().getOrNull(info.getId()) == info) {
                store(OptionsDatabase.getDb(), info);
            }
        };
        infoListeners.put(info, listener);
        info.onChange.add(listener);
    }

    private void store(SQLiteDatabase db, LocationInfo info) {
        assertThread();
        Map<String, JsonElement> json = new LinkedHashMap<>();
        info.writeJson(json);
        // INSERT OR REPLACE makes the write an upsert on the id primary key. The LinkedHashMap
        // keeps writeJson's key order in the stored text.
        db.execSQL("INSERT OR REPLACE INTO location (id, json) VALUES (?, ?)",
                new Object[]{LocationIds.normalizeId(info.getId()), JsonHelper.toCompactString(new JsonObject(json))});
    }

    private void delete(SQLiteDatabase db, String id) {
        db.delete("location", "id = ?", new String[]{LocationIds.normalizeId(id)});
    }

    private void assertThread() {
        if (mainThreadProtectionEnabled) Threads.controller().checkThread();
    }
}
