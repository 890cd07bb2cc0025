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

    private SQLiteDatabase mDb;

    private static final String PWD = "<DB_PASSWORD>";
    private static boolean libLoaded;

    private DatabaseHelper mDbHelper;

    public FileDbAdapterCipher() {
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table files (_id integer primary key autoincrement, path text not null, hash text not null, type text not null, status text not null, display text not null, meta text not null, createdate text, project_id text,project_name text,sms_key text,form_id text, form_name text, form_key text );");
            db.execSQL("create table mobile (_id integer primary key autoincrement, mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any rise in the version passed to the helper drops both tables and recreates them,
            // discarding all stored rows.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS mobile");
            onCreate(db);
        }
    }

    @Override
    public FileDbAdapterCipher open() throws SQLException, SQLiteDatabaseCorruptException {
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            mDb = mDbHelper.getWritableDatabase();
            if (TRANSACTION_FLAG) {
                mDb.beginTransaction();
            }
        } catch (SQLiteDatabaseCorruptException ex) {
            Log.e("FileDbAdapter", "open Exception: " + ex.getClass().getName() + ", mCtx: " + mCtx);
            ex.printStackTrace();
            if (ex.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
        return this;
    }

    @Override
    public FileDbAdapterCipher openReadOnly() throws SQLException, SQLiteDatabaseCorruptException {
        try {
            // With TRANSACTION_FLAG, reads use a readable connection without a transaction;
            // otherwise the full writable open() runs.
            if (TRANSACTION_FLAG) {
                mDbHelper = new DatabaseHelper(mCtx);
                mDb = mDbHelper.getReadableDatabase();
            } else {
                open();
            }
        } catch (SQLiteDatabaseCorruptException ex) {
            Log.e("FileDbAdapter", "openReadOnly Exception: " + ex.getClass().getName() + ", mCtx: " + mCtx);
            ex.printStackTrace();
            if (ex.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
        return this;
    }

    @Override
    public void closeReadOnly() {
        // Only the helper is closed; no transaction is ended, so a connection from open() should
        // be released with close().
        mDbHelper.close();
    }

    @Override
    public void close() {
        if (TRANSACTION_FLAG) {
            // When TRANSACTION_FLAG is set, the transaction begun in open() is always marked
            // successful here, so every write since open() commits together.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        mDbHelper.close();
    }

    @Override
    public void BeginTransaction() {
        // Opens lazily when no connection exists yet.
        if (mDb == null) open();
        mDb.beginTransaction();
    }

    @Override
    public void EndTransaction() {
        if (mDb == null) open();
        // Commits only if CommitTransaction ran after the matching BeginTransaction; otherwise the
        // work is rolled back.
        mDb.endTransaction();
    }

    @Override
    public void CommitTransaction() {
        if (mDb == null) open();
        mDb.setTransactionSuccessful();
    }

    @Override
    protected void dbExecSQL(String sql) {
        // These hooks use mDb directly, so open() or openReadOnly() must have run first.
        mDb.execSQL(sql);
    }

    @Override
    protected Cursor rawQueryDb(String sql, String[] selectionArgs) {
        return  mDb.rawQuery(sql, selectionArgs);
    }

    @Override
    protected Cursor queryDb(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    protected long insertDb(String table, String nullColumnHack, ContentValues initialValues){
        return mDb.insert(table, nullColumnHack, initialValues);
    }

    @Override
    protected int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    @Override
    protected int deleteDb(String table, String whereClause, String[] whereArgs){
        return mDb.delete(table, whereClause, whereArgs );
    }

}
