/*
 * Implements FileDbAdapter's database operations on one of two backends; each overridden method
 * switches on flavor and casts the shared helper and database2 fields to that backend's types.
 * open or openReadOnly must run before the other operations. Opening creates a helper, keeps it in
 * helper and sets database2 from getWritableDatabase, while corruption is logged and passed to
 * openRestoreDBActivity. A transaction is driven by beginTransaction2, commitTransaction and
 * clearCache, in that order, each opening the database first if database2 is null. On the
 * SQLCipher side, delete, update and query build their own SQL and hold a database reference while
 * it runs.
 */
package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;

import net.zetetic.database.Logger;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder;
import net.zetetic.database.sqlcipher.SQLiteStatement;

// Flavor 0 uses the SQLCipher database, any other flavor the plain Android database
public final class FileDbAdapter2 extends FileDbAdapter {

    /**
     * Holds the CipherDatabaseHelper or NormalDatabaseHelper that the last open created; close2
     * and release cast it by flavor, so calling either before an open throws NullPointerException.
     */
    public AutoCloseable helper;
    /**
     * Holds the SQLCipher database for flavor 0 and the Android database otherwise; it stays null
     * until an open succeeds, and only the three transaction methods reopen it when it is null.
     */
    public Closeable database2;
    /**
     * Fixed at construction; every method switches on it, so both fields are filled and read as
     * the same flavor's types.
     */
    public final int flavor;

    public FileDbAdapter2(int flavor) {
        super();
        this.flavor = flavor;
    }

    @Override
    public final void execSql(String sql) {
        switch (flavor) {
            case 0:
                ((SQLiteDatabase) database2).execSQL(sql);
                break;
            default:
                ((android.database.sqlite.SQLiteDatabase) database2).execSQL(sql);
                break;
        }
    }

    @Override
    public final int deleteDb(String table, String whereClause, String[] whereArgs) {
        int count;
        switch (flavor) {
            case 0:
                SQLiteDatabase db = (SQLiteDatabase) database2;
                // The reference keeps the database from being closed while the statement runs; the
                // finally blocks release the statement and then the database, even when executing
                // throws.
                db.acquireReference();
                try {
                    // The statement is DELETE FROM table, plus WHERE whereClause when one is
                    // given, with whereArgs bound; for example, table forms and whereClause _id=?
                    // give DELETE FROM forms WHERE _id=?, and an empty clause deletes every row.
                    SQLiteStatement statement = new SQLiteStatement(db,"DELETE FROM " + table + (!TextUtils.isEmpty(whereClause) ? " WHERE " + whereClause : ""), whereArgs, null);
                    try {
                        count = statement.executeUpdateDelete();
                        // The break runs both finally blocks before leaving the switch, so count
                        // is returned only after the references are released.
                        break;
                    } finally {
                        statement.releaseReference();
                    }
                } finally {
                    db.releaseReference();
                }
            default:
                count = ((android.database.sqlite.SQLiteDatabase) database2).delete(table, whereClause, whereArgs);
                break;
        }
        return count;
    }

    @Override
    public final void open() {
        switch (flavor) {
            case 0:
                openCipherDatabase();
                return;
            default:
                openNormalDatabase();
                return;
        }
    }

