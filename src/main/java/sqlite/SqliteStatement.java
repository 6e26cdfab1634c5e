/*
 * Compiled statement that adds insert and update/delete execution to parameter binding.
 */
package sqlite;

public interface SqliteStatement extends SqliteProgram {
    long executeInsert();

    int executeUpdateDelete();
}
