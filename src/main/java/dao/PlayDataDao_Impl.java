/*
 * Carries out PlayDataDao's three calls against Room's database. A read runs the select on a
 * pooled query and turns each cursor row into a PlayData. Insert and update each run their
 * statement adapter inside a transaction that commits only when the statement returns without
 * throwing. Both adapters bind the four columns id, type, mediaId and value in that order.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.sbox.leanback.catchontv.database.PlayData;

import java.util.ArrayList;
import java.util.List;

/** PlayDataDao on Room, written by hand in the form Room's compiler gives (the build runs no annotation processor). */
public final class PlayDataDao_Impl implements PlayDataDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<PlayData> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<PlayData> updateAdapter;

    public PlayDataDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<PlayData>(db) {
            @Override
            public String createQuery() {
                // nullif binds an id of 0 as NULL, so a new PlayData with id 0 gets a row id from
                // the database, and insert returns that id.
                return "INSERT OR ABORT INTO `playDataTable` (`id`,`type`,`mediaId`,`value`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlayData data) {
                stmt.bindLong(1, data.id);
                stmt.bindString(2, data.type);
                stmt.bindString(3, data.mediaId);
                stmt.bindString(4, data.value);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PlayData>(db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint failure throw, and the open transaction is then
                // ended without being marked successful.
                return "UPDATE OR ABORT `playDataTable` SET `id` = ?,`type` = ?,`mediaId` = ?,`value` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlayData data) {
                stmt.bindLong(1, data.id);
                stmt.bindString(2, data.type);
                stmt.bindString(3, data.mediaId);
                stmt.bindString(4, data.value);
                // The id is bound twice, as the new value and as the WHERE key, so the row is
                // found by its id; when no row matches, nothing changes.
                stmt.bindLong(5, data.id);
            }
        };
    }

    @Override
    public List<PlayData> getByType(String type) {
        // Pooled query with one argument slot; the release in the finally hands it back.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM playDataTable WHERE type = ?", 1);
        query.bindString(1, type);
        db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(db, query, false, null);
        try {
            // Column indexes are looked up by name once before the loop, and the lookup throws if
            // a column is absent.
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int mediaId = CursorUtil.getColumnIndexOrThrow(cursor, "mediaId");
            int value = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            List<PlayData> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new PlayData(cursor.getLong(id), cursor.getString(typeIndex), cursor.getString(mediaId), cursor.getString(value)));
            }
            return result;
        } finally {
            // Closing and releasing in the finally happen even when reading a row throws.
            cursor.close();
            query.release();
        }
    }

    @Override
    public long insert(PlayData data) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            long id = insertionAdapter.insertAndReturnId(data);
            // Marks the commit; if insertAndReturnId throws, this is skipped and endTransaction
            // rolls back.
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void update(PlayData data) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            updateAdapter.handle(data);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