    /**
     * Opens the same writable database as open(), with its own corruption catch that logs the
     * error and starts the restore activity.
     */
    @Override
    public final void openReadOnly() {
        switch (flavor) {
            case 0: {
                Context context = this.context;
                try {
                    openCipherDatabase();
                }
                catch (SQLiteDatabaseCorruptException e) {
                    Log.e("FileDbAdapter", "openReadOnly Exception: " + e.getClass().getName() + ", mCtx: " + context);
                    e.printStackTrace();
                    if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                        openRestoreDBActivity();
                    }
                }
                return;
            }
            default: {
                Context context = this.context;
                try {
                    openNormalDatabase();
                }
                catch (SQLiteDatabaseCorruptException e) {
                    Log.e("FileDbAdapter", "openReadOnly Exception: " + e.getClass().getName() + ", mCtx: " + context);
                    e.printStackTrace();
                    if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                        openRestoreDBActivity();
                    }
                }
            }
        }
    }

    @Override
    public final Cursor queryDb(boolean distinct, String tables, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        String editTable = tables;
        switch (flavor) {
            case 0:
                SQLiteDatabase db = (SQLiteDatabase) database2;
                db.acquireReference();
                try {
                    // The SQL is built before the table check, and the having argument is always
                    // null.
                    String sql = SQLiteQueryBuilder.buildQueryString(distinct, tables, columns, selection, groupBy, null, orderBy, limit);
                    if (TextUtils.isEmpty(editTable)) {
                        throw new IllegalStateException("Invalid tables");
                    }
                    // The edit table is the first table name, cut at the first space or comma
                    int spaceIndex = editTable.indexOf(32);
                    int commaIndex = editTable.indexOf(44);
                    // For "forms f, items" the space at 5 comes before the comma at 7, giving
                    // "forms"; for "a,b c" the comma at 1 comes first, giving "a"; a name with
                    // neither, or with a leading space and no comma, stays whole.
                    if (spaceIndex <= 0 || (spaceIndex >= commaIndex && commaIndex >= 0)) {
                        if (commaIndex > 0 && (commaIndex < spaceIndex || spaceIndex < 0)) {
                            editTable = editTable.substring(0, commaIndex);
                        }
                    } else {
                        editTable = editTable.substring(0, spaceIndex);
                    }
                    // The first table name goes to rawQueryWithFactory as its edit table, with
                    // selectionArgs bound to the built query.
                    return db.rawQueryWithFactory(null, sql, selectionArgs, editTable);
                }
                finally {
                    // The reference is released once the cursor has been created, and also when
                    // the table check throws.
                    db.releaseReference();
                }
            default:
                return ((android.database.sqlite.SQLiteDatabase) database2).query(distinct, tables, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
        }
    }

    @Override
    public final Cursor rawQueryDb(String sql) {
        // Runs sql with no bind arguments, so any values must already be in the string.
        switch (flavor) {
            case 0:
                return ((SQLiteDatabase) database2).rawQueryWithFactory(null, sql, null, null);
            default:
                return ((android.database.sqlite.SQLiteDatabase) database2).rawQuery(sql, null);
        }
    }

    /**
     * Replaces helper with a new CipherDatabaseHelper on every call and opens it writable; on
     * corruption, the error is logged, the restore activity is opened and database2 keeps its
     * previous value.
     */
    public void openCipherDatabase() {
        Context context = this.context;
        CipherDatabaseHelper cipherHelper = new CipherDatabaseHelper(context);
        helper = cipherHelper;
        try {
            database2 = cipherHelper.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("FileDbAdapter", "open Exception: " + e.getClass().getName() + ", mCtx: " + context);
            e.printStackTrace();
            if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
    }

    @Override
    public final void beginTransaction2() {
        switch (flavor) {
            case 0:
                // The transaction methods open the database lazily when none is open yet. If that
                // open hits corruption, database2 stays null and the call is skipped.
                if (((SQLiteDatabase) this.database2) == null) {
                    openCipherDatabase();
                }
                if (this.database2 != null) {
                    ((SQLiteDatabase) this.database2).beginTransaction();
                }
                return;
            default:
                if (((android.database.sqlite.SQLiteDatabase) this.database2) == null) {
                    openNormalDatabase();
                }
                if (this.database2 != null) {
                    ((android.database.sqlite.SQLiteDatabase) this.database2).beginTransaction();
                }
                return;
        }
    }

    /**
     * Works like openCipherDatabase, but with NormalDatabaseHelper and the Android database.
     */
    public void openNormalDatabase() {
        Context context = this.context;
        NormalDatabaseHelper normalHelper = new NormalDatabaseHelper(context);
        helper = normalHelper;
        try {
            database2 = normalHelper.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("FileDbAdapter", "open Exception: " + e.getClass().getName() + ", mCtx: " + context);
            e.printStackTrace();
            if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
    }

    /**
     * Marks the current transaction successful without ending it; clearCache then ends it, and
     * under Android's SQLite transaction rules, ending without this mark rolls the work back.
     */
    @Override
    public final void commitTransaction() {
        switch (flavor) {
            case 0:
                if (((SQLiteDatabase) this.database2) == null) {
                    openCipherDatabase();
                }
                if (this.database2 != null) {
                    ((SQLiteDatabase) this.database2).setTransactionSuccessful();
                }
                return;
            default:
                if (((android.database.sqlite.SQLiteDatabase) this.database2) == null) {
                    openNormalDatabase();
                }
                if (this.database2 != null) {
                    ((android.database.sqlite.SQLiteDatabase) this.database2).setTransactionSuccessful();
                }
                return;
        }
    }

    /**
     * Ends the transaction begun by beginTransaction2, committing it if commitTransaction ran
     * first and rolling it back otherwise.
     */
    @Override
    public final void clearCache() {
        switch (flavor) {
            case 0:
                if (((SQLiteDatabase) this.database2) == null) {
                    openCipherDatabase();
                }
                if (this.database2 != null) {
                    ((SQLiteDatabase) this.database2).endTransaction();
                }
                return;
            default:
                if (((android.database.sqlite.SQLiteDatabase) this.database2) == null) {
                    openNormalDatabase();
                }
                if (this.database2 != null) {
                    ((android.database.sqlite.SQLiteDatabase) this.database2).endTransaction();
                }
                return;
        }
    }

    /**
     * Closes the helper from the last open; database2 keeps its reference, so the lazy reopen in
     * the transaction methods, which checks only for null, does not run afterwards.
     */
    @Override
    public final void close2() {
        switch (flavor) {
            case 0:
                ((CipherDatabaseHelper) this.helper).close();
                return;
            default:
                ((NormalDatabaseHelper) this.helper).close();
        }
    }

    @Override
    public final int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int count;
        switch (this.flavor) {
            case 0:
                SQLiteDatabase db = (SQLiteDatabase) database2;
                db.getClass();
                // Empty values throw before acquireReference() is called, so no matching releaseReference() is owed.
                if (values.size() == 0) {
                    throw new IllegalArgumentException("Empty values");
                }
                db.acquireReference();
                try {
                    StringBuilder sb = new StringBuilder(120);
                    sb.append("UPDATE ");
                    // The conflict keyword at index 0 goes between UPDATE and the table name.
                    sb.append(SQLiteDatabase.CONFLICT_VALUES[0]);
                    sb.append(table);
                    sb.append(" SET ");
                    int size = values.size();
                    // SET placeholders come first in the SQL, so values are bound first and
                    // whereArgs after them; for values {a=1, b=2} and whereArgs ["7"], total is 3
                    // and bindArgs is [1, 2, "7"].
                    int total = whereArgs == null ? size : whereArgs.length + size;
                    Object[] bindArgs = new Object[total];
                    int index = 0;
                    // Keys and their values are read in the same keySet pass, so each placeholder
                    // lines up with its value.
                    for (String key : values.keySet()) {
                        sb.append(index > 0 ? "," : "");
                        sb.append(key);
                        bindArgs[index] = values.get(key);
                        sb.append("=?");
                        index++;
                    }
                    if (whereArgs != null) {
                        for (int i = size; i < total; i++) {
                            bindArgs[i] = whereArgs[i - size];
                        }
                    }
                    if (!TextUtils.isEmpty(whereClause)) {
                        sb.append(" WHERE ");
                        sb.append(whereClause);
                    }
                    SQLiteStatement statement = new SQLiteStatement(db, sb.toString(), bindArgs, null);
                    try {
                        count = statement.executeUpdateDelete();
                        break;
                    } finally {
                        statement.releaseReference();
                    }
                } finally {
                    db.releaseReference();
                }
            default:
                count = ((android.database.sqlite.SQLiteDatabase) this.database2).update(table, values, whereClause, whereArgs);
                break;
        }
        return count;
    }

    @Override
    public final void release() {
        switch (this.flavor) {
            case 0:
                ((CipherDatabaseHelper) helper).close();
                return;
            default:
                ((NormalDatabaseHelper) helper).close();
        }
    }

    @Override
    public final long insertRecord(String table, String nullColumnHack, ContentValues values) {
        long rowId = -1;
        switch (this.flavor) {
            case 0:
                SQLiteDatabase db = (SQLiteDatabase) database2;
                db.getClass();
                try {
                    // insertOrThrow raises SQLException on failure; it is logged and mapped to -1,
                    // the value the Android insert in the other branch returns on error.
                    rowId = db.insertOrThrow(table, nullColumnHack, values);
                    return rowId;
                } catch (SQLException e) {
                    Logger.e("SQLiteDatabase", "Error inserting", e);
                    return -1L;
                }
            default:
                return ((android.database.sqlite.SQLiteDatabase) database2).insert(table, nullColumnHack, values);
        }
    }
}
