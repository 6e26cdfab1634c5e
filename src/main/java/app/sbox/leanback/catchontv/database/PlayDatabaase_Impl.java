/*
 * Room implementation of the play database, holding a single playDataTable at schema version 1.
 * Room calls createOpenHelper and createInvalidationTracker during setup, and the delegate's
 * callbacks then run as SQLite creates, opens, validates or migrates the file. The DAO is built
 * lazily and shared, and clearAllTables empties the table in a transaction.
 */
package app.sbox.leanback.catchontv.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.PlayDataDao;
import dao.PlayDataDao_Impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PlayDatabaase_Impl extends PlayDatabaase {
    /**
     * Created once under the instance lock by getPlayDataDao, and volatile so that the unlocked
     * first check sees a fully constructed DAO.
     */
    public volatile PlayDataDao _playDataDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The argument 1 is the schema version, and the two hashes passed after the delegate are
        // the identity and legacy hashes that Room compares with the stored one.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `playDataTable`");
                if (PlayDatabaase_Impl.this.mCallbacks != null) {
                    int size = PlayDatabaase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        // Each registered callback is only checked for null here, so a null entry
                        // throws NullPointerException and no callback method is called.
                        Objects.requireNonNull((RoomDatabase.Callback) PlayDatabaase_Impl.this.mCallbacks.get(i));
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (PlayDatabaase_Impl.this.mCallbacks != null) {
                    int size = PlayDatabaase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        Objects.requireNonNull((RoomDatabase.Callback) PlayDatabaase_Impl.this.mCallbacks.get(i));
                    }
                }
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker is set up before the user
                // callbacks run, so any callback that queries sees a ready instance.
                PlayDatabaase_Impl.this.mDatabase = db;
                PlayDatabaase_Impl.this.internalInitInvalidationTracker(db);
                if (PlayDatabaase_Impl.this.mCallbacks != null) {
                    int size = PlayDatabaase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PlayDatabaase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // The columns mirror PlayData's fields: id is an autoincrementing primary key and
                // the three text columns reject nulls.
                db.execSQL("CREATE TABLE IF NOT EXISTS `playDataTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `value` TEXT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored identity hash must equal the first hash passed to RoomOpenHelper, and
                // on a later open a mismatch makes Room reject the file instead of reading a
                // different schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd212e190b98a1adfc80d73ede220105c')");
            }

            @Override
            protected void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onPreMigrate(SupportSQLiteDatabase db) {
                // FTS sync triggers are dropped before any migration runs, although this schema
                // declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap hashMap = new HashMap(4);
                // Column arguments are name, affinity, not-null flag, primary-key position,
                // default value and creation source, and only id has primary-key position 1.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                hashMap.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 0, null, 1));
                hashMap.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                // The empty sets mean that no foreign keys and no indices are expected on the
                // table.
                TableInfo expected = new TableInfo("playDataTable", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "playDataTable");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "playDataTable(app.sbox.leanback.catchontv.database.PlayData).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "d212e190b98a1adfc80d73ede220105c", "07db490ebae31b25992c8e133dd000b4");
        Context context = configuration.context;
        String name = configuration.name;
        if (context != null) {
            // The configured factory builds the real helper with the Room delegate as its
            // callback, and a null context throws the exception below instead.
            return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelper).build());
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public PlayDataDao getPlayDataDao() {
        PlayDataDao playDataDao;
        if (this._playDataDao != null) {
            return this._playDataDao;
        }
        // The lock is taken only while the DAO is still null, and the second check keeps two
        // threads from building separate DAOs.
        synchronized (this) {
            if (this._playDataDao == null) {
                this._playDataDao = new PlayDataDao_Impl(this);
            }
            playDataDao = this._playDataDao;
        }
        return playDataDao;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so observers are notified only for writes to
        // playDataTable.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "playDataTable");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, because the
        // delete runs synchronously.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Rows are deleted but the table stays; endTransaction in finally rolls back if the
            // delete threw before success was marked.
            db.execSQL("DELETE FROM `playDataTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(PlayDataDao.class, Collections.emptyList());
        return hashMap;
    }
}
