/*
 * Measures how long one query over a named table takes through the owner's base adapter, and
 * returns the elapsed milliseconds as a Long. The query joins the table to a grouped subquery that
 * finds the minimum Date_Created for each non-blank col1, and keeps up to limit rows ordered by
 * col1, date and id.
 */
package org.raltalor.collect.android.database;

import android.database.Cursor;
import android.util.Log;

import java.util.concurrent.Callable;

public final class BenchmarkQueryTask implements Callable {

    public final int limit;
    public final FileDbAdapter owner;
    public final String tableName;

    public BenchmarkQueryTask(FileDbAdapter owner, String tableName, int limit) {
        super();
        this.owner = owner;
        this.tableName = tableName;
        this.limit = limit;
    }

    // Times a query for the earliest created row of each distinct col1 value
    @Override
    public final Object call() {
        FileDbAdapter database = this.owner;
        database.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        // The table name is placed inside single quotes by concatenation rather than bound, so it
        // must not itself contain a quote.
        sb.append("SELECT DISTINCT t1._id, t1.col1  FROM '");
        String tableName = this.tableName;
        // Rows tied on the earliest Date_Created for the same col1 all pass the join, so a col1
        // value can appear more than once.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendAll(tableName,
                "' t1  INNER JOIN  (SELECT col1 AS lookupCol,min(Date_Created) AS minval FROM '", tableName,
                "' WHERE trim(col1) <> '' GROUP BY col1 ) t2 on t1.Date_Created=t2.minval and t1.col1=t2.lookupCol WHERE trim(col1) <> '' ORDER BY col1 asc,Date_Created,_id asc LIMIT ",
                sb);
        sb.append(this.limit);
        String query = sb.toString();
        Cursor cursor = database.baseAdapter.rawQueryDb(query);
        if (cursor != null) {
            cursor.moveToFirst();
            Log.i("FileDbAdapter", "benchmarkLimit- Cursor count : " + cursor.getCount());
        }
        cursor.close();
        // The elapsed time covers building the SQL, running it and moving to the first row.
        return Long.valueOf(System.currentTimeMillis() - currentTimeMillis);
    }
}
