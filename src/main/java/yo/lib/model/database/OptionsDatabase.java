/*
 * Wraps one process-wide SQLiteOpenHelper. init creates it for the app's context, and geti returns
 * it. getDb opens the writable database lazily, and on the very first open SQLiteOpenHelper runs
 * onCreate to build the three tables.
 */
package yo.lib.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import yo.host.App;

/**
 * The app's SQLite database (options.db): the location and landscape tables of the repositories,
 * and the records of the files kept in appdata with their expiry.
 */
public class OptionsDatabase extends SQLiteOpenHelper {
    public static final String NAME = "options.db";
    private static final int VERSION = 1;

    private static OptionsDatabase instance;

    private OptionsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** Opens the database of the app's context; a second call (a restart) reopens it. */
    public static synchronized void init() {
        // The old helper is closed first so that its open connection is not left behind on a
        // reinit.
        if (instance != null) instance.close();
        instance = new OptionsDatabase(App.get().getContext());
    }

    public static synchronized OptionsDatabase geti() {
        // Any getDb call before init fails here with a clear message, not with a null pointer.
        if (instance == null) throw new IllegalStateException("OptionsDatabase.init() not called");
        return instance;
    }

    public static SQLiteDatabase getDb() {
        return geti().getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE landscape (id TEXT PRIMARY KEY, is_new INTEGER NOT NULL,"
                + " is_notified INTEGER NOT NULL, is_redownload_pending INTEGER NOT NULL)");
        // path is the primary key, so each file has one record.
        db.execSQL("CREATE TABLE appdata_file (path TEXT PRIMARY KEY, expiration_gmt TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
