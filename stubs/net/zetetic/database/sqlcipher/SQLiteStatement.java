/* Stand-in for SQLCipher for Android's SQLiteStatement (not served): a compiled platform statement with its bind arguments. */
package net.zetetic.database.sqlcipher;

import java.io.Closeable;

public class SQLiteStatement implements Closeable {
    private final SQLiteDatabase database;
    private final android.database.sqlite.SQLiteStatement statement;

    /** The statement for sql, bound to bindArgs (null values bind NULL); cancellationSignal is not used. */
    public SQLiteStatement(SQLiteDatabase database, String sql, Object[] bindArgs, Object cancellationSignal) {
        this.database = database;
        this.statement = database.db.compileStatement(sql);
        if (bindArgs != null) {
            for (int i = 0; i < bindArgs.length; i++) {
                bind(i + 1, bindArgs[i]);
            }
        }
    }

    private void bind(int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof byte[]) {
            statement.bindBlob(index, (byte[]) value);
        } else if (value instanceof Double || value instanceof Float) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            statement.bindLong(index, ((Boolean) value) ? 1 : 0);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void execute() {
        statement.execute();
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void releaseReference() {
        statement.releaseReference();
    }

    @Override
    public void close() {
        statement.close();
    }
}
