package org.raltalor.collect.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CsvReader;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.elrovex.xpath.expr.XPathFuncExpr;

public class FileDbAdapter {
    public static String addedStatus = "Added";
    public static String submittedStatus = "Submitted";
    public static SQLiteDatabase lookupDatabase;

    public Context context;
    public FileDbAdapter baseAdapter;

    public final void deleteOrphanFormsAndFiles(ArrayList<String> orphanForms) {
        Cursor cursor = null;
        try {
            cursor = this.queryFilesByTypeAndStatus("form", null, null);
            while (!cursor.isAfterLast()) {
                try {
                    String projectId = cursor.getString(cursor.getColumnIndex("project_id"));
                    String formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    String xmlFile = cursor.getString(cursor.getColumnIndex("path"));
                    String formName = cursor.getString(cursor.getColumnIndex("form_name"));
                    File xml = new File(xmlFile);
                    if (!xml.exists()) {
                        if (orphanForms != null) {
                            if (!orphanForms.contains(formName)) {
                                orphanForms.add(formName);
                            }
                        } else {
                            orphanForms = new ArrayList<>();
                            orphanForms.add(formName);
                        }
                        this.deleteFormFiles(projectId, formId);
                    }
                } catch (Exception ex) {
                    // skip records that cannot be read or deleted
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // delete orphan in forms folder
        ArrayList<String> files = FileUtils.listFilePaths(AppPaths.StoragePaths.formsDir);
        if (files != null) {
            String fileName = null;
            Iterator<String> i = files.iterator();
            while (i.hasNext()) {
                fileName = i.next();
                if (fileName.contains(".db")) {
                    continue;
                }

                cursor = this.queryFileDetails(fileName, null);
                if (cursor.getCount() == 0) {
                    if (!new File(fileName).delete()) {
                        Log.i("FileDbAdapter", "Failed to delete " + fileName);
                    } else {
                        String baseName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.lastIndexOf("."));
                        FileUtils.deleteFolder(AppPaths.StoragePaths.cacheDir+baseName);
                        File dbFile = new File(AppPaths.StoragePaths.cacheDir+baseName+".formdef");
                        if (dbFile.exists() && !dbFile.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + AppPaths.StoragePaths.cacheDir+baseName+".formdef");
                        }
                        //delete formdef/rmb/ini file for related form.
                        Log.i("FileDbAdapter", "deleteOrphanFormsAndFiles delete formdef/rmb/ini file for " + baseName);
                        File fRmb = new File(AppPaths.StoragePaths.cacheDir+baseName+".formdef_rmb");
                        if (fRmb.exists() && !fRmb.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fRmb: " + fRmb.getAbsolutePath());
                        }
                        File fIni = new File(AppPaths.StoragePaths.cacheDir+baseName+".inixml");
                        if (fIni.exists() && !fIni.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fini: " + fIni.getAbsolutePath());
                        }

                        File dbFile2 = new File(AppPaths.StoragePaths.formsDir+baseName+".db");
                        if (dbFile2.exists() && !dbFile2.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + AppPaths.StoragePaths.formsDir+baseName+".db");
                        }
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public final Cursor getDispatchStatusCursor(String recordKey) {
        Cursor cursor = null;
        if (!StringUtils.isNullOrEmpty(recordKey)) {
            String where = "record_key='" + recordKey.replace("'", "''") + "'";
            cursor = baseAdapter.queryDb(true, "dispatch_status", null, where,
                    null, null, "_id ASC", null);
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final boolean renameTable(String tableNameNew) {
        boolean successfully = false;
        if (this.isTableExists("_lookuptemp")) {
            String sql = "alter table '" + "_lookuptemp" + "' rename to '" + tableNameNew + "'";
            baseAdapter.execSql(sql);
            successfully = isTableExists(tableNameNew);
        }
        Log.i("FileDbAdapter", "renameTable '_lookuptemp' to '" + tableNameNew + "' " + successfully);
        return successfully;
    }

    public void beginTransaction2() {
        if (this.baseAdapter != null) {
            baseAdapter.beginTransaction2();
            backupChecked = true;
        }
    }


    public void commitTransaction() {
        if (this.baseAdapter != null) {
            baseAdapter.commitTransaction();
        }
    }

    public static boolean backupChecked;

    public void clearCache() {
        if (this.baseAdapter != null) {
            baseAdapter.clearCache();
            backupChecked = false;
        }
    }


    public final void deleteSendLog(long fileId, String filePath) {
        Log.i("FileDbAdapter", "deleteSendLog fileId: " + fileId + " filePath:" + filePath);
        String where = null;
        String[] whereArgs = null;
        if (fileId > 0) {
            where = "file_id=" + fileId;
        } else {
            where = "file_path=?";
            whereArgs = new String[]{filePath};
        }
        baseAdapter.deleteDb("send_log", where, whereArgs);
    }

    public final void deletePendingFormFiles(String projectId, String formId) {
        String where = "project_id=? AND form_id=? AND type='form_pending'";
        baseAdapter.deleteDb("files", where, new String[]{projectId, formId});
    }

    public final Cursor getGeofenceCursor(String geofenceKey) {
        String where = null;
        where = "geofenceKey = '" + (geofenceKey == null ? null : geofenceKey.replace("'", "''")) + "'";
        Cursor cursor = baseAdapter.queryDb(true,
                "enter_geofence", null, where, null, null,
                "date DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void restoreLookupTable() {
        try {
            if(!FileUtils.isStorageReady()) {
                return;
            }

            ArrayList<String> files = FileUtils.listFilePaths(AppPaths.StoragePaths.lookupDir);
            if (files != null) {
                String fileName = null;
                String fileExt = "";
                String tableName = "";
                Iterator<String> i = files.iterator();
                while (i.hasNext()) {
                    LineNumberReader lnr = null;
                    fileName = i.next();
                    fileExt = "";
                    int extIndex = fileName.lastIndexOf(".");
                    int idx2 = fileName.lastIndexOf("/");
                    if (extIndex != -1) {
                        fileExt = fileName.substring(extIndex, fileName.length());
                    }
                    tableName = fileName.substring(idx2 + 1, extIndex);
                    boolean tableExisted = this.isTableExists(tableName);
                    if (tableExisted) {
                        Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable EXISTED tableName: "
                                + tableName);
                        continue;
                    }
                    Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable tableName: "
                            + tableName);

                    if (fileExt.equals(".csv")) {
                        lnr = new LineNumberReader(new FileReader(new File(
                                fileName)));
                        lnr.skip(Long.MAX_VALUE);
                        Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable line count: "
                                + lnr.getLineNumber());
                        int total = lnr.getLineNumber();
                        lnr.close();
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(new FileInputStream(
                                        new File(fileName))));
                        CsvReader reader = new CsvReader(br);


                        try {
                            this.beginTransaction2();
                            String[] csv = null;
                            int count = 0;
                            ArrayList<String[]> dataLines = null;
                            String[] columns = null;

                            do {
                                count++;
                                csv = reader.readNext();
                                if (csv == null) {
                                    break;
                                }

                                if (count == 1) {
                                    //create table
                                    this.createLookupTable(tableName, csv);
                                    columns = csv;
                                } else {
                                    //insert data row by row
                                    dataLines = new ArrayList<String[]>();
                                    dataLines.add(columns);
                                    dataLines.add(csv);

                                    this.createLookupRecords(
                                            ("'" + tableName + "'"), dataLines);


                                    if (count % 10 == 0 || count == total) {
                                        Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords at: " + count);
                                    }
                                }
                            } while (true);
                            Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords total: " + (total - 1));
                            this.commitTransaction();
                        } finally {
                            this.clearCache();
                        }

                    }
                }
            }
        } catch (Error e) {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Error: ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Exception: ");
            e.printStackTrace();
        }
    }

    public final Cursor getExactLookupCursorWithId(String tableName, int id, Hashtable filters, String column,
            String value, String limit, boolean orderByColumn, String sortOrder, boolean trimValues) {
        String order = sortOrder;
        if (!isTableExists(tableName)) {
            return null;
        }
        String filterWhere;
        if (filters != null) {
            Enumeration enumeration = filters.keys();
            filterWhere = "";
            String separator = "";
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                String filterValue = (String) filters.get(key);
                if (filterValue.equals("CHOOSE_ONE")) {
                    filterWhere = filterWhere + separator + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    filterWhere = filterWhere + separator + filterValue;
                } else {
                    // match the trimmed value or a value ending with "$$" + filter value
                    filterWhere = filterWhere + separator + "("
                            + " trim(" + key + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE"
                            + " OR substr(" + key + ",length(" + key + ")-" + ("$$".concat(filterValue).length() - 1)
                            + ")='" + "$$".concat(filterValue).replace("'", "''") + "' COLLATE NOCASE"
                            + ")";
                }
                separator = " AND ";
            }
        } else {
            filterWhere = "";
        }
        String where;
        if (!filterWhere.equals("")) {
            if (trimValues) {
                where = filterWhere + " AND _id = " + id + " AND trim(" + column + ") = trim('" + value.replace("'", "''")
                        + "') COLLATE NOCASE";
            } else {
                where = filterWhere + " AND _id = " + id + " AND (" + column + ") = ('" + value.replace("'", "''")
                        + "') COLLATE NOCASE";
            }
        } else if (trimValues) {
            where = "_id = " + id + " AND trim(" + column + ") = trim('" + value.replace("'", "''") + "') COLLATE NOCASE";
        } else {
            where = "_id = " + id + " AND (" + column + ") = ('" + value.replace("'", "''") + "') COLLATE NOCASE";
        }
        Log.i("FileDbAdapter", "getExactLookupCursor with id: WHERE: " + where);
        if (sortOrder == null || sortOrder.equals("")) {
            order = "ASC";
        }
        String orderBy;
        if (orderByColumn) {
            orderBy = column + " " + order;
        } else if (hasColumns(tableName, new String[]{"Date_Created"})) {
            orderBy = "Date_Created " + order + ",_id " + order;
        } else {
            orderBy = "_id ".concat(order);
        }
        Cursor cursor;
        if (isInLookupDatabase(context, tableName)) {
            cursor = lookupDatabase.query(true, "'" + tableName + "'", null, where, null, null, null, orderBy, limit);
        } else {
            cursor = baseAdapter.queryDb(true, "'" + tableName + "'", null, where, null, null, orderBy, limit);
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void restoreDatabasesFromFolder(String folderPath) {
        Cursor cursor = null;
        int successCount = 0;
        try {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder folder: " + folderPath);
            if (!FileUtils.isStorageReady()) {
                return;
            }
            ArrayList<String> files = FileUtils.listFilePaths(folderPath);
            if (files != null) {
                String filePath = null;
                String fileExt = "";
                Iterator<String> i = files.iterator();
                while (i.hasNext()) {
                    filePath = i.next();
                    fileExt = "";
                    int extIndex = filePath.lastIndexOf(".");
                    if (extIndex != -1) {
                        fileExt = filePath.substring(extIndex, filePath.length());
                    }
                    File f = new File(filePath);
                    if (f.isDirectory()) {
                        restoreDatabasesFromFolder(filePath);
                        continue;
                    }
                    if (!fileExt.equals(".db")) {
                        continue;
                    }

                    String xmlFile = filePath.substring(0, extIndex) + ".xml";

                    cursor = this.queryFileDetails(xmlFile, null);
                    if (cursor.getCount() > 0) {
                        Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record existed: " + xmlFile);
                    } else {
                        Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record recovered:" + xmlFile);
                        successCount = this.restoreFileToTable(filePath, "files");
                    }
                    cursor.close();
                }
            }

            Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder successCount:" + successCount);
        } catch (Error e) {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Error: ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Exception: ");
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    public final Cursor getExactLookupCursor(String tableName, Hashtable filters, String column, String value,
            String limit, boolean orderByColumn, String sortOrder, boolean chooseOneLookup, boolean trimValues) {
        if (!isTableExists(tableName)) {
            return null;
        }
        String filterWhere = "";
        if (filters != null) {
            Enumeration enumeration = filters.keys();
            String separator = "";
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                String filterValue = (String) filters.get(key);
                if (filterValue.equals("CHOOSE_ONE")) {
                    filterWhere = filterWhere + separator + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    filterWhere = filterWhere + separator + filterValue;
                } else {
                    // match the trimmed value or a value ending with "$$" + filter value
                    filterWhere = filterWhere + separator + "("
                            + " trim(" + key + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE"
                            + " OR substr(" + key + ",length(" + key + ")-" + ("$$".concat(filterValue).length() - 1)
                            + ")='" + "$$".concat(filterValue).replace("'", "''") + "' COLLATE NOCASE"
                            + ")";
                }
                separator = " AND ";
            }
        }
        String where;
        if (chooseOneLookup) {
            String valueCondition = " trim(" + column + ") = trim('" + value.replace("'", "''") + "') COLLATE NOCASE"
                    + " OR substr(" + column + ",length(" + column + ")-" + ("$$".concat(value).length() - 1)
                    + ")='" + "$$".concat(value).replace("'", "''") + "' COLLATE NOCASE";
            where = filterWhere + (!filterWhere.equals("") ? " AND " : "") + "(" + valueCondition + ")";
            Log.i("FileDbAdapter", "getExactLookupCursor isChooseOneLookup: " + where);
        } else if (!filterWhere.equals("")) {
            if (trimValues) {
                where = filterWhere + " AND trim(" + column + ") = trim('" + value.replace("'", "''")
                        + "') COLLATE NOCASE";
            } else {
                where = filterWhere + " AND (" + column + ") = ('" + value.replace("'", "''") + "') COLLATE NOCASE";
            }
        } else if (trimValues) {
            where = " trim(" + column + ") = trim('" + value.replace("'", "''") + "') COLLATE NOCASE";
        } else {
            where = " (" + column + ") = ('" + value.replace("'", "''") + "') COLLATE NOCASE";
        }
        Log.i("FileDbAdapter", "getExactLookupCursor 2: WHERE: " + where);
        String order = sortOrder;
        if (sortOrder == null || sortOrder.equals("")) {
            order = "ASC";
        }
        String minColumn = "_id";
        String orderBy;
        if (orderByColumn) {
            if (!hasColumns(tableName, new String[]{"Date_Created"})) {
                orderBy = column + " " + order + ",_id " + order;
            } else {
                orderBy = column + " " + order + ",Date_Created " + order + ",_id " + order;
                minColumn = "Date_Created";
            }
        } else if (!hasColumns(tableName, new String[]{"Date_Created"})) {
            orderBy = "_id ".concat(order);
        } else {
            orderBy = "Date_Created " + order + ",_id " + order;
            minColumn = "Date_Created";
        }
        // keep only the first row (by minColumn) of each distinct lookup value
        String sql = "SELECT DISTINCT t1.* FROM '" + tableName + "' t1 " + " INNER JOIN "
                + " (SELECT " + column + " AS lookupCol,min(" + minColumn
                + ") AS minval FROM '" + tableName + "' WHERE " + where
                + " GROUP BY " + column + " ) t2"
                + " on t1." + minColumn + "=t2.minval and t1." + column + "=t2.lookupCol"
                + " WHERE " + where + " ORDER BY " + orderBy;
        if (limit != null && !limit.equals("")) {
            sql = sql + " LIMIT " + limit;
        }
        Log.i("FileDbAdapter", "ZD #90099 " + sql);
        Cursor cursor;
        if (isInLookupDatabase(context, tableName)) {
            cursor = lookupDatabase.rawQuery(sql, null);
        } else {
            cursor = baseAdapter.rawQueryDb(sql);
        }
        if (cursor != null) {
            cursor.moveToFirst();
            Log.i("FileDbAdapter", "ZD #90099 Cursor count" + cursor.getCount());
        } else {
            Log.i("FileDbAdapter", "ZD #90099 Cursor is null");
        }
        return cursor;
    }

}
