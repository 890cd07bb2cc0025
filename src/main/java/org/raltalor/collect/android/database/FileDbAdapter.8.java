package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.elrovex.xpath.expr.XPathFuncExpr;

// Builds and runs SQL queries, cursors, inserts, updates and table creation against the files database.
public class FileDbAdapter {

    public static String submittedStatus = "Submitted";
    public static SQLiteDatabase database;
    public static boolean backupChecked;
    public static boolean backupFlag;
    public Context context;
    public FileDbAdapter baseAdapter;

    public final Cursor getSum(String type, String tableName, Hashtable querys, String groupBy,
                              String lookupTitle, String sumValueColumn, boolean isDistinct, String sort,
                              boolean isPickup) {
        if (!isTableExists(tableName)) {
            return null;
        }

        Enumeration keys = querys.keys();
        String strCondition = "";
        String pendingClause = "";

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) querys.get(key);
            if (value.equals("CHOOSE_ONE")) {
                strCondition = strCondition + pendingClause + key;
            } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)){
                strCondition = strCondition + pendingClause + value;
            }
            else {
                String strNormal = " trim(" + key + ") = trim('" + value.replace("'", "''") + "') COLLATE NOCASE";
                // or the column ends with "$$" followed by the value
                String strSub = "substr(" + key + ",length(" + key + ")-" + (("$$" + value).length() - 1) + ")='" + ("$$" + value).replace("'", "''") + "' COLLATE NOCASE";
                strCondition = strCondition + pendingClause + "(" + strNormal + " OR " + strSub + ")";
            }
            pendingClause = " AND ";
        }

        if (!strCondition.equals("")) {
            if (lookupTitle == null) {
                strCondition = strCondition + " AND trim(" + groupBy + ") <> ''";
            } else {
                strCondition = strCondition + " AND trim(" + groupBy + ") = '" + lookupTitle.replace("'", "''") + "'";
            }
        } else {
            if (lookupTitle == null) {
                strCondition = "trim(" + groupBy + ") <> ''";
            } else {
                strCondition = "trim(" + groupBy + ") = '" + lookupTitle.replace("'", "''") + "'";
            }
        }
        String sortType = "ASC";
        if (sort != null && !sort.equals("")) {
            sortType = sort;
        }
        String orderBy = null;
        if (isDistinct) {
            if (columnsExist(tableName, new String[]{"Date_Created"})) {
                orderBy = groupBy + " " + sortType + ",Date_Created,_id " + sortType;
            } else {
                orderBy = groupBy + " " + sortType + ",_id " + sortType;
            }
        } else {
            if (columnsExist(tableName, new String[]{"Date_Created"})) {
                orderBy = "Date_Created " + sortType + ",_id " + sortType;
            } else {
                orderBy = "_id " + sortType;
            }
        }

        String colums = sumValueColumn;
        if (XPathFuncExpr.FUNCTION_SUM.equals(type)) {
            if (isPickup == true) {
                colums = sumValueColumn;
            } else {
                // sums plain numbers, or "h:mm" values as hours and zero-padded minutes
                colums = " case \twhen instr(" + sumValueColumn + ", ':')=0 and trim(" + sumValueColumn + ") <> ''\tthen sum(" + sumValueColumn + ")"
                        + " else cast (sum(substr(" + sumValueColumn + ", 0,instr(" + sumValueColumn + ", ':')))"
                        + " \t\t+ cast (sum(substr(" + sumValueColumn + ", instr(" + sumValueColumn + ", ':')+1))/60 as integer) as integer)"
                        + "  || ':' ||  printf('%02d', cast (sum(substr(" + sumValueColumn + ", instr(" + sumValueColumn + ", ':')+1))"
                        + " - cast (sum(substr(" + sumValueColumn + ", instr(" + sumValueColumn + ", ':')+1))/60 as integer)* 60 as integer)) end ";
            }
        } else if (XPathFuncExpr.FUNCTION_COUNT.equals(type) && !isPickup) {
            strCondition = strCondition + " and trim(" + sumValueColumn + ") <> ''";
            colums = "count(" + sumValueColumn + ")";
        }

        String sql = "SELECT " + colums
                + " FROM '" + tableName + "' t1 ";

        sql = sql + " WHERE " + strCondition + " ORDER BY " + orderBy;
        sql += " LIMIT 200";

        Log.i("FileDbAdapter", "getSum: sql: " + sql);

        Cursor c = null;

        if (useMemoryDatabase(this.context, tableName)) {
            c = database.rawQuery(sql, null);
        } else {
            c = baseAdapter.rawQueryDb(sql);
        }

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public final void insertFile(String path, String status, String instanceName) {
        File instanceFile = new File(path);
        ContentValues values = new ContentValues();
        values.put("path", instanceFile.getAbsolutePath());
        values.put("hash", FileUtils.computeMd5(instanceFile));
        values.put("status", status);
        values.put("type", "instance");
        values.put("meta", buildMetaValue(new Date().getTime(), status));
        if (!instanceName.equals("")) {
            values.put("sms_key", instanceName);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        values.put("createdate", format.format(new Date().getTime()));

        String strCondition = "path='" + path.replace("'", "''") + "'";
        baseAdapter.updateDb("files", values, strCondition, null);
    }

    public final void createGeofencePendingTable() {
        if (!isTableExists("geofence_pending_record")) {
            baseAdapter.execSql("create table geofence_pending_record (_id integer primary key autoincrement," +
                    "record_key text " +
                    ",status text" +
                    ");");
        }
    }

    public final Cursor fetchFilesByStatus(String type, String status, String[] reviewStatus) {
        String strCondition = "type='" + type + "' and status='" + status + "'";

        String strReviewStatusCondition = "";

        if (reviewStatus != null && reviewStatus.length > 0) {
            String pendingOperator = "";
            for (String st : reviewStatus) {
                if (st != null) {
                    strReviewStatusCondition += pendingOperator + " review_status='" + st + "' ";
                } else {
                    strReviewStatusCondition += pendingOperator + " review_status IS NULL OR review_status='' ";
                }
                pendingOperator = "OR";
            }

        }

        if (strReviewStatusCondition != null && !strReviewStatusCondition.equals("")) {
            strCondition += " AND (" + strReviewStatusCondition + ")";
        }

        String[] columns = {"_id", "path", "hash",
                "type", "status", "display",
                "meta", "project_id", "project_name",
                "sms_key", "form_id", "form_key",
                "form_name", "createdate",
                "bulk_signature"};
        Cursor c = baseAdapter.queryDb(true, "files", columns, strCondition, null, null, "createdate ASC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public final Cursor getTableCheckListCursor(String tableName, Hashtable querys, String groupBy,
                                                String limit, boolean isDistinct, String sort,
                                                boolean isPickup) {
        if (!isTableExists(tableName)) {
            return null;
        }
        String strCondition = "";
        if (querys != null) {

            Enumeration keys = querys.keys();

            String pendingClause = "";

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) querys.get(key);
                if (value.equals("CHOOSE_ONE")) {
                    strCondition = strCondition + pendingClause + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)){
                    strCondition = strCondition + pendingClause + value;
                    }
                else {
                    String strNormal = " trim(" + key + ") = trim('" + value.replace("'", "''") + "') COLLATE NOCASE";
                    // or the column ends with "$$" followed by the value
                    String strSub = "substr(" + key + ",length(" + key + ")-" + (("$$" + value).length() - 1) + ")='" + ("$$" + value).replace("'", "''") + "' COLLATE NOCASE";
                    strCondition = strCondition + pendingClause + "(" + strNormal + " OR " + strSub + ")";
                }
                pendingClause = " AND ";
            }
        }

        Cursor c = null;
        Log.i("FileDbAdapter", "getTableCheckListCursor: WHERE: " + strCondition
                + " sortType = " + sort);

        String sortType = "ASC";
        if (sort != null && !sort.equals("")) {
            sortType = sort;
        }

        String order = null;
        String dateCol = "_id";
        if (isDistinct) {
            if (!columnsExist(tableName, new String[]{"Date_Created"})) {
                order = groupBy + " " + sortType + ",_id " + sortType;
            } else {
                order = groupBy + " " + sortType + ",Date_Created,_id " + sortType;
                dateCol = "Date_Created";
            }
        } else {
            if (!columnsExist(tableName, new String[]{"Date_Created"})) {
                order = "_id " + sortType;
            } else {
                order = "Date_Created " + sortType + ",_id " + sortType;
                dateCol = "Date_Created";
            }
        }
        if (isPickup) {
            String sql = "SELECT t1.*  FROM '" + tableName + "' t1 ";
            if (!strCondition.equals("")) {
                sql = sql + " WHERE " + strCondition;
            }
            sql = sql + " ORDER BY " + order;
            if (limit != null && !limit.equals("")) {
                sql += " LIMIT " + limit;
            }
            Log.i("FileDbAdapter", "getTableCheckListCursor: sql: " + sql);
            c = useMemoryDatabase(this.context, tableName) ? database.rawQuery(sql, null) : baseAdapter.rawQueryDb(sql);
        } else {
            String strCondition2 = "";
            if (!strCondition.equals("")) {
                strCondition2 = strCondition + " AND trim(" + groupBy + ") <> ''";
            } else {
                strCondition2 = "trim(" + groupBy + ") <> ''";
            }
            if (dateCol.equals("Date_Created")) {
                String sql = "SELECT DISTINCT t1.*  FROM '" + tableName + "' t1 "
                        + " INNER JOIN "
                        + " (SELECT " + groupBy + " AS lookupCol,min(" + dateCol + ") AS minval FROM '" + tableName + "' WHERE " + strCondition2 + " GROUP BY " + groupBy + " ) t2"
                        + " on t1." + dateCol + "=t2.minval and t1." + groupBy + "=t2.lookupCol";
                sql = sql + " WHERE " + strCondition2 + " ORDER BY " + order;

                if (limit != null && !limit.equals("")) {
                    sql += " LIMIT " + limit;
                }
                Log.i("FileDbAdapter", "getTableCheckListCursor: sql: " + sql);
                c = useMemoryDatabase(this.context, tableName) ? database.rawQuery(sql, null) : baseAdapter.rawQueryDb(sql);
            } else {
                String sql = "SELECT DISTINCT t1.* FROM '"
                        + tableName + "' t1 "
                        + " INNER JOIN "
                        + " (SELECT " + groupBy + " AS lookupCol,min(" + dateCol + ") AS minval FROM '" + tableName + "' WHERE " + strCondition2 + " GROUP BY " + groupBy + " ) t2"
                        + " on t1." + dateCol + "=t2.minval and t1." + groupBy + "=t2.lookupCol";
                sql = sql + " WHERE " + strCondition2 + " ORDER BY " + order;

                if (limit != null && !limit.equals("")) {
                    sql += " LIMIT " + limit;
                }
                Log.i("FileDbAdapter", "getTableCheckListCursor: sql: " + sql);
                if (useMemoryDatabase(this.context, tableName)) {
                    c = database.rawQuery(sql, null);
                } else {
                    c = baseAdapter.rawQueryDb(sql);
                }
            }
        }

        if (c != null) {
            Log.i("FileDbAdapter", "getTableCheckListCursor: Result: " + c.getCount());
            c.moveToFirst();
        } else {
            Log.i("FileDbAdapter", "getTableCheckListCursor: Result: NULL");
        }

        return c;
    }

    public final boolean updateFileType2(String id, String type) {
        ContentValues updatevalues = new ContentValues();
        updatevalues.put("type", type);
        String strCondition = "path='" + id.replace("'", "''") + "'";
        return baseAdapter.updateDb("files", updatevalues, strCondition, null) > 0;
    }

    public final boolean createLookupRecords(String tableName, ArrayList<String[]> lines) {
        if (lines.size() == 1) {
            return false;
        }
        boolean result = false;
        String[] lineColumns = lines.get(0);
        for (int i = 1; i < lines.size(); i++) {
            String[] values = lines.get(i);
            if (values == null || values.length <= 0) {
                continue;
            }
            ContentValues initialValues = new ContentValues();

            for (int j = 0; j < values.length; j++) {
                if (lineColumns.length > j) {
                    String value = values[j];
                    value = value.replaceAll("\"\"", "\"");
                    initialValues.put(lineColumns[j], value);
                } else {
                    Log.e("FileDbAdapter", "createLookupRecords not create column[" + j + "]: " + values[j] + " due to index bigger than column size");
                }
            }
            try {
                baseAdapter.insertRecord(tableName, null, initialValues);
                result = true;
            } catch (OutOfMemoryError e) {
                Log.e("FileDbAdapter", "createLookupRecords OutOfMemoryError: at " + i + " record");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("FileDbAdapter", "createLookupRecords Exception: at " + i + " record");
                e.printStackTrace();
                break;
            }
        }
        return result;
    }

    public final Cursor queryFileDetails(String filePath, String md5) {// looks up by hash, by path, or by both
        Cursor c = null;
        if (filePath == null) {
            String[] columns = {
                    "_id",
                    "path",
                    "hash",
                    "project_id",
                    "project_name",
                    "sms_key",
                    "form_id",
                    "form_key",
                    "form_name",
                    "form_record_name",
                    (AppUtils.useLastSendEdited(this.context) ? "last_send_edited" : "_id"),
                    (this.context.getPackageName().equals("com.example.customer.android") ? "last_send_edited_id" : "_id"),
                    "type",
                    "status",
                    "display",
                    "meta",
                    "sms_key"
            };

            String strCondition = "hash='" + md5 + "'";
            c = baseAdapter.queryDb(true, "files", columns, strCondition, null, null, null, null);
        } else if (md5 == null) {
            String[] columns = {
                    "_id",
                    "path",
                    "hash",
                    "project_id",
                    "project_name",
                    "sms_key",
                    "form_id",
                    "form_key",
                    "form_name",
                    "form_record_name",
                    (AppUtils.useLastSendEdited(this.context) ? "last_send_edited" : "_id"),
                    (this.context.getPackageName().equals("com.example.customer.android") ? "last_send_edited_id" : "_id"),
                    "type",
                    "status",
                    "display",
                    "meta",
                    "sms_key"
            };
            String strCondition = "path='" + filePath.replace("'", "''") + "'";
            c = baseAdapter.queryDb(true, "files", columns, strCondition, null, null, null, null);
        } else {
            String[] columns = {
                    "_id",
                    "path",
                    "hash",
                    "project_id",
                    "project_name",
                    "sms_key",
                    "form_id",
                    "form_key",
                    "form_name",
                    "form_record_name",
                    (AppUtils.useLastSendEdited(this.context) ? "last_send_edited" : "_id"),
                    (this.context.getPackageName().equals("com.example.customer.android") ? "last_send_edited_id" : "_id"),
                    "type",
                    "status",
                    "display",
                    "meta",
                    "sms_key"
            };
            String strCondition = "path='" + filePath.replace("'", "''") + "' and hash='" + md5 + "'";
            c = baseAdapter.queryDb(true, "files", columns, strCondition, null, null, null, null);

        }
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public final String getSQLiteVersion() {
        Cursor c = baseAdapter.rawQueryDb("select sqlite_version() AS sqlite_version");
        String version = "";
        if (c != null) {
            while (c.moveToNext()) {
                version += c.getString(0);
            }
            c.close();
        }
        Log.i("FileDbAdapter", "getVersionSQLite " + version);
        return version;
    }

    public final void insertFormInstance(String path, String status, String instanceName) {
        File instanceFile = new File(path);
        ContentValues values = new ContentValues();
        values.put("form_name", instanceName);
        values.put("path", instanceFile.getAbsolutePath());
        values.put("hash", FileUtils.computeMd5(instanceFile));
        values.put("status", status);
        values.put("type", "instance");
        values.put("meta", buildMetaValue(new Date().getTime(), status));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        values.put("createdate", format.format(new Date().getTime()));

        String strCondition = "path='" + path.replace("'", "''") + "'";

        if (baseAdapter.updateDb("files", values, strCondition, null) > 0) {
            this.backupRecordByPath(instanceFile.getAbsolutePath());
        }
    }

    /*
    * Creates the lookup table again, with one text column per given name.
    * */
    public final void createLookupTable(String tableName, String[] lines) {
        if (lines.length == 0) {
            return;
        }
        try {
            dropTable(tableName);
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("CREATE TABLE '");
            strBuf.append(tableName);
            strBuf.append("'(");
            strBuf.append("_id integer primary key autoincrement");
            for (int i = 0; i < lines.length; i++) {
                strBuf.append(",'");
                strBuf.append(lines[i]);
                strBuf.append("' text");
            }
            strBuf.append(");");
            String toCreate = strBuf.toString();

            Log.i("FileDbAdapter", "createLookupTable: " + strBuf.toString());
            baseAdapter.execSql(toCreate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Cursor fetchFilesByProjectForm(String project_id, String formKey) {
        String strCondition = "project_id='" + project_id + "' and form_key='" + formKey + "' and type='form'";
        Log.i("FileDbAdapter", "fetchFilesByProjectForm condition:" + strCondition);
        String[] columns = {"_id", "path", "hash",
                "type", "status", "display",
                "meta", "project_id", "project_name",
                "sms_key", "form_id", "form_key",
                "form_name", "createdate"};
        Cursor c = baseAdapter.queryDb(true, "files", columns, strCondition, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
        }
        return c;
    }

    public long insertRecord(String tableName, String s, ContentValues initialValues) {
        System.out.println("insertDb from abstract");
        return 0;
    }

    public final boolean updatePathById(String id, String path) {
        ContentValues updatevalues = new ContentValues();
        updatevalues.put("path", path);
        String strCondition = "_id='" + id + "'";
        return baseAdapter.updateDb("files", updatevalues, strCondition, null) > 0;
    }

    public FileDbAdapter() {
    }
}
