/* Stand-in for SQLCipher for Android's SQLiteQueryBuilder (not served): builds the same SQL as the platform's. */
package net.zetetic.database.sqlcipher;

public class SQLiteQueryBuilder {
    public static String buildQueryString(boolean distinct, String tables, String[] columns, String where,
            String groupBy, String having, String orderBy, String limit) {
        return android.database.sqlite.SQLiteQueryBuilder.buildQueryString(distinct, tables, columns, where,
                groupBy, having, orderBy, limit);
    }
}
