package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import storage.StoragePaths;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileDbAdapter {

	public static SQLiteDatabase database;

	public static String addedStatus = "Added";

	public static String submittedStatus = "Submitted";

	/**
	 * Every final helper goes through baseAdapter, so it must be set before any of them is called.
	 * close2 and release do nothing while it is null.
	 */
	public FileDbAdapter baseAdapter = null;
	public Context context;

	public static boolean backupFlag = false;
	

	public void close2() {
		if (baseAdapter != null) {
			baseAdapter.close2();
		}
	}

	public void release() {
		if (baseAdapter != null ) {
			baseAdapter.release();
		}
	}

	/**
	 * The base version changes nothing and reports 0 rows. updateDispatchStatusFileId,
	 * updateDispatchedGeofence and updateCustomSeqNo read 0 as "not updated".
	 */
	public int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
	 System.out.println("updateDb from abstract");	
	return 0;
	};



	/**
	 * This updates the existing row with this _id rather than inserting one. If no row has the id,
	 * nothing changes. status is cleared and meta is built from the file's last-modified time.
	 */
	public final void insertDispatchFile(String _id, String path) {
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("hash", FileUtils.getMd5Hash(file));
		values.put("type", "dispatch");
		values.put("status", "");
		values.put("display", buildDisplayName(file.getAbsolutePath(), "dispatch"));
		values.put("meta", buildMetaValue(file.lastModified(), ""));

		String where = "_id=?";

		baseAdapter.updateDb("files", values, where, new String[] { String.valueOf(_id) });
	}

	/**
	 * Also an update. The row is matched on path exactly as passed, while the new path value is
	 * the absolute form.
	 */
	public final void insertDispatchStatusFile(String path, String status) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("hash", FileUtils.getMd5Hash(file));
		values.put("status", status);
		values.put("type", "dispatch");
		values.put("meta", buildMetaValue(new Date().getTime(), status));
		// 14 digits, year first, so text order equals time order. querySentRecords relies on that.
		values.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
		// Quotes are doubled inside the literal, so a'b becomes 'a''b'.
		String where = "path='" + path.replace("'", "''") + "'";

		baseAdapter.updateDb("files", values, where, null);
	}

	// Removes the records of the given type whose path is set, while the storage root exists
	public final void cleanFilesByType(Context context, String type) {
		Log.i("FileDbAdapter", "cleanFilesByType ctx:" + context + ", type:" + type);
		// When storage is not ready, return without touching any rows or files.
		if (!FileUtils.isStorageReady()) {
			return;
		}
		String[] columns = { "_id", "path", "status" };
		String condition = "type=?";
		Cursor cursor = baseAdapter.queryDb(false, "files", columns, condition, new String[] { String.valueOf(type) }, null, null, null);
		if (cursor != null) {
			Log.i("FileDbAdapter", "cleanFilesByType count:" + cursor.getCount());
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("path"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				File rootDir = new File(StoragePaths.rootPath);
				boolean deleted;
				if (!TextUtils.isEmpty(path) && rootDir.exists()) {
					deleteFileByPath(path);
					deleted = true;
				} else {
					deleted = false;
				}
				Log.i("FileDbAdapter", "cleanFilesByType path:" + path + ", status:" + status + ", bDeleted:" + deleted);
			}
			cursor.close();
		}
	}

	/**
	 * createdate here holds the same readable text as meta, not the 14-digit form the other
	 * inserts use. getColumnList's "createdate ASC" and querySentRecords' cutoff compare it as
	 * plain text. hash and display are a single space.
	 */
	public final long insertReceivedDispatch(String path, String project_id, String project_name, String form_id,
			String form_name, String form_key, String sms_key) {
		// create an entry
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("type", "dispatch");
		values.put("status", "Received");
		values.put("hash", " ");
		values.put("display", " ");
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
		String createDate = sdf.format(new Date());
		values.put("meta", "Received " + createDate);
		values.put("project_id", project_id);
		values.put("project_name", project_name);
		values.put("form_id", form_id);
		values.put("form_name", form_name);
		values.put("form_key", form_key);
		values.put("sms_key", sms_key);
		values.put("createdate", createDate);

		// Any exception from the insert is logged and swallowed, so -1 is the only failure signal.
		long id = -1;
		try {
			id = baseAdapter.insertRecord("files", null, values);
		} catch (Exception ex) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + ex);
		}

		return id;
	}

	/**
	 * Columns follow the code, not the parameter names: formKey goes to form_id and formVersion
	 * goes to form_key. Caregiver columns are filled only in caregiver mode. Returns -1 when the
	 * insert fails or throws.
	 */
	public final long insertFile2(String path, String type, String status, String projectKey, String projectName,
                                  String formKey, String formName, String formVersion, String formRecordName) {
		// create an entry
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("type", type);
		values.put("status", status);
		values.put("hash", FileUtils.getMd5Hash(file));
		values.put("display", buildDisplayName(file.getAbsolutePath(), type));
		values.put("meta", buildMetaValue(file.lastModified(), status));
		values.put("project_id", projectKey);
		values.put("project_name", projectName);
		values.put("form_id", formKey);
		values.put("form_name", formName);
		values.put("form_key", formVersion);
		values.put("sms_key", "");
		values.put("form_record_name", formRecordName);
		if(AppUtils.isCaregiverMode(context)) {
			values.put("caregiver_id", AppUtils.getCaregiverId(context));
			SharedPreferences pref = context.getSharedPreferences("CAREGIVERNAME", 0);
			String caregiverName = pref.getString("CAREGIVERNAME", "");
			values.put("caregiver_name", caregiverName);
		}
		SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMddHHmmss");
		values.put( "createdate", sdf.format( new Date().getTime() ) );


		long id = -1;
		try {
			id = baseAdapter.insertRecord("files", null, values);
		} catch (Exception ex) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + ex);
		}
		
		// Back up only a row that was actually inserted.
		if(id != -1L) {
			backupRecord( id );
		}

		return id;
	}

		/**
		 * Unlike insertFile2, nothing is returned, so callers cannot see a failed insert.
		 * createdate is not set.
		 */
		public final void insertFormFile(String path, String form_id, String form_name, String project_id,
			String project_name, String form_key, String form_version, String form_record_name) {
		// create an entry
		
		File file = new File( path );

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("type", "form");
		values.put("status", "available");
		values.put("hash", FileUtils.getMd5Hash(file));
		values.put("display", buildDisplayName(file.getAbsolutePath(), "form"));
		values.put("meta", buildMetaValue(file.lastModified(), "available"));
		values.put("form_id", form_id);
		values.put("form_name", form_name);
		values.put("form_key", form_key);
		values.put("project_id", project_id);
		values.put("project_name", project_name);
		values.put("form_version", form_version);
		values.put("form_record_name", form_record_name);

		long id = -1;
		try {
			id = baseAdapter.insertRecord("files", null, values);
		} catch (Exception ex) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + ex);
		}
		
		if(id!=-1) {
			backupRecord( id );
		}
	}
	
	
	/**
	 * The cursor comes back on its first row when there is one. The caller owns it and must close
	 * it.
	 */
	public  final Cursor getFileById( long id)
	{
		Cursor mCursor = null;
		mCursor = baseAdapter.queryDb(true, "files", 
		new String[] { 
					"_id", "path", "hash", "type", "status", "display", "meta", "req_completed"
				}
		, "_id='" + id + "'", null, null, null, null);

		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;		 
	}

	public  final Cursor getFileRecordById( long id)
	{
		Cursor mCursor = null;
		mCursor = baseAdapter.queryDb(true, "files",
				null
				, "_id='" + id + "'", null, null, null, null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}



	/**
	 * Placeholder values must be added in the order the "?" appear: caregiver first, then project,
	 * form and key. Callers in the two listed role ids see all caregivers. A null caregiverId is
	 * bound as the text "null". A null project_id drops all three form filters.
	 */
	public final Cursor queryFilesByProjectForm(String sortOrder, String project_id, String form_id, String form_key) {
		Cursor mCursor = null;
		String condition = "";
		String caregiverId = AppUtils.getCaregiverId(context);
		SharedPreferences pref = context.getSharedPreferences("ROLEID", 0);
		String roleId = pref.getString("ROLEID", "");
		
		
		String carStr ="";
		ArrayList<String> args = new ArrayList<String>();
		
	    if("5501".equals(roleId) || "5506".equals(roleId))
	    carStr = "";
	    else {
		carStr =" and caregiver_id=?";
		args.add(String.valueOf(caregiverId));
	    }
	    if ("backup".equals(null)) {
	    	condition = "type='null'";
	    	condition +=carStr;
	    }
		else
		{
			// The tabs supply the whitespace between the quoted value and "or".
			condition = "type='instance' and (status='complete'"+
    		"\t\t\t" +
    		"or status='incomplete')";
			condition +=carStr;
		}

		if (project_id != null) {
			condition += " and project_id=? and form_id=? and form_key=?";
			args.add(String.valueOf(project_id));
			args.add(String.valueOf(form_id));
			args.add(String.valueOf(form_key));
		}

		Log.i("FileDbAdapter", "fetchNorthwindFilesByProjectForm condition:" + condition );
		mCursor = baseAdapter.queryDb(true, "files", 
						new String[] { 
								"_id", "path", "hash", "type", "status", "display", "meta", 
								"project_id", "project_name", "sms_key",  "form_id", "form_name", "form_key",	
								"createdate",								
							}
			, condition, args.toArray(new String[0]), null, sortOrder, null);

		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	/**
	 * formNames must not be null. Each name becomes a case-insensitive substring match, and the
	 * matches are OR'd: {"Audit","Log"} gives (form_name LIKE '%Audit%' ... OR form_name LIKE
	 * '%Log%' ...) AND type='form'.
	 */
	public final Cursor queryBackupFormNames(String[] formNames) {
		String filter;
		if (formNames.length > 0) {
			String nameFilter = "(";
			for (String formName : formNames) {
				// Every name after the first is joined with OR; the first follows "(" directly.
				if (!nameFilter.equals("(")) {
					nameFilter = nameFilter.concat(" OR ");
				}
				// % and _ inside a name are not escaped, so they act as LIKE wildcards.
				nameFilter = nameFilter + "form_name LIKE '%" + formName.replace("'", "''") + "%' COLLATE NOCASE";
			}
			filter = nameFilter + ") AND type='form'";
		} else {
			filter = "";
		}

		String sql;
		if (!filter.equals("")) {
			sql = "SELECT DISTINCT t2.form_name AS form_name FROM files t1  INNER JOIN  (SELECT form_name,form_key FROM files WHERE "
					+ filter + ") t2" + " ON t1.form_key = t2.form_key";
		} else {
			sql = "SELECT DISTINCT t2.form_name AS form_name FROM files t1 ";
		}
		// Here "type" can only mean t1.type, because the t2 subquery exposes just form_name and
		// form_key.
		sql = sql + " WHERE type='backup'" + " ORDER BY t2.form_name";

		Log.i("FileDbAdapter", "fetchNorthwindFormName sql:" + sql);
		Cursor mCursor = baseAdapter.rawQueryDb(sql);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * No cutoff when days is 0 or less, and no caregiver filter when caregiverId is null or empty.
	 * orderBy must be non-null and is appended as raw SQL.
	 */
	public final Cursor querySentRecords(String formName, String caregiverId, int days, String orderBy, boolean excludeEditedSent) {
		Date date = new Date();
		date.setDate(date.getDate() - days);
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		String sql;
		if (formName != null && !formName.equals("")) {
			sql = "SELECT t1.* FROM files t1 INNER JOIN  (SELECT form_key FROM files WHERE type = 'form' AND form_name LIKE '%"
					+ formName.replace("'", "''") + "%'" + " COLLATE NOCASE" + ") t2" + " ON t1.form_key = t2.form_key";
		} else {
			sql = "SELECT t1.* FROM files t1";
		}
		// Bare column names in this WHERE (type, caregiver_id, createdate, last_send_edited)
		// resolve to t1, since t2 exposes only form_key. With a form name given, a t1 row appears
		// once for each form row that shares its form_key and matches the name.
		sql = sql + " WHERE type='backup'";

		if (caregiverId != null && !caregiverId.equals("")) {
			sql = sql + " AND caregiver_id='" + caregiverId.replace("'", "''") + "'";
		}
		if (days > 0) {
			// The cutoff uses the same fixed-width yyyyMMddHHmmss text as createdate, so string
			// comparison follows time order. setDate rolls across month boundaries: on the 3rd
			// with days=5 it lands late in the previous month.
			sql = sql + " AND createdate > '" + format.format(date) + "'";
		}
		if (excludeEditedSent) {
			// ISNULL is needed because a NULL compared with <> yields NULL, which would drop rows
			// that never had last_send_edited set.
			sql = sql + " AND (last_send_edited <> 'edited_sent' OR last_send_edited ISNULL)";
		}
		if (!orderBy.equals("")) {
			sql = sql + " ORDER BY " + orderBy;
		}

		Log.i("FileDbAdapter", "fetchNorthwindSentRecord sql:" + sql);
		Cursor mCursor = baseAdapter.rawQueryDb(sql);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public final Cursor querySavedAndSentFiles() {
		Cursor mCursor = null;
		String condition = "type='instance' or type='backup'";

		Log.i("FileDbAdapter", "fetchNorthwindSavedAndSentFiles condition:" + condition );

		mCursor = baseAdapter.queryDb(true, "files", new String[] { "_id", "path" }, condition, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Drafts are included. Null arguments are bound as the text "null".
	 */
	public final Cursor queryDispatchEntries(String project_id, String form_id, String sms_key) {
		Cursor mCursor = null;
		String condition = "project_id=? and form_id=? and sms_key=? and (type='dispatch' OR type='draft')";
		String[] args = { String.valueOf(project_id), String.valueOf(form_id), String.valueOf(sms_key) };
		mCursor = baseAdapter.queryDb(true, "files", new String[] { "_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name" }, condition, args, null, null,
				null);

		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	public final Cursor queryFilesBySmsKey(String sms_key) {
		Cursor mCursor = null;
		String condition = "sms_key=?";

		mCursor = baseAdapter.queryDb(true, "files", new String[] { "_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name" }, condition, new String[] { String.valueOf(sms_key) }, null, null,
				null);

		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public final Cursor getProjectIdByFormKey(String form_key, String project_name) {
		String[] columns = { "project_id" };
		String filter = "form_key=? AND project_name=?";
		Cursor mCursor = null;

		mCursor = baseAdapter.queryDb(true, "files", columns, filter, new String[] { String.valueOf(form_key), String.valueOf(project_name) }, null, null, null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	public final Cursor getUndismissedNotices() {
		Cursor mCursor = null;

		mCursor = baseAdapter.queryDb(true, "notices", null, "dismissed=0", null, null, "dispIndex ASC", null);

		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	/**
	 * Only undismissed entries, oldest _id first.
	 */
	public final Cursor getNotificationByRecordKey(String recordKey) {
		Cursor mCursor = null;
		mCursor = baseAdapter.queryDb(true, "notification", null, "dismissed=0 AND recordKey=?", new String[] { String.valueOf(recordKey) }, null, "_id ASC", null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Returns at most one row, the one with the earliest createdate. A null or empty key takes any
	 * received dispatch; otherwise the key is matched against _id.
	 */
	public final Cursor getColumnList(String mobileKey) {
		String filter = "type='dispatch' AND status='Received'";
		String[] args = null;
		if (mobileKey != null && !mobileKey.equals("")) {
			filter = "type='dispatch' AND status='Received' AND _id=?";
			args = new String[] { mobileKey };
			Log.i("FileDbAdapter", "fetchDispatchEntry condition:" +filter);
		}
		String[] columns = { "_id", "path", "project_id",  "form_id", "form_key", "form_name", "sms_key", "meta" };
		Cursor mCursor = null;

		mCursor = baseAdapter.queryDb(true, "files", columns, filter, args, null, "createdate ASC", "1");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Returns "" when no form row matches. It may return null if the stored column is NULL.
	 */
	public final String getBulkSignature(String projectKey, String formKey, String versionCode) {
		String bulkSignature = "";
		String condition = "project_id=? and form_id=? and form_key=? and type='form'";
		String[] args = { String.valueOf(projectKey), String.valueOf(formKey), String.valueOf(versionCode) };
		Cursor cursor = baseAdapter.queryDb(true, "files", new String[] { "bulk_signature" }, condition, args, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				bulkSignature = cursor.getString(cursor.getColumnIndex("bulk_signature"));
			}
			cursor.close();
		}

		return bulkSignature;
	}

	/**
	 * A positive fileId selects by file_id and ignores filePath; otherwise rows are matched by
	 * path.
	 */
	public final Cursor getSendLog(long fileId, String filePath) {
		Log.i("FileDbAdapter", "getSendLog fileId: " + fileId +" filePath:"+filePath);
		String condition;
		String[] args = null;
		if (fileId > 0) {
			condition = "file_id=" + fileId;
		} else {
			condition = "file_path=?";
			args = new String[] { String.valueOf(filePath) };
		}
		Cursor cursor = baseAdapter.queryDb(true, "send_log", null, condition, args, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Returns null when the table does not exist. useMemoryDatabase decides whether the static
	 * database or baseAdapter is queried. Only the first matching row is returned.
	 */
	public final Cursor getRetrieveLookupDataByKey(String tableName, String record_key, String[] columns) {
		if (!isTableExists(tableName)) {
			return null;
		}

		Cursor mCursor = null;

		if (useMemoryDatabase(context, tableName)) {
			mCursor = database.query(true, "'" + tableName + "'", columns, "record_key = ?", new String[] { String.valueOf(record_key) }, null, null, null, "1");
		} else {
			mCursor = baseAdapter.queryDb(true, "'" + tableName + "'", columns, "record_key = ?", new String[] { String.valueOf(record_key) }, null, null, "1");
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * instr(?,record_key) is non-zero when the row's record_key occurs anywhere inside recordKey.
	 * So "A1,B2" matches rows keyed "A1" and "B2", and also any key that is a substring of that
	 * text.
	 */
	public final Cursor getRetrieveLookupDataByInstr(String tableName, String recordKey, String[] columns) {
		if (!isTableExists(tableName)) {
			return null;
		}

		Cursor mCursor = null;

		if (useMemoryDatabase(context, tableName)) {
			mCursor = database.query(true, "'" + tableName + "'", columns, "instr(?,record_key)", new String[] { String.valueOf(recordKey) }, null, null, null, null);
		} else {
			mCursor = baseAdapter.queryDb(true, "'" + tableName + "'", columns, "instr(?,record_key)", new String[] { String.valueOf(recordKey) }, null, null, null);
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		Log.i("FileDbAdapter", "getRetrieveLookupDataAllKey count: " + mCursor.getCount());

		return mCursor;
	}

	/**
	 * The table is created only when missing; an existing table keeps its columns.
	 */
	public final void createStatusToGpsTable() {
		String sqlStr = "create table dispatch_status(_id integer primary key autoincrement, path text, action text, record_key text, status text, fieldName text, mobile_unit_key text, send_status text, custom_status text);";

		if (!isTableExists("dispatch_status")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createStatusToGpsTable sqlStr:" + sqlStr);
		}
	}

	public final void updateDispatchStatusFileId(long dispatch_status_id, long file_id) {
		ContentValues values = new ContentValues();
		values.put("file_id", file_id);

		String where = "_id = " + dispatch_status_id;
		if (baseAdapter.updateDb("dispatch_status", values, where, null) > 0) {
			Log.i("FileDbAdapter", "updateDispatchStatusData: true");
		} else {
			Log.i("FileDbAdapter", "updateDispatchStatusData: false");
		}
	}

	public final void updateDispatchedGeofence(String dispatched_geofence_name, String dispatched_record_key, boolean holding_until_depart, int send_dispatch_after) {
		ContentValues values = new ContentValues();
		values.put("holding_until_depart", holding_until_depart);
		values.put("send_dispatch_after", send_dispatch_after);

		String where = "name = ? AND record_key = ?";
		String[] whereArgs = { String.valueOf(dispatched_geofence_name), String.valueOf(dispatched_record_key) };
		if (baseAdapter.updateDb("geofence", values, where, whereArgs) > 0) {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: true");
		} else {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: false");
		}
	}

	public final void createEnterGeofenceTable() {
		String sqlStr = "create table enter_geofence(_id integer primary key autoincrement, date text, geofenceKey text, geofenceName text);";

		if (!isTableExists("enter_geofence")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createEnterGeofenceTable sqlStr:" + sqlStr);
		}
	}

	public final void createExitGeofenceTable() {
		String sqlStr = "create table exited_geofence(_id integer primary key autoincrement, date text, geofence_key text, record_key text);";

		if (!isTableExists("exited_geofence")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createExitGeofenceTable sqlStr:" + sqlStr);
		}
	}

	/**
	 * The row is matched on path as passed. The backup runs with the absolute path, and only when
	 * at least one row changed.
	 */
	public final void updateCustomSeqNo(String orgPath, String custom_seq_no) {
		ContentValues values = new ContentValues();
		Log.i("FileDbAdapter", "updateCustomSeqNo " + orgPath + "," + custom_seq_no);
		values.put("custom_seq_no", custom_seq_no);
		String where = "path='" + orgPath.replace("'", "''") + "'";
		if ( baseAdapter.updateDb("files", values, where, null) > 0) {
			backupRecordByPath(new File (orgPath).getAbsolutePath() );
		}
	}

	/**
	 * Updates every files row of that form, whatever its type, and takes no backup.
	 */
	public final void updateCustomSeqNoByForm(String project_id, String form_id, String form_key, String custom_seq_no) {
		ContentValues values = new ContentValues();
		String where = "project_id=? and form_id=? and form_key=?";
		String[] whereArgs = { String.valueOf(project_id), String.valueOf(form_id), String.valueOf(form_key) };
		values.put("custom_seq_no", custom_seq_no);
		baseAdapter.updateDb("files", values, where, whereArgs);
	}

	/**
	 * mobilekey must not be null. An empty key sets type='dispatch' on every row in files,
	 * whatever its current type. Any other key only restores rows that markDispatchInvisible hid.
	 */
	public final void updateDispatchType(String mobilekey) {
		ContentValues values = new ContentValues();
		values.put("type", "dispatch");

		int dispatchUpdateCount = 0;
		if (mobilekey.equals("")) {
			dispatchUpdateCount = baseAdapter.updateDb("files", values, null, null);
		} else {
			dispatchUpdateCount = baseAdapter.updateDb("files", values, "mobilekey=? AND type='dispatch_invisible'", new String[] { mobilekey });
		}
		Log.i("FileDbAdapter", "updateDispatchType count:" + dispatchUpdateCount + ", mobileKey:" + mobilekey);
	}

	/**
	 * Hides all dispatch rows at once. updateDispatchType brings them back, either all or by
	 * mobilekey.
	 */
	public final void markDispatchInvisible() {
		ContentValues values = new ContentValues();
		values.put("type", "dispatch_invisible");
		String where = "type='dispatch'" ;

		int dispatchUpdateCount = 0;
			dispatchUpdateCount = baseAdapter.updateDb("files", values, where,
					null);

		Log.i("FileDbAdapter", "updateDispatchTypeInvisible count:" + dispatchUpdateCount);
	}

	/**
	 * Only rows with dest_pending=1 are returned, ordered by form_key. Each element is a String[6]
	 * in the listed column order. The list is empty when the table or cursor is missing.
	 */
	public final ArrayList getStripeCheckouts() {
		ArrayList result = new ArrayList();
		if (!isTableExists("stripe_checkout")) return result;
		android.database.Cursor cursor = baseAdapter.queryDb(false, "stripe_checkout",
			new String[] { "session_id", "instance_path", "data_name", "form_key", "push_json", "currency" },
			"dest_pending=1", null, null, "form_key", null);
		if (cursor == null) return result;
		try {
			while (cursor.moveToNext()) {
				result.add(new String[] {
					cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5)
				});
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns a cursor already on its first row, or null when nothing matches. The caller closes
	 * it.
	 */
	public final android.database.Cursor getStripeCheckoutBySession(String sessionId) {
		android.database.Cursor cursor = baseAdapter.queryDb(false, "stripe_checkout",
			null, "session_id=?", new String[] { sessionId }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) return cursor;
		if (cursor != null) cursor.close();
		return null;
	}

	/**
	 * Each element is a String[4]: session_id, data_name, payment_status, status.
	 */
	public final ArrayList getStripeCheckoutsByInstancePath(String instancePath) {
		ArrayList result = new ArrayList();
		if (!isTableExists("stripe_checkout")) return result;
		android.database.Cursor cursor = baseAdapter.queryDb(false, "stripe_checkout",
			new String[] { "session_id", "data_name", "payment_status", "status" },
			"instance_path=?", new String[] { instancePath }, null, null, null);
		if (cursor == null) return result;
		try {
			while (cursor.moveToNext()) {
				result.add(new String[] {
					cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)
				});
			}
		} finally {
			cursor.close();
		}
		return result;
	}

}
