/*
 * Supplies a query's SQL text and binds its arguments onto a program.
 */
package sqlite;

public interface SqliteQuery {
    String getSql();

    void bindTo(SqliteProgram program);
}
