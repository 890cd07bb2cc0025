package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvorio.doforms.android.utilities.Config;
import com.renvorio.doforms.android.utilities.CsvReader;
import com.renvorio.doforms.android.utilities.Geofence;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.TextUtils2;
import org.raltalor.collect.android.utilities.FileUtils;
import storage.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.elrovex.xpath.expr.XPathFuncExpr;

public class FileDbAdapter {

    private static final String TAG = "FileDbAdapter";

    public static String addedStatus = "Added";

    public static String statusSaved = "Saved";

    public static String submittedStatus = "Submitted";

    public static SQLiteDatabase database;

    public static boolean backupChecked;

    public static boolean backupFlag;

    public Context context;

    public FileDbAdapter baseAdapter;

    public final int restoreFileToTable(String fileName, String tableName) {

        String[] columnNames;
        String[] columnValues;
        int n = 0;
        ContentValues recordValues;

        try {
            File file = new File(fileName);
            if (!file.exists()) {
                return 0;
            }
            BufferedReader buffer = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(fileName))));

            CsvReader reader = new CsvReader(buffer);

            // First line holds the column names, second line the values
            columnNames = reader.readNext();

            if (columnNames == null) {
                return 0;
            }

            columnValues = reader.readNext();

            recordValues = new ContentValues();

            if (columnValues == null) {
                return 0;
            }
            for (int x=0;x<columnValues.length;x++) {
            	Log.i(TAG,"restoreFileToTable columnName[" + x + "]:" + columnNames[x] + " = " + columnValues[x]);
            	if (! columnValues[x].equals("null"))
            		recordValues.put(columnNames[x], columnValues[x]);
            }
            try {
            	baseAdapter.insertRecord(tableName, null, recordValues);
            	n = 1;
            } catch (Exception e) {
            	Log.e(TAG, "restoreFileToTable Caught SQLiteConstraitException: " + e);
            	n = 0;
            }

        } catch (Exception e) {
            Log.i(TAG, "restoreFileToTable Exception: ");
            e.printStackTrace();
            return 0;
        }

        return n;
    }

    public final void addColumn(String tableName, String column) {
    	Context localContext = context;
    	String sql;

        if (isTableExists(tableName)) {
            try {
            	// Querying a missing column throws, which leads to adding it
            	baseAdapter.queryDb(true, "'" + tableName + "'", new String[] { column },
                        null,
                        null, null, null, null);

                Log.i(TAG, "addColumnForTable column existed: '" + column + "'");

                if (useMemoryDatabase(localContext, tableName)) {
            		database.query(true, tableName, new String[] { column }, null, null, null, null, null, null);
                	Log.i(TAG, "addColumnForTable memoryDatabase column existed: '" + column + "'");
                }

            } catch (Exception e) {
                sql = "ALTER TABLE '" + tableName + "' ADD COLUMN '" + column + "'";
                baseAdapter.execSql(sql);
                Log.i(TAG, "addColumnForTable column '" + column + "' to table '" + tableName
                        + "'" + " true");

                if (useMemoryDatabase(localContext, tableName)) {
                	database.execSQL(sql);
                	Log.i(TAG, "addColumnForTable memoryDatabase column '" + column + "' to table '" + tableName
                            + "'" + " true");
                }
            }
        }
    }

    public final boolean dropTable(String tableName) {

        if (isTableExists(tableName)) {
            String sql = "drop table if exists '" + tableName + "'";
            baseAdapter.execSql(sql);
        }

        return !isTableExists(tableName);
    }
    
    public final Cursor getLookupData(String tableName,
            String mobileIdColumnName, String mobileIdValue,
            boolean useLookupOrder, String lookupSortType) {
        String sql = null;
        Cursor cursor = null;

        if (!isTableExists(tableName)) {
            return null;
        }

        final String limit = "200";
        String groupBy = null;
        String having = null;
        boolean distinct = false;
        String orderBy = null;
        String selection = null;

        String ASC = "ASC";

        if ((lookupSortType == null) || lookupSortType.equals("")) {
            lookupSortType = ASC;
        }

        if (useLookupOrder) {

            orderBy = android.device.a.B(mobileIdColumnName, " ", lookupSortType);
        } else {
            if (columnsExist(tableName, new String[] { "Date_Created" })) {
                orderBy = "Date_Created" + " " + lookupSortType + ","
                        + "_id" + " " + lookupSortType;
            } else {
                orderBy = "_id" + " " + lookupSortType;
            }

        }

        if (useMemoryDatabase(context, tableName)) {
        	selection = android.device.a.g("'", tableName, "'");
        	sql = TextUtils2.appendReplaced(mobileIdValue, "'", "''", "')", android.device.a.q("trim(",mobileIdColumnName,") = trim('"));
            cursor = database.query(distinct, selection, null, sql, null, groupBy,
                    having, orderBy, limit);
        } else {
        	selection = android.device.a.g("'", tableName, "'");
        	sql = TextUtils2.appendReplaced(mobileIdValue, "'", "''", "')", android.device.a.q("trim(",mobileIdColumnName,") = trim('"));
        	cursor = baseAdapter.queryDb(distinct, selection, null, sql, null, groupBy,
                    orderBy, limit);
        }

        if (cursor != null) {
            cursor.moveToFirst();
        }

        Log.i(TAG, "getFacingsLookupData count: " + cursor.getCount());
        
        return cursor;
    }
    
    public final void restoreMobileAccount() {
        String filename = android.device.a.k(new StringBuilder(), StoragePaths.databaseDir, "mobile.db");

        android.device.a.v("restoreMobileAccount filename:", filename, TAG);
        try {
            restoreFileToTable(filename, "mobile");
        } catch (Exception e) {
            Log.e(TAG, "restoreMobileAccount Error:");
            e.printStackTrace();
        }
    }

    public final boolean saveGeofence(Geofence currentGeofence) {
    	String whereClause;
    	long result = 0;
    	Cursor cursor = null;
    	ContentValues values = new ContentValues();
    	
    	values.put("geofence_key", currentGeofence.geofenceKey);
    	values.put("name", currentGeofence.name);
    	values.put("address", currentGeofence.address);
    	values.put("latitude", currentGeofence.latitude);
    	values.put("longitude", currentGeofence.longitude);
    	values.put("radius", currentGeofence.radius);
    	values.put("geofence_type", currentGeofence.geofenceType);
    	values.put("record_key", currentGeofence.recordKey);
    	values.put("mobile_unit_key", currentGeofence.mobileUnitKey);
    	values.put("description", currentGeofence.description);
    	
    	String escapedKey = String.valueOf(currentGeofence.geofenceKey).replace("'", "''");
    	whereClause = "geofence_key='" + escapedKey + "'";
        cursor = baseAdapter.queryDb(false, "geofence",
                null, whereClause, null, null, null, null);
    	
        // Update the geofence when it is already stored, else insert it
        if (cursor != null && cursor.getCount() > 0) {    
    		result = baseAdapter.updateDb("geofence", values, "geofence_key='" + escapedKey + "'", null);
        	if (result > 0) {
    			return true;
    		}		
    	} else {
    		result = baseAdapter.insertRecord("geofence", "", values);
        	if (result > 0) {
    			return true;
    		}	
    	}
    	return false;
    }

    
    public final Cursor getGeofenceByKey(String recordId) {
    	String selection = "";
    	Log.i(TAG, "getGeofenceByKey:" + recordId);
    	
		selection = "geofence_key = '" + String.valueOf(recordId).replace("'", "''") + "'";
        Cursor cursor = baseAdapter.queryDb(false, "geofence", null, selection, null, null, null, null);
        
        if (cursor != null && cursor.getCount() > 0) {
        	Log.i(TAG, "getGeofenceByKey: result: " + cursor.getCount());
            cursor.moveToFirst();
        } else {
        	Log.i(TAG, "getGeofenceByKey: result: NOT FOUND ");
        }
		return cursor;
    }
    
    public final void clearStripeCheckoutPending(String sessionId, String pushJson) {
    	ContentValues values = new ContentValues();
        values.put("dest_pending", 0);
        if(null == pushJson) {
        	baseAdapter.updateDb("stripe_checkout", values, "session_id=?", new String[] {sessionId});	
        } else {
        	String where = "session_id=? and push_json=?";
        	baseAdapter.updateDb("stripe_checkout", values, where, new String[] {sessionId, pushJson});	
        }

    }
    
    public final boolean insertGeofenceEvent(GeofenceEvent item) {
        ContentValues values = new ContentValues();
        values.put("geofence_key", item.geofenceKey);
        values.put("event_date", item.eventDate);
        values.put("timezone_offset", item.offset);
        values.put("event_type", item.type);
        values.put("longitude", item.longitude);
        values.put("latitude", item.latitude);
        values.put("altitude", item.altitude);
        values.put("accuracy", item.accuracy);
        values.put("mobile_unit_key", item.mobileUnitKey);
        
        long result = baseAdapter.insertRecord("geofence_event", "", values);
        
        if (result > 0) {
        	return true;
        }
        
        return false;
    }
    
    public final Cursor getAllFiles() {

        String[] columns = { "_id", "path", "hash", "type",
                "status", "display", "meta"};

        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String orderBy = null;
        boolean distinct = true;
        String limit = null;

        Cursor cursor = baseAdapter.queryDb(distinct,
                "files", columns, selection, selectionArgs, groupBy,
                orderBy, limit);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }
    
    public final Cursor getGeofenceEventList(String[] geofenceKeys) {
		String query = "";
		String sql = "";
		String queryAdd = " OR ";
		
		if (geofenceKeys != null && geofenceKeys.length > 0) {
			queryAdd = "";
			for (String geofenceKey : geofenceKeys) {
				query = com.obvovan.ptouch.sdk.printdemo.a.h(query, queryAdd, " ge.geofence_key = '",
						String.valueOf(geofenceKey).replace("'", "''"), "'");
		        queryAdd = " OR ";
			}
		}
		
        if (query == null || query.equals("")) {
        	sql = "SELECT ge.* FROM geofence_event ge ";
        } else {
        	sql = "SELECT ge.* FROM geofence_event ge " + " WHERE " + query;
        }
         
        android.device.a.v("getGeofenceEventList: ", sql, TAG);
    	
    	Cursor recordCursor = baseAdapter.rawQueryDb(sql);

        if (recordCursor != null) {
        	recordCursor.moveToFirst();
        }

        return recordCursor;
    }
    
    public final void unlockAllDispatchEntries() {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.a.c("status", "Received");

        String whereClause = "status='Downloading'";
        int n = baseAdapter.updateDb("files", values, whereClause, null);
        com.obvovan.ptouch.sdk.printdemo.a.n(n, "unlockAllDispatchEntry success:", TAG);
    }
    
    
    public final void refreshFormFiles() {

        long id;

        String path = null;
        String hash = null;

        Cursor c = null;

        if (! FileUtils.ensureDirectory(StoragePaths.formsDir))
            return;

        ArrayList<String> filepaths = FileUtils.listVisibleFilePaths(StoragePaths.formsDir);

        // go through all the files in the forms directory
        if (filepaths != null) {
            for (String filepath : filepaths) {

                hash = FileUtils.computeMd5(new File(filepath));

                c = queryFileDetails(null, hash);

                // Check if this file is in the database by hash
                if (c.getCount() > 0) {
                    // For the case that files are renamed ... keep one
                    // entry per hash

                    path = c.getString(c.getColumnIndex("path"));

                    if (!path.equals(filepath)) {
                        if (!new File(filepath).delete()) {
                            android.device.a.v("Failed to delete ", filepath, TAG);
                        }
                    }
                    c.close();
                } else {

                    c = queryFileDetails(filepath, null);

                    // If not, see if there's an entry for the path
                    if (c.getCount() > 0) {

                        id = c.getLong(c.getColumnIndex("_id"));

                        deleteFileEntry(id);
                    }
                    c.close();

                    // Insert a new record for the file
                    insertFile2(filepath, "form", "available", "", "", "", "",
                            "", "");
                }
            }
        }
        if (c != null)
            c.close();
    }
    
    public final Cursor getFormFiles() {

        String[] columns = { "_id", "path", "hash", "type",
                "status", "display", "meta",
                "project_id", "form_id", "form_name",
                "form_key" };

        String selection = "type='form'";
        String[] selectionArgs = null;
        String groupBy = "form_key";
        String orderBy = null;
        boolean distinct = true;
        String limit = null;

        Cursor cursor = baseAdapter.queryDb(distinct,
                "files", columns, selection, selectionArgs, groupBy,
                orderBy, limit);
        
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }
    
    public final Cursor getGeofencesByType(List<String> geofenceTypes) {
		String query = "";
		String queryAdd = " OR ";
		
		if (geofenceTypes != null && geofenceTypes.size() > 0) {
			queryAdd = "";
			for (String geofenceType : geofenceTypes) {
				query = com.obvovan.ptouch.sdk.printdemo.a.h(query, queryAdd, " geofence_type = '",
						String.valueOf(geofenceType).replace("'", "''"), "'");
		        queryAdd = " OR ";
			}
		}
    	Cursor recordCursor = baseAdapter.queryDb(true,
                "geofence", null, query, null, null, null, null);

        if (recordCursor != null) {
        	recordCursor.moveToFirst();
        }

        return recordCursor;
    }
    
    public final boolean unlockDispatchEntry(String recordId) {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.a.c("status", "Received");

        String whereClause = android.device.a.g("_id='", String.valueOf(recordId).replace("'", "''"), "'");
        if (baseAdapter.updateDb("files", values, whereClause, null) > 0) {
            return true;
        }

        return false;
    }
    
    public final void addSendLog(long file_id, String filePath, String lastErrorCode ) {
		Log.i(TAG,"addSendLog fileId: " + file_id + " filePath: " + filePath + " errorCode: " + lastErrorCode);
    	ContentValues values;
    	
    	values = new ContentValues();
        values.put("file_id", file_id);
        values.put("file_path", filePath);
        values.put("last_error_code", lastErrorCode);
        values.put("retry_count", 1);
    	baseAdapter.insertRecord("send_log", "", values);
    }
    
    public final Cursor getPendingFiles() {

        String[] columns = { "_id", "path", "hash", "type",
        		"status", "display", "meta",
                "project_id", "form_id", "form_name",
        		"sms_key", "createdate"};

        String selection = "type='pending' OR type='pending_locked' OR type='pending_for_geofence' OR type='pending_for_geofence_locked' OR type='pending_modify' OR type='pending_send_status' OR type='pending_send_gps'";
        String[] selectionArgs = null;
        String groupBy = null;
        String orderBy = null;
        boolean distinct = true;
        String limit = null;

        Cursor cursor = baseAdapter.queryDb(distinct,
                "files", columns, selection, selectionArgs, groupBy,
                orderBy, limit);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }
    
    public final Cursor getLookupAllCursor(String tableName, Hashtable<String,String> filterCriteria,
            String mobileIdColumnName, String limit, boolean useLookupOrder,
            String lookupSortType, String[] columnsToShow) {

        String sql = null;
        Cursor cursor = null;

        if (!isTableExists(tableName)) {
            return null;
        }

        String where = "";

        if (filterCriteria != null) {
            Enumeration<String> keys = filterCriteria.keys();

            String columnName;
            String criteria;
            String separator = "";
            
            for (; keys.hasMoreElements();) {
                columnName = keys.nextElement();
                criteria = filterCriteria.get(columnName);

                if (criteria.equals("CHOOSE_ONE")) {
                    where = android.device.a.B(where, separator, columnName);
                } else if (columnName.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = android.device.a.B(where, separator, criteria);
                } else {
                	// Match the trimmed value, or a value ending in "$$" plus the criteria
                	sql = com.obvovan.ptouch.sdk.printdemo.a.j(TextUtils2.appendReplaced(criteria, "'", "''", "') COLLATE NOCASE",
                			android.device.a.q(" trim(", columnName, ") = trim('")), " OR substr(", columnName, ",length(", columnName)
                			.append(")-").append("$$".concat(criteria).length() - 1).append(")='")
                			.append("$$".concat(criteria).replace("'", "''")).append("' COLLATE NOCASE").toString();
                	
                    where = com.obvovan.ptouch.sdk.printdemo.a.h(where, separator, "(", sql, ")");
                }
                separator = " AND ";
            }
        }

        if (!where.equals("")) {
            where = android.device.a.h(where, " AND trim(" , mobileIdColumnName , ") <> ''");
        } else {
            where = android.device.a.g("trim(", mobileIdColumnName,") <> ''");
        }

        android.device.a.w("getLookupAllCursor: WHERE: ", where, " sortType = ", lookupSortType, TAG);

        String ASC = "ASC";

        if ((lookupSortType == null) || lookupSortType.equals("")) {
            lookupSortType = ASC;
        }

        String orderBy = null;

        // Column whose smallest value picks the row kept for each lookup value
        String minColumn = null;

        if (useLookupOrder) {
            if (!columnsExist(tableName,
                    new String[] { "Date_Created" })) {
                orderBy = mobileIdColumnName + " " + lookupSortType + "," + "_id"
                        + " " + lookupSortType;
                minColumn = "_id";
            } else {
                orderBy = mobileIdColumnName + " " + lookupSortType + ","
                        + "Date_Created" + "," + "_id" + " "
                        + lookupSortType;
                minColumn = "Date_Created";
            }

        } else {
            if (!columnsExist(tableName,
                    new String[] { "Date_Created" })) {
                orderBy = "_id" + " " + lookupSortType;
                minColumn = "_id";
            } else {
                orderBy = "Date_Created" + " " + lookupSortType + ","
                        + "_id" + " " + lookupSortType;
                minColumn = "Date_Created";
            }
        }

        String columns = null;

        if (columnsToShow == null) {
            columns = "t1.*";
        } else {

            columns = "";
            for (String element : columnsToShow) {
                if ("".equals(columns)) {
                    columns = android.device.a.A("t1.", element);
                } else {
                	columns = android.device.a.B(columns,", t1." ,element);
                }
            }
        }

        boolean isDateColumnExist = minColumn.equals("Date_Created");

        if (isDateColumnExist) {
            // Finds one record per mobile id: the inner query groups by the
            // mobile id and takes the min date_created, the join keeps the
            // records with that value.
            StringBuilder builder = com.obvovan.ptouch.sdk.printdemo.a.j(android.device.a.f(android.device.a.i("SELECT DISTINCT ",
            		columns, "  FROM '", tableName, "' t1 "), " INNER JOIN "), " (SELECT ", mobileIdColumnName, " AS lookupCol,min(", minColumn);
            com.obvovan.ptouch.sdk.printdemo.a.u(") AS minval FROM '", tableName, "' WHERE ", where, builder);
            
            sql = com.obvovan.ptouch.sdk.printdemo.a.h(com.obvovan.ptouch.sdk.printdemo.a.j(android.device.a.l(builder,
            		" GROUP BY ", mobileIdColumnName, " ) t2"), " on t1.", minColumn, "=t2.minval and t1.", mobileIdColumnName)
            		.append("=t2.lookupCol").toString(), " WHERE ", where, " ORDER BY ", orderBy);

        } else {
            // Finds one record per mobile id: the inner query groups by the
            // mobile id and takes the min _id, the join keeps those records.
            StringBuilder builder = com.obvovan.ptouch.sdk.printdemo.a.j(android.device.a.f(android.device.a.i("SELECT DISTINCT ",
            		columns, " FROM '", tableName, "' t1 "), " INNER JOIN "), " (SELECT ", mobileIdColumnName, " AS lookupCol,min(", minColumn);
            com.obvovan.ptouch.sdk.printdemo.a.u(") AS minval FROM '", tableName, "' WHERE ", where, builder);
            
            sql = com.obvovan.ptouch.sdk.printdemo.a.h(com.obvovan.ptouch.sdk.printdemo.a.j(android.device.a.l(builder,
            		" GROUP BY ", mobileIdColumnName, " ) t2"), " on t1.", minColumn, "=t2.minval and t1.", mobileIdColumnName)
            		.append("=t2.lookupCol").toString(), " WHERE ", where, " ORDER BY ", orderBy);
        }

        if (limit != null && (!limit.equals(""))) {
            // Fewer records while syncing
        	if (Config.isSyncing)
        		limit = "50";
        	
        	sql = android.device.a.B(sql, " LIMIT ", limit);
        }

        android.device.a.v("ZD #90099 - SQL: ", sql, TAG);

        try {
            if (useMemoryDatabase(context, tableName)) {
            	cursor = database.rawQuery(sql, null);	            
            } else {
                cursor = baseAdapter.rawQueryDb(sql);
            }
        } catch (Error ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.moveToFirst();
            Log.i(TAG, "ZD #90099 - Cursor count : " + cursor.getCount());
        } else {
            Log.i(TAG, "ZD #90099 - Cursor is null : ");
            MatrixCursor mC = new MatrixCursor(new String[] { "_id" }); // empty cursor instead of null
            cursor = mC;
            Log.i(TAG, "ZD #120435 - create MatrixCursor count:" + mC.getCount());
        }

        return cursor;
    }
    
    public final void unlockPendingFiles() {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.a.c("type", "pending");

        String whereClause = "type='pending_locked'";
        baseAdapter.updateDb("files", values, whereClause,
                null);
    }
    
	public final Cursor getAllProjectsByFile() {

        String[] columns = { "_id", "project_id",
                "project_name" };

        String selection = "type='form' OR type='form_pending'";

        String orderBy = "project_name COLLATE NOCASE";

        String[] selectionArgs = null;
        String groupBy = "project_id";
        String limit = null;
        boolean distinct = true;

        Cursor cursor = baseAdapter.queryDb(distinct, "files",
                columns, selection, selectionArgs, groupBy, orderBy, limit);

        if (cursor != null) {
            cursor.moveToFirst();
            
            Log.i(TAG, "fetchAllProjectsByFile. Count =  " + cursor.getCount());
            
        } else {
            Log.i(TAG, "fetchAllProjectsByFile. Count =  0");
        }

        return cursor;
    }
    	
}
