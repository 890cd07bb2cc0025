/*
 * Stores file and mobile records in an encrypted SQLCipher database behind the FileDbAdapter
 * operations. Each open call builds a fresh DatabaseHelper and keeps its connection in mDb, which
 * the query, insert, update, delete and transaction methods then use directly. When
 * TRANSACTION_FLAG is set, open() starts a transaction that lasts until close2() marks it
 * successful and ends it, so writes in between commit together. A SQLiteDatabaseCorruptException
 * raised while opening is caught, logged, and leads to openRestoreDBActivity.
 */
package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class FileDbAdapterCipher extends FileDbAdapter {

    /**
     * Stays null until open or openReadOnly runs. The methods from execSql onward do not open it
     * themselves, so one of those must be called first.
     */
    private SQLiteDatabase mDb;

    private static final String PWD = "<DB_PASSWORD>";
    private static boolean libLoaded;

    /**
     * Replaced on every open call. release and close2 close whichever helper was created last.
     */
    private DatabaseHelper mDbHelper;

    public FileDbAdapterCipher() {
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The version stays at 1. Raising it would run onUpgrade, which drops both tables.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table files (_id integer primary key autoincrement, path text not null, hash text not null, type text not null, status text not null, display text not null, meta text not null, createdate text, project_id text,project_name text,sms_key text,form_id text, form_name text, form_key text );");
            db.execSQL("create table mobile (_id integer primary key autoincrement, mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored rows instead of migrating them, then recreates empty
            // tables.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS mobile");
            onCreate(db);
        }
    }

    @Override
    public void open() throws SQLException, SQLiteDatabaseCorruptException {
        mDbHelper = new DatabaseHelper(context);
        try {
            mDb = mDbHelper.getWritableDatabase();
            if (TRANSACTION_FLAG) {
                // This transaction is left open on success, and only close2 commits and ends it.
                mDb.beginTransaction();
            }
        } catch (SQLiteDatabaseCorruptException ex) {
            Log.e("FileDbAdapter", "open Exception: " + ex.getClass().getName() + ", mCtx: " + context);
            ex.printStackTrace();
            if (ex.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
    }

    @Override
    public void openReadOnly() throws SQLException, SQLiteDatabaseCorruptException {
        try {
            if (TRANSACTION_FLAG) {
                mDbHelper = new DatabaseHelper(context);
                // With transactions enabled, reads use a readable connection and start no
                // transaction. Without the flag, they go through open() and get a writable
                // connection.
                mDb = mDbHelper.getReadableDatabase();
            } else {
                open();
            }
        } catch (SQLiteDatabaseCorruptException ex) {
            Log.e("FileDbAdapter", "openReadOnly Exception: " + ex.getClass().getName() + ", mCtx: " + context);
            ex.printStackTrace();
            if (ex.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
    }

    @Override
    public void release() {
        // Only the helper is closed; no transaction is ended, so a connection from open() should
        // be released with close2().
        mDbHelper.close();
    }

    @Override
    public void close2() {
        if (TRANSACTION_FLAG) {
            // Commits everything written since open() began the transaction.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        mDbHelper.close();
    }

    @Override
    public void beginTransaction2() {
        // Opens lazily. When TRANSACTION_FLAG is set, open() has already begun an outer
        // transaction, so this one nests inside it.
        if (mDb == null) open();
        mDb.beginTransaction();
    }

    @Override
    public void clearCache() {
        if (mDb == null) open();
        // Commits only if commitTransaction ran after the matching beginTransaction2; otherwise the
        // work is rolled back.
        mDb.endTransaction();
    }

    @Override
    public void commitTransaction() {
        if (mDb == null) open();
        // Only marks the transaction as successful. clearCache is what ends it.
        mDb.setTransactionSuccessful();
    }

    @Override
    public void execSql(String sql) {
        mDb.execSQL(sql);
    }

    @Override
    public Cursor rawQueryDb(String sql) {
        return  mDb.rawQuery(sql, null);
    }

    @Override
    public Cursor queryDb(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        // The having argument is always null, so grouped results cannot be filtered through this
        // method.
        return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
    }

    @Override
    public long insertRecord(String table, String nullColumnHack, ContentValues initialValues){
        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(table, nullColumnHack, initialValues);
    }

    @Override
    public int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed, or 0 if the where clause matches nothing.
        return mDb.update(table, values, whereClause, whereArgs);
    }

    @Override
    public int deleteDb(String table, String whereClause, String[] whereArgs){
        return mDb.delete(table, whereClause, whereArgs );
    }

}
