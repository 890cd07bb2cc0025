package org.raltalor.collect.android.database;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Open helper of the encrypted app database, used by FileDbAdapter2 flavor 0; same schema as
 * the plain helper.
 */
public class CipherDatabaseHelper extends SQLiteOpenHelper implements AutoCloseable {

    public CipherDatabaseHelper(Context context) {
        super(context, FileDbAdapter.DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : NormalDatabaseHelper.BASE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }
}
