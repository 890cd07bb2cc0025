package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 *
 * Wrapper around the database for the files table.
 *
 */
public class FileDbAdapter {

	public static String PARAM_SUBMITTED_STATUS = "Submitted";

	public static SQLiteDatabase database;
	public static boolean backupFlag;

	public FileDbAdapter baseAdapter;
	public Context context;

	/**
	 * Get the rows of a lookup table whose column matches the filter text.
	 *
	 * @param tableName
	 *            Name of the lookup table
	 * @param valueSet
	 *            Column/value conditions that the rows must match
	 * @param columnField
	 *            Lookup column
	 * @param filterText
	 *            Text that the lookup column starts with (or contains)
	 * @param limit
	 *            Maximum number of rows, empty for no limit
	 * @return cursor over the matching rows, or null if the table does not exist
	 */
	public final Cursor getLookupCursor(final String tableName,
			Hashtable valueSet, final String columnField,
			final String filterText, final String limit,
			final boolean orderByLookup, final boolean toBeginning,
			final String descSort) {
		String whereClause = "";

		if (!isTableExists(tableName)) {
			return null;
		}

		if (valueSet != null) {
			Enumeration keys = valueSet.keys();
			String strSeparator = "";
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) valueSet.get(key);
				if (value.equals("CHOOSE_ONE")) {
					whereClause += strSeparator + key;
				} else {
					if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
						whereClause += strSeparator + value;
					}
					else {
						// matches the value itself or a column ending with "$$" + value
						whereClause += strSeparator + "(" + " trim(" + key + ") = trim('"
							+ value.replace("'", "''") + "') COLLATE NOCASE"
							+ " OR substr(" + key
							+ ",length(" + key + ")-" + (("$$" + value).length() - 1)
							+ ")='" + ("$$" + value).replace("'", "''")
							+ "' COLLATE NOCASE" + ")";
					}
				}
				strSeparator = " AND ";
			}
		}

		String strSuffix = (toBeginning) ? "%" : "";
		if (whereClause.length() > 0) {
			whereClause += (" AND trim(" + columnField + ") <> '' AND " + columnField + " LIKE '" + strSuffix
					+ filterText.replace("'", "''").trim() + "%' COLLATE NOCASE");
		} else {
			whereClause = ("trim(" + columnField + ") <> '' AND " + columnField + " LIKE '" + strSuffix
					+ filterText.replace("'", "''").trim() + "%' COLLATE NOCASE");
		}

		Log.d("FileDbAdapter", "getLookupCursor: WHERE: " + whereClause);

		final String defaultSort = "ASC";
		final String SORT_BY = "_id";
		String strSort = (descSort == null || descSort.equals("")) ? defaultSort : descSort;
		String minColumn = SORT_BY;
		String strOrder;

		if (orderByLookup) {
			if (!columnsExist(tableName, new String[] { "Date_Created" })) {
				strOrder = columnField + " " + strSort + "," + SORT_BY + " " + strSort;
			}
			else {
				strOrder = columnField + " " + strSort + "," + "Date_Created" + " " + strSort + "," + SORT_BY + " " + strSort;
				minColumn = "Date_Created";
			}
		} else {
			if (!columnsExist(tableName, new String[] { "Date_Created" }))
				strOrder = SORT_BY + " " + strSort;
			else {
				strOrder = "Date_Created" + " " + strSort + "," + SORT_BY + " " + strSort;
				minColumn = "Date_Created";
			}
		}

		Cursor cursor;
		if (minColumn.equals("Date_Created")) {
			String sql = "SELECT DISTINCT t1.* FROM '" + tableName + "'" + " t1 ";
			sql += " INNER JOIN  (SELECT " + columnField + " AS lookupCol," + "min(" + minColumn + ") AS minval FROM '" + tableName + "' WHERE " + whereClause + " GROUP BY " + columnField + " ) t2 on t1." + minColumn + "=t2.minval and t1." + columnField + "=t2.lookupCol";
			sql += " WHERE " + whereClause;
			sql += " ORDER BY " + strOrder;
			if (limit != null && !limit.equals("")) {
				sql += " LIMIT " + limit;
			}

			if (useMemoryDatabase(context, tableName)) {
				cursor = this.database.rawQuery(sql, null);
			} else {
				cursor = this.baseAdapter.rawQueryDb(sql);				
			}
		}
		else {
			String sql = "SELECT DISTINCT t1.* FROM '" + tableName + "'" + " t1 ";
			sql += " INNER JOIN  (SELECT " + columnField + " AS lookupCol," + "min(" + minColumn + ") AS minval FROM '" + tableName + "' WHERE " + whereClause + " GROUP BY " + columnField + " ) t2 on t1." + minColumn + "=t2.minval and t1." + columnField + "=t2.lookupCol";
			sql += " WHERE " + whereClause;
			sql += " ORDER BY " + strOrder;
			if (limit != null && !limit.equals("")) {
				sql += " LIMIT " + limit;
			}

			if (useMemoryDatabase(context, tableName)) {
				cursor = this.database.rawQuery(sql, null);
			} else {
				cursor = this.baseAdapter.rawQueryDb(sql);				
			}
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final void markPendingForGeofence() {
		ContentValues args = new ContentValues();
		args.put("type", "pending_for_geofence");
		baseAdapter.updateDb("files", args, "type='pending_for_geofence_locked'", null);
	}
	
	public final void backupMobileAccount() {
		if (!backupFlag) {
			Log.d("FileDbAdapter", "backupMobileAccountToFile DATABASE_BACKUP_FLAG:" + backupFlag);
			return;
		}
		String filename = AppPaths.StoragePaths.appRoot + "mobile.db";
		Log.d("FileDbAdapter", "backupMobileAccountToFile filename:" + filename);
		Cursor cursor = null;
		try {
			cursor = fetchMobiles();
			if (cursor != null && cursor.getCount() > 0) {
				FileDbAdapter.exportCursorToFile(cursor, filename);
				cursor.close();
			}
		} catch(Exception ex) {
			Log.e("FileDbAdapter", "backupMobileAccountToFile Error:");
			ex.printStackTrace();
		}
	}
	
	public final Cursor getCompleteInstances() {
		String[] columnsToReturn = { "_id", "path", "hash", "type", "status", "display", "meta", "project_id", "form_id",
				"form_name" };
		String selectionForProject = "type='instance' AND (status='complete' OR status='complete sending' OR status='submitted_non_media_sending' OR status='submitted_non_media')";

		Cursor cursor = baseAdapter.queryDb(true, "files", columnsToReturn, selectionForProject, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final Cursor getSubmittableInstances() {
		String[] columnsToReturn = { "_id", "path", "hash", "type", "status", "display", "meta", "project_id", "form_id",
				"form_name" };
		String selectionForProject = "type='instance' AND (status='complete' OR status='submitted_non_media')";

		Cursor cursor = baseAdapter.queryDb(true, "files", columnsToReturn, selectionForProject, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}	
	
	/**
	 * Get the table record
	 * @param tableName
	 * @param recordId
	 * @param columns
	 * @return
	 */
	public final Cursor getTableRecord(final String tableName, final String recordId, final String[] columns) {
		if (!isTableExists(tableName)) {
			return null;
		}
		
		Cursor cursor;
		if (useMemoryDatabase(context, tableName)) {
			cursor = database.query(true, "'" + tableName + "'", columns, "_id = '" + String.valueOf(recordId).replace("'", "''") + "'", null, null, null, null, "1");
		} else {
			cursor = baseAdapter.queryDb(true, "'" + tableName + "'", columns, "_id = '" + String.valueOf(recordId).replace("'", "''") + "'", null, null, null, "1");
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final void updateCaregiverInfo(String form_key, String instancePath) {
		String caregiverId = "";
		String caregiverName = "";
		String meta = "";
		ContentValues newValues = new ContentValues();
		int rows;
		boolean result = false;
		String[] columnsToReturn = { "caregiver_id", "caregiver_name" };
		String whereClause = "path='" + form_key.replace("'", "''") + "'";
		Cursor cursor = baseAdapter.queryDb(true, "files", columnsToReturn, whereClause, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			caregiverId = cursor.getString(cursor.getColumnIndex("caregiver_id"));
			caregiverName = cursor.getString(cursor.getColumnIndex("caregiver_name"));
			
			newValues.put("caregiver_id", caregiverId);
			newValues.put("caregiver_name", caregiverName);

			meta = context.getResources().getString(R.string.database_added) + " "
					+ new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm").format(new Date(new File(instancePath).lastModified()));
			meta += " by " + caregiverName;
			newValues.put("meta", meta);

			whereClause = "path='" + instancePath.replace("'", "''") + "'";

			rows = baseAdapter.updateDb("files", newValues, whereClause, null);
			if (rows > 0) {
				result = true;
			}
			if (result) {
				backupRecordByPath(new File(instancePath).getAbsolutePath());
			}
			cursor.close();
		}

		Log.i("FileDbAdapter", "updateContosoCaregiverInfo " + caregiverId + ", " + caregiverName + ", " + meta + ", res: " + result);
	}
	
	public final void backupRecord(long id) {
		if (!backupFlag) {
			Log.d("FileDbAdapter", "backupRecordToFile DATABASE_BACKUP_FLAG:" + backupFlag);
			return;
		}
		Log.i("FileDbAdapter", "backupRecordToFile recordId:" + id);
		
		Cursor cursor = null;
		try {
			cursor = getFileRecordById(id);
			if (cursor != null) {
				if (!KeyStoreCrypto.keyFileFlag) {
					FileDbAdapter.exportCursorToFile(cursor, "");
				}
			}
		} catch(Error err) {
			Log.e("FileDbAdapter", "backupRecordToFile Error:");
			err.printStackTrace();
		} catch(Exception ex) {
			Log.e("FileDbAdapter", "backupRecordToFile Exception:");
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get the latest send_dispatch_after of a record's geofences, leaving out
	 * the geofences that the record has exited.
	 * @param recordKey
	 * @return
	 */
	public final int getMaxSendDispatchAfter(String recordKey) {
		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: recordKey: " + recordKey);
		String whereClause = "record_key = '" + String.valueOf(recordKey).replace("'", "''") + "'";
		Cursor cursor = baseAdapter.queryDb(false, "exited_geofence", null, whereClause, null, null, null, null);
		String exclusion = "";
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String strSeparator = "";
			do {
				try {
					String geofenceKey = cursor.getString(cursor.getColumnIndex("geofence_key"));
					if (geofenceKey != null) {
						exclusion += strSeparator + "geofence_key != '" + geofenceKey.replace("'", "''") + "'";
						strSeparator = " AND ";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}

		String sql = "SELECT max(send_dispatch_after) FROM geofence WHERE record_key = '" + String.valueOf(recordKey).replace("'", "''") + "'";
		if (exclusion != null && !exclusion.equals("")) {
			sql += " AND " + exclusion;
		}
		Log.i("FileDbAdapter", sql);
		Cursor maxCursor = baseAdapter.rawQueryDb(sql);
		int maxSendDispatchAfter = 0;
		if (maxCursor != null && maxCursor.getCount() > 0) {
			maxCursor.moveToFirst();
			maxSendDispatchAfter = maxCursor.getInt(0);
			maxCursor.close();
		}
		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: " + maxSendDispatchAfter);
		return maxSendDispatchAfter;
	}

	public final void updateLastSendEdited(String id, String lastSendEdited) {
		ContentValues args = new ContentValues();
		args.put("last_send_edited", lastSendEdited);
		args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
		String whereClause = "_id='" + id.replace("'", "''") + "'";
		baseAdapter.updateDb("files", args, whereClause, null);
	}

	/**
	 * 
	 * @param instancePath
	 */
	public final void backupRecordByPath(String instancePath) {
		if (!backupFlag) {
			Log.d("FileDbAdapter", "backupRecordToFile(instancePath) DATABASE_BACKUP_FLAG:" + backupFlag);
			return;
		}
		Log.d("FileDbAdapter", "backupRecordToFile instancePath:" + instancePath);
	
		Cursor cursor = null;
		try {
			cursor = queryFileDetails(instancePath, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					backupRecord(cursor.getInt(cursor.getColumnIndex("_id")));
				}
			}
			if (cursor != null) {
				if (!cursor.isClosed())
					cursor.close();
			}
		} catch(Exception ex) {
			Log.e("FileDbAdapter", "backupRecordToFile Error:");
			ex.printStackTrace();
		}
	}
	
	public final Cursor fetchCaregiverNames(String formKeyLike) {
		String sql = "SELECT DISTINCT caregiver_id, caregiver_name FROM files t1";
		String whereClause = " WHERE type='backup'";
		String orderClause = " ORDER BY caregiver_name";
		if (formKeyLike != null && !formKeyLike.equals("")) {
			sql += " INNER JOIN ";
			sql += " (SELECT form_key FROM files WHERE type = 'form'";
			sql += " AND form_name LIKE '%"
					+ formKeyLike.replace("'", "''") + "%' COLLATE NOCASE";
			sql += ") t2";
			sql += " ON t1.form_key = t2.form_key";
		}
			
		sql += whereClause;
		sql += orderClause;
		Log.d("FileDbAdapter", "fetchContosoCaregiverName sql:" + sql);
		Cursor cursor = this.baseAdapter.rawQueryDb(sql);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final Cursor getModifyData(long id) {
		String strCriteria = "";
		if (id > 0) {
			strCriteria = "file_id=" + id + "";
		}
		Cursor cursor = baseAdapter.queryDb(true, "modify_data", null, strCriteria, null, null, "_id ASC", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final void updateBulkSignatureStatus(String path, String bulkSignature) {
        ContentValues args = new ContentValues();        
        Log.i("FileDbAdapter", "updateBulkSignatureStatus " + path + "," + bulkSignature);
        args.put("bulk_signature", bulkSignature);
        int rows = baseAdapter.updateDb("files", args, "path='" + path.replace("'", "''") + "'", null);
        if (rows > 0) {
    		backupRecordByPath(new File(path).getAbsolutePath());
        }
	}
	
	public final void dropTemporaryTables() {
		Cursor cursor = null;
		try {
			cursor = baseAdapter.rawQueryDb("select DISTINCT tbl_name from sqlite_master "
					+ " where tbl_name like '%_decrypted' or tbl_name like '%_org'");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					String tableName;
					cursor.moveToFirst();
					do {
						tableName = cursor.getString(cursor.getColumnIndex("tbl_name"));
						if (tableName != null) {
							if (tableName.endsWith("_decrypted") || tableName.endsWith("_org")) {
								baseAdapter.execSql("drop table if exists '"+ tableName + "'");
								Log.i("FileDbAdapter", "Delete table : " + tableName);
							}
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Get the date ranges
	 * @param formKeyLike
	 * @param careGiverId
	 * @param daysBeforeArray
	 * @return
	 */
	public final Cursor fetchDateRange(String formKeyLike, String careGiverId, String[][] daysBeforeArray) {
		Cursor cursor = null;
		if (daysBeforeArray.length > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date dt;
			String sql;
			int daysBefore;
			String sqlDistinct = "SELECT DISTINCT";
			String sqlTemp = sqlDistinct;
			for (int i = 0; i < daysBeforeArray.length; i++) {
				dt = new Date();
				if (!sqlDistinct.equals(sqlTemp)) { 
					sqlTemp += ",";
				}
				daysBefore = Integer.valueOf(daysBeforeArray[i][0]);
				dt.setDate(dt.getDate() - daysBefore);
				sql = " MAX(createdate > '" + dateFormat.format(dt) + "') AS " + daysBeforeArray[i][1];
				sqlTemp += sql;
			}
			sqlTemp += " FROM files t1";
			if (formKeyLike != null && !formKeyLike.equals("")) {
				sqlTemp += " INNER JOIN ";
				sqlTemp += " (SELECT form_key";
				sqlTemp += " FROM files";
				sqlTemp += " WHERE type = 'form'";
				sqlTemp += " AND form_name LIKE '%" + formKeyLike.replace("'", "''") + "%' COLLATE NOCASE";
				sqlTemp += ") t2";
				sqlTemp += " ON t1.form_key = t2.form_key";
			}
			sqlTemp += " WHERE type='backup'";
			if (careGiverId != null && !careGiverId.equals("")) {
				sqlTemp += " AND caregiver_id='" + careGiverId.replace("'", "''") + "'";
			}
			sql = sqlTemp;
			
			Log.d("FileDbAdapter", "fetchContosoDateRange sql:" + sql);
			cursor = this.baseAdapter.rawQueryDb(sql);
			if (cursor != null) {
				Log.i("FileDbAdapter", "fetchContosoDateRange count:" + cursor.getCount());
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * get notice record
	 * @param noticeKey
	 * @return
	 */
	public final Cursor getNotice(final String noticeKey) {
		Cursor cursor;
		String whereClause = "noticeKey='" + String.valueOf(noticeKey).replace("'", "''") + "'";
		cursor = baseAdapter.queryDb(true, "notices", null, whereClause, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final void updateSmsRecordDate(Date date, String smsKey) {
		ContentValues args = new ContentValues();
		args.put("meta", buildMetaValue(date.getTime(), "incomplete"));
		args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(date.getTime()));
		String whereClause = "sms_key='" + String.valueOf(smsKey).replace("'", "''") + "'";
		baseAdapter.updateDb("files", args, whereClause, null);
	}

	/**
	 *
	 * @param context
	 */
	public final void cleanFiles(Context context) {
		Log.i("FileDbAdapter", "cleanFiles ctx:" + context);
		AppUtils.self.clean.start("cleanFiles");

		if (!FileUtils.isStorageReady()) {
			return;
		}
				
		String[] columnsToReturn = { "_id", "path", "hash", "type", "status" };
		String selection = "type<>'form_pending'"
			+ " AND " + "type<>'pending_modify'"
			+ " AND " + "type<>'pending_send_status'"
			+ " AND " + "type<>'pending_send_gps'"
			+ " AND status<>'Received'";
		
		Cursor cursor = baseAdapter.queryDb(false, "files", columnsToReturn, selection, null, null, null, null);

		String logStr = "";
		if (cursor != null) {
			Log.i("FileDbAdapter", "cleanFiles count:" + cursor.getCount());
			logStr = "cleanFiles count:" + cursor.getCount();

			while (cursor.moveToNext()) {
				String strPath = cursor.getString(cursor.getColumnIndex("path"));
				
				File fileAppRoot = new File(AppPaths.StoragePaths.appRoot);
				File fileObj = new File(strPath);

				boolean isReadable = FileUtils.isReadable(strPath);

				logStr += "\ncleanFiles record entry:" + strPath + ", isReadable:" + isReadable;
				if (!fileObj.exists() || (!isReadable && fileAppRoot.exists())) {
					logStr += "\ncleanFiles delete record entry:" + strPath + ", " + deleteFileRecord(strPath) + ", exists:" + fileObj.exists() + ", isReadable:" + isReadable;
				}
			}
			
			cursor.close();
		}

		Log.d("FileDbAdapter", "cleanFiles logStr:" + logStr);

		BufferedWriter buf = null;
		
		try {
			if (!FileUtils.isStorageReady()) {
				return;
			}
			String logFilename = AppPaths.StoragePaths.startLogPath;

			File startlogFile = new File(logFilename);
			// start a new log file once the current one is over 1 MB
			if (startlogFile.exists() && startlogFile.length() > 1048576L) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				String reportDate = df.format(Calendar.getInstance().getTime());
				String newLogFile = logFilename.substring(0, logFilename.lastIndexOf('.'));
				newLogFile += "_" + reportDate + ".bak";
				startlogFile.renameTo(new File(newLogFile));
				Log.i("FileDbAdapter", "re-create startlog due to size over limit");
				buf = new BufferedWriter(new FileWriter(startlogFile, true));
			} else {
				buf = new BufferedWriter(new FileWriter(startlogFile, true));
			}			
			buf.write("Date: " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date().getTime()) + ", "
					+ "Version ExampleForms: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ", "
					+ "Version OS: " + Build.VERSION.RELEASE + ", " + "ID: " + android.os.Process.myPid());
			buf.newLine();
			buf.write(logStr);
			
			ArrayList fileList = FileUtils.listAllPaths(AppPaths.StoragePaths.appRoot);
			String fileInfo;
			for (int k=0; k < fileList.size(); k++) {
				fileInfo = (String)fileList.get(k);
				File file = new File(fileInfo);
				if (!file.isDirectory()) {
					buf.newLine();
					buf.write("cleanFiles: " + fileInfo);
				} else {
					Log.d("FileDbAdapter", "cleanFiles Directory: " + fileInfo);
				}
			}

			buf.newLine();
			fileList = FileUtils.listAllPaths(AppPaths.StoragePaths.internalRoot);
			for (int k=0; k < fileList.size(); k++) {
				fileInfo = (String)fileList.get(k);
				File file = new File(fileInfo);
				if (!file.isDirectory()) {
					buf.newLine();
					buf.write("cleanFiles internal: " + fileInfo);
				} else {
					Log.d("FileDbAdapter", "cleanFiles Directory internal: " + fileInfo);
				}
			}
			
			// clean temp files
			fileList = FileUtils.listAllPaths(AppPaths.StoragePaths.tempRoot);
			for (int k=0; k < fileList.size(); k++) {
				fileInfo = (String)fileList.get(k);
				File file = new File(fileInfo);
				if (!file.isDirectory()) {
					buf.newLine();
					buf.write("cleanFiles delete: " + fileInfo + ":" + file.delete());
				} else {
					Log.d("FileDbAdapter", "cleanFiles Directory internal: " + fileInfo);
				}
			}
			
			buf.newLine();
			
			buf.flush();
			buf.close();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppUtils.self.clean.end();
	}

}
