/*
 * Database handle abstraction: transactions, statement compilation, SQL execution and queries,
 * listing and detaching attached databases, and closing through Closeable.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {
    void beginTransaction();

    void beginTransactionNonExclusive();

    SqliteStatement compileStatement(String sql);

    void detachDatabase(String name);

    void endTransaction();

    void execSQL(String sql, Object[] bindArgs);

    List<Pair<String, String>> getAttachedDbs();

    boolean isDbLockedByCurrentThread();

    boolean isInTransaction();

    boolean isOpen();

    Cursor query(SqliteQuery query);

    /**
     * Same as the single-argument query, plus a signal the caller can use to cancel the query
     * while it runs.
     */
    Cursor query(SqliteQuery query, CancellationSignal cancellationSignal);

    Cursor rawQuery(String sql);

    void setTransactionSuccessful();
}
