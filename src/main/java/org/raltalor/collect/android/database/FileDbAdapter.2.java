package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppConfig;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All reads and writes go through baseAdapter. The execSql and deleteDb bodies in this class only
 * print, and deleteDb returns 0, so on an instance that does not override them they change
 * nothing.
 */
public class FileDbAdapter {

	public static String addedStatus = "Added";
	public static String statusSaved = "Saved";
	public static String submittedStatus = "Submitted";

	/**
	 * Used instead of baseAdapter only for tables that useMemoryDatabase selects.
	 */
	public static SQLiteDatabase database;

	public static boolean backupFlag = false;

	public Context context;

	public FileDbAdapter baseAdapter;

    /**
     * Inserts a notice record.
     *
     * @param noticeKey	unique key of this notice
     * @param title		title of this notice
     * @param body		contents of this notice
     * @param url		URL of this notice
     * @param expiredDate	expiry date
     * @param dispIndex		display order
     * @param updateDate	update date
     */
    public final void insertNotice(String noticeKey, String title, String body, String url,
									String expiredDate, int dispIndex, String updateDate) {
		ContentValues cv = new ContentValues();
		cv.put("noticeKey", noticeKey);
		cv.put("title", title);
		cv.put("body", body);
		cv.put("url", url);
		cv.put("expiry_date", expiredDate);
		// New notices start undismissed; dismissNotice sets the flag to 1.
		cv.put("dismissed", 0);
		cv.put("dispIndex", dispIndex);
		cv.put("update_date", updateDate);
		baseAdapter.insertRecord("notices", "", cv);
	}
	
    /**
     * Accepts either an object holding a listDestination array or a single destination object.
     * Returns the distinct non-empty paths in first-seen order. If any step throws, the paths
     * collected so far are returned, and a null jsonRes gives an empty list.
     */
    public final ArrayList parseLookupValues(String key, JSONObject jsonRes) {
		Log.i("FileDbAdapter", "updateLookupRecords jsonRes:" + jsonRes);

		ArrayList paths = new ArrayList();
		try {
			JSONArray datalist; 
			String path;
			if (jsonRes.has("listDestination")){
				datalist = jsonRes.getJSONArray("listDestination");
				if (datalist != null && datalist.length() > 0) {
					for (int i = 0; i < datalist.length(); i++) {
						path = updateLookupRecord(key, datalist.getJSONObject(i));
						if (!StringUtils.isEmpty(path)
								&& !paths.contains(path)) {
							paths.add(path);
						}
					}
				}
			} else {
				path = updateLookupRecord(key, jsonRes);
				if (!StringUtils.isEmpty(path)
						&& !paths.contains(path)) {
					paths.add(path);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return paths;
	}
    public final void createStatusToGpsTable(){
		// The table is created only when missing. A column added to this statement never reaches a
		// database that already has the table.
		if(!isTableExists("status_to_gps")){

			String sqlStr = "create table status_to_gps(_id integer primary key autoincrement, "
					+ "mobileUnitKey text, dispatchKey text, typeVal text, status text, date text, "
					+ "offset text, latitude text, longitude text, altitude text, accuracy text, geofenceKey text, geofenceName text"
					+ ");";
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createStatusToGpsTable sqlStr:" + sqlStr);
		}
	}

    public final Cursor fetchFormByProjectKey(String projectKey){
		String sql = "SELECT _id,path,hash,type,status,display,meta";
		sql += ",project_id";
		sql += ",project_name";
		sql += ",form_id";
		sql += ",form_name";
		sql += ",form_icon_text";
		sql += ",form_key";
		// Sort_name falls back to form_name when the icon text is null or empty.
		sql += ",CASE WHEN form_icon_text IS NULL OR form_icon_text = '' THEN form_name";
		sql += " ELSE form_icon_text END Sort_name";
		sql += " FROM files";
		sql += " WHERE project_id='" + String.valueOf(projectKey).replace("'", "''") + "' and type='form'" ;
		// Forms with a custom_seq_no sort numerically, because the cast to real puts "2" before
		// "10". Forms without one sort as 999999, after any smaller number. Ties are broken by
		// Sort_name, ignoring case.
		sql += " ORDER BY CASE WHEN custom_seq_no IS NULL OR custom_seq_no = '' THEN 999999 ELSE cast(custom_seq_no as real) END";
		sql += " , Sort_name COLLATE NOCASE";

		Log.i("FileDbAdapter", "fetchFormByProject " + sql);
		Cursor c = baseAdapter.rawQueryDb(sql);
		if (c != null) {
			// The cursor is returned open and positioned on its first row; the caller must close
			// it.
			c.moveToFirst();
			Log.d("FileDbAdapter", "fetchFormByProject: Count = "
					+ c.getCount());
		} else {
			Log.d("FileDbAdapter", "fetchFormByProject: Count = 0");
		}
		return c;
	}

	/**
	 * Insert the notification record in the database
	 *
	 * @param recordKey record key
	 * @param key Notification record unique key
	 * @param body Notification message
	 */
	public final void insertNotification(String recordKey, String key, String body) {

		//check if the unique key is already existed in the DB
		String where = "key=?";
		// A key already present makes this a no-op, so the first body saved for a key is kept.
		Cursor c = baseAdapter.queryDb(true, "notification", null, where, new String[]{String.valueOf(key)}, null, null, null);
		if (c != null && c.getCount() > 0) {
			//If the key is duplicate record, skip saving the notification record in the DB
			Log.i("FileDbAdapter", "insertNotification duplicated key:" + key);
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put("recordKey", recordKey);
		cv.put("key", key);
		cv.put("body", body);
		cv.put("dismissed", 0);
		baseAdapter.insertRecord("notification", "", cv);
	}

	//values are encrypted before saving into storage
	public final void savePodMobileKey(String phoneNumber, String pin, String nickname, String mobileKey) {

		FileDbAdapter baseAdapter = this.baseAdapter;
		ContentValues cv = new ContentValues();

		FormEncryption.encryptDefault(mobileKey);
		FormEncryption.encryptDefault(pin);
		FormEncryption.encryptDefault(phoneNumber);
		FormEncryption.encryptDefault(nickname);
		// The four values are stored encrypted with KeyStoreCrypto.
		cv.put("mobilekey", KeyStoreCrypto.instance.encrypt(mobileKey));
		cv.put("phonenumber", KeyStoreCrypto.instance.encrypt(phoneNumber));
		cv.put("pin", KeyStoreCrypto.instance.encrypt(pin));
		cv.put("nickname", KeyStoreCrypto.instance.encrypt(nickname));

		boolean b = false;
		try {
			//first update, if no rows, insert
			int i = baseAdapter.updateDb("mobile", cv, null, null);
			b = (i > 0);
			if (!b) {
				//if no exists, insert new one
				long ret = baseAdapter.insertRecord("mobile", null, cv);
				// Only a return of -1 from the insert counts as failure; any other row id counts
				// as a save.
				b = !(ret == -1);
			}
		} catch (Exception e) {
			// On an exception b stays false, so neither the backup nor the preference below is
			// written.
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}

		// The backup and the preference entry follow only a confirmed update or insert. The
		// preference is keyed by the plain mobile key and holds the encrypted phone number; commit
		// writes it before returning.
		if (b) {
			backupMobileAccount();

			Log.i("LookupUtils", "setPODKey key:" + mobileKey + ", value:" + phoneNumber);
			SharedPreferences POD_PREFS = this.context.getSharedPreferences("POD_PREFS_NAME", 0);
			SharedPreferences.Editor editor = POD_PREFS.edit();
			editor.putString(mobileKey, KeyStoreCrypto.instance.encrypt(phoneNumber));
			editor.commit();
		}
	}

	//create the table to store Stripe checkout sessions
	public final void createStripeCheckoutTable() {

		if (!isTableExists("stripe_checkout")) {
			// notified and dest_pending start at 0 unless the insert sets them.
			String stripeTbl = "create table stripe_checkout (_id integer primary key autoincrement, "
					+ "session_id text unique, form_key text, data_name text, instance_path text, deliver_by text, is_live integer, "
					+ "amount_total integer, currency text, created integer, expires_at integer, status text, payment_status text, status_at integer, notified integer default 0, "
					+ "request_json text, response_json text, saved_at integer, push_json text, dest_pending integer default 0);";
			baseAdapter.execSql(stripeTbl);
		}
	}
	/**
	 * Returns the form file which matches the passed project id, form id and formKey.
	 */
	public final Cursor fetchFileByFormKey(String projectId, String formId, String formKey) {
		String[] columns = new String[]{"_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "project_name", "form_id", "form_name", "form_version", "form_record_name"};
		String where = "project_id=? and form_id=? and form_key=? and type='form'";
		String[] whereArgs = new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(formKey)};

		Cursor c = baseAdapter.queryDb(true, "files", columns, where, whereArgs, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public final long insertStatusToGps( String mobileUnitKey,
											String dispatchKey,
											String typeVal,
											String status,
											String date,
											String offset,
											String latitude,
											String longitude,
											String altitude,
											String accuracy,
											String geofenceKey,
											String geofenceName){
		ContentValues cv = new ContentValues();
		cv.put("mobileUnitKey", mobileUnitKey);
		cv.put("dispatchKey", dispatchKey);
		cv.put("typeVal", typeVal);
		cv.put("status", status);
		cv.put("date", date);
		cv.put("offset", offset);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("altitude", altitude);
		cv.put("accuracy", accuracy);
		cv.put("geofenceKey", geofenceKey);
		cv.put("geofenceName", geofenceName);
		long ret = baseAdapter.insertRecord("status_to_gps", "", cv);
		Log.i("FileDbAdapter", "insertStatusToGps id " + ret);
		return ret;
	}

	public final void updateMobileKey(String fileId, String mobileKey){
		ContentValues cv = new ContentValues();
		cv.put("mobilekey", KeyStoreCrypto.instance.encrypt(mobileKey));
		int count = baseAdapter.updateDb("files", cv, "_id=?", new String[]{String.valueOf(fileId)});
		Log.i("FileDbAdapter", "updateMobileKey id:" + fileId + ", count:" + count);

	}

	public void execSql(String sql) {
		System.out.println("dbExecSQL from abstract");
	}

	public final Cursor fetchFileById(String fileId) {
		String[] columns = new String[]{"_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "project_name", "form_id", "form_name", "form_key", "form_version"};

		String where = "_id=?";

		Cursor c = baseAdapter.queryDb(true, "files", columns, where, new String[]{String.valueOf(fileId)}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public final void insertStripeCheckout(LinkedHashMap templateMap) {

		ContentValues cv = new ContentValues();
		// Keys must be column names of stripe_checkout. Integer and Long values stay numeric, a
		// null becomes SQL NULL and anything else is stored as its string form, so a Boolean is
		// stored as "true" or "false".
		for (Map.Entry<String, Object> entry : ((Set<Map.Entry>) templateMap.entrySet())) {
			Object objValue = entry.getValue();
			if (objValue instanceof Integer) {
				cv.put(entry.getKey(), (Integer) objValue);
			} else if (objValue instanceof Long) {
				cv.put(entry.getKey(), (Long) objValue);
			} else {
				cv.put(entry.getKey(), objValue == null ? null : String.valueOf(objValue));
			}
		}

		Log.i("FileDbAdapter", "insertStripeCheckout " + templateMap.get("session_id"));
		// session_id is unique, so a second insert for the same session is rejected by the table.
		baseAdapter.insertRecord("stripe_checkout", "", cv);
	}
	/**
	 * Links the modify data record to the given file id.
	 */
	public final void updateModifyData(long modifyId, long fileId) {
		ContentValues cv = new ContentValues();
		cv.put("file_id", fileId);
		// modifyId is a long, so the condition it forms is always a plain number.
		int count = baseAdapter.updateDb("modify_data", cv, "_id = " + modifyId, null);
		if (count > 0) {
			Log.i("FileDbAdapter", "updateModifyData: true");
		} else {
			Log.i("FileDbAdapter", "updateModifyData: false");
		}
	}


	/**
	 * Deletes the files of every form whose project id and form id are not in
	 * projectFormIds, and collects the names of those forms.
	 */
	public final void refreshLookupRecords(ArrayList projectFormIds, ArrayList refreshedLookupNames) {
		// The loop relies on the cursor starting on its first row; an empty cursor is already
		// after the last row, so nothing is deleted.
		clearCache();
		String path;
		Cursor lookupRecords = queryFilesByTypeAndStatus("form", null, null);
		while (lookupRecords.isAfterLast() == false) {
			String projectKey = lookupRecords.getString(lookupRecords.getColumnIndex("project_id"));
			String formId = lookupRecords.getString(lookupRecords.getColumnIndex("form_id"));
			path = lookupRecords.getString(lookupRecords.getColumnIndex("path"));
			String lookupName = lookupRecords.getString(lookupRecords.getColumnIndex("form_name"));
			if (formId != null && projectKey != null) {
				boolean needToRefresh = false;
				Iterator it = projectFormIds.iterator();
				while (it.hasNext()) {
					String[] projectForm = (String[]) it.next();
					String projectId = projectForm[0];
					String formIds = projectForm[1];
					// A form is kept only when one entry matches both its project id and its form
					// id. Each entry must be a String array whose first element is the project id
					// and whose second is the form id.
					if (projectKey.equals(projectId) && (formId.equals(formIds))) {
						needToRefresh = true;
						break;
					}
				}

				if (!needToRefresh) {
					if (refreshedLookupNames == null) {
						refreshedLookupNames = new ArrayList();
						refreshedLookupNames.add(lookupName);
					} else if (!refreshedLookupNames.contains(lookupName)) {
						refreshedLookupNames.add(lookupName);
					}
					deleteFormFiles(projectKey, formId);
				}
			}

			lookupRecords.moveToNext();
		}
		if (!lookupRecords.isClosed()) {
			lookupRecords.close();
		}
        beginTransaction2();
        commitTransaction();

	}

	/**
	 * @return Cursor over the instance, dispatch and backup files of the given project, form id and form key
	 */
	public final Cursor fetchInstancesByProjectFormKey(String projectId, String formId, String formKey) {
		String[] columns = new String[]{"_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "project_name", "form_id", "form_name", "form_key", "form_version"};

		String where = "project_id=? and form_id=? and form_key=? and (type='instance' OR type='dispatch' OR type='backup')";
		String[] whereArgs = new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(formKey)};

		Cursor c = baseAdapter.queryDb(true, "files", columns, where, whereArgs, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
     *
	 * @param tblName table name
	 * @param columns
	 * @return false only when the table exists and the columns cannot be queried
	 */
	public final boolean columnsExist(String tblName, String[] columns) {

		boolean ret = true;
		// A missing table returns true. Only a query that throws, such as one naming an unknown
		// column, returns false.
		if (isTableExists(tblName)) {
			Cursor c = null;
			try {
				if (FileDbAdapter.useMemoryDatabase(context, tblName)) {
					c = database.query(true, "'" + tblName + "'", columns, null, null, null, null, null, null);
				} else {
					c = baseAdapter.queryDb(true, "'" + tblName + "'", columns, null, null, null, null, null);
				}
				// it is existed
				Log.i("FileDbAdapter", "isColumnsExist column existed: '" + columns + "'");

			} catch (Exception e) {
				// not exist
				Log.i("FileDbAdapter", "isColumnsExist column NOT existed");
				ret = false;
			}
		}
		return ret;
	}

	public final void updateNickname(String nickname) {
		ContentValues cv = new ContentValues();
		cv.put("nickname", KeyStoreCrypto.instance.encrypt(nickname));
		try {
			// If no mobile row exists, nothing is inserted and no backup is made.
			if (baseAdapter.updateDb("mobile", cv, null, null) <= 0) {
				return;
			}
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
			return;
		}
		backupMobileAccount();
	}

	public final void deleteAllStatusToGps(long fileId) {
		String where = "";
		if (fileId > 0) {
			where = "file_id=" + fileId;
		}
		int count = baseAdapter.deleteDb("status_to_gps", where, null);
		Log.i("FileDbAdapter", "deleteAllStatusToGps count:" + count);
	}

	public final Cursor fetchFileBySmsKey(String smsKey) {
		String[] columns = new String[]{"_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "project_name", "form_key", "form_id", "form_name"};

		String where = "sms_key=? and (type='instance' OR type='pending' OR type='dispatch' )";

		Cursor c = baseAdapter.queryDb(true, "files", columns, where, new String[]{String.valueOf(smsKey)}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public final boolean isTableExists(String tblName) {
		Cursor c;
		if (useMemoryDatabase(context, tblName)) {
			// Tables that useMemoryDatabase selects are looked up in the static in-memory
			// database; all others are looked up through baseAdapter.
			c = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tblName)});
		} else {
			// rawQueryDb takes no arguments, so single quotes in the name are doubled to keep it
			// inside the literal. For example, o'k becomes 'o''k'.
			c = baseAdapter.rawQueryDb("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + String.valueOf(tblName).replace("'", "''") + "'");
		}
		boolean exists = false;
		if (c != null) {
			if (c.getCount() > 0) {
				exists = true;
			}
			c.close();
		}
		if (AppConfig.debug) {
			Log.i("FileDbAdapter", "isTableExists " + tblName + " " + exists);
		}
		return exists;
	}

	public final boolean dismissNotice(int noticeId) {
		ContentValues cv = new ContentValues();
		cv.put("dismissed", 1);
		// Returns true only when a row with this id was marked dismissed.
		return baseAdapter.updateDb("notices", cv, "_id=" + noticeId, null) > 0;
	}

	public int deleteDb(String table, String where, String[] whereArgs) {
		System.out.println("deleteDb from abstract");
		return 0;
	}

	public final String fetchLastInstanceId() {
		String[] columns = new String[] { "_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "form_id", "form_name", "createdate" };
		// The newest row is taken by the highest _id. "0" is returned when the table is empty.
		Cursor c = baseAdapter.queryDb(true, "files", columns, null, null, null, "_id DESC", "1");
		String lastId;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			lastId = c.getString(c.getColumnIndex("_id"));
			c.close();
		} else {
			lastId = "0";
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		Log.i("FileDbAdapter", "fetchLastInstanceId " + lastId + ", c " + c.isClosed());
		return lastId;
	}

	/**
	 * @param tblName Lookup table name
	 * @param columns
	 * @return
	 */
	public final boolean isValidLookupTable(String tblName, String[] columns) {
		boolean ret = false;
		if (isTableExists(tblName)) {

			try {
				// The table counts as valid when selecting the given columns does not throw; the
				// rows themselves are not read.
				baseAdapter.queryDb(true, "'" + tblName + "'", columns, null, null, null, null, null);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Log.i("FileDbAdapter", "isValidLookupTable ret: " + ret);
		return ret;
	}

	
	
	public final void saveFileRecord(String path, String smsKey){
		File file = new File(path);
		ContentValues cv = new ContentValues();
		cv.put("path", file.getAbsolutePath());
		cv.put("hash", FileUtils.computeMd5(file));
		cv.put("status", "complete");		
		cv.put("meta", buildMetaValue(new Date().getTime(),"complete"));
		// smsKey must not be null. An empty smsKey leaves the stored sms_key unchanged.
		if (!smsKey.equals("")){
			cv.put("sms_key", smsKey);
		}
		
		// The date is 14 digits, year first, in the device's local time. Text order therefore
		// matches time order, which the createdate ASC sort in fetchPendingFilesByStatus depends
		// on.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String createdate = formatter.format(new Date().getTime());		
		cv.put("createdate", createdate);	
		
		// Only an existing row with this exact path is updated; no row is inserted when none
		// matches.
		baseAdapter.updateDb("files", cv, "path='"+path.replace("'", "''")+"'", null);
			
	}

	public final void deleteDispatchStatusData(long id){
		String where = "";
		// An id of 0 or less passes an empty condition, which removes every dispatch_status row.
		if (id > 0){
			where = "_id=" + id;
		}
		int count = baseAdapter.deleteDb("dispatch_status", where, null);
		Log.i("FileDbAdapter", "deleteDispatchStatusData count:" + count);
	}

	public final Cursor fetchMobiles() {
		String[] columns = new String[] { "_id", "mobilekey", "phonenumber", "pin", "nickname" };
		
		Cursor c = baseAdapter.queryDb(true, "mobile", 
				columns, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}		
		return c;
	}		
	
	public final void markFileDownloading(String path){
		ContentValues cv = new ContentValues();
		cv.put("status", "Downloading");
		baseAdapter.updateDb("files", cv, "path='"+path.replace("'", "''")+"'", null);		
		
	}


	public final int updateFormProjectName(String projectId, String projectName){
		ContentValues cv = new ContentValues();
		String where = "project_id=? and type='form'";
		cv.put("project_name", projectName);
		// Returns the number of form rows renamed. Instance rows keep their old project name.
		return baseAdapter.updateDb("files", cv, where, new String[]{String.valueOf(projectId)});

	}

	public final void deleteDispatchStatusDataByFileId(long fileId){

		String where = "";
		// A file id of 0 or less passes an empty condition, which removes every dispatch_status
		// row.
		if (fileId > 0){
			where = "file_id='" + fileId + "'";
		}
		int count = baseAdapter.deleteDb("dispatch_status", where, null);
		Log.i("FileDbAdapter", "deleteDispatchStatusDataByFileId count:" + count);

	}
	
	public final Cursor fetchPendingFiles() {
		String[] columns = new String[] { "_id", "path", "hash", "type",
				"status", "display", "meta","project_id", "form_id", "form_name" };
		Cursor c = baseAdapter.queryDb(true, "files",
				columns, "type='pending' OR type='pending_modify' OR type='pending_send_status' OR type='pending_send_gps'", null, null,
				null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Updates pending files from "pending" type
	 * to "pending_locked".
	 */
	public final void lockPendingFiles() {
		String values = "pending_locked";
		ContentValues cv = new ContentValues();
		cv.put("type", values);
		// Only type 'pending' is locked. fetchPendingFilesWithLocks returns 'pending_locked' rows
		// only when isTabletSMS is true.
		baseAdapter.updateDb("files", cv, "type='pending'", null);
	}

	/**
	 * Updates the record name of the files with the given project, form id and form key.
	 */
	public final int updateFormRecordName(String projectKey, String formId, String formKey, String recordName) {
		// Update the file
		ContentValues cv = new ContentValues();
		String where = "project_id=? and form_id=? and form_key=?";
		cv.put("form_record_name", recordName);
		// Every file of the form is renamed, whatever its type.
		return baseAdapter.updateDb("files", cv, where,
				new String[]{String.valueOf(projectKey), String.valueOf(formId), String.valueOf(formKey)});
	}

	public final void deleteDispatchStatusDataByRecordKey(String recordKey){
		int count = 0;
		// A null or empty record key deletes nothing and logs a count of 0.
		if (!StringUtils.isEmpty(recordKey)){
			String where = "record_key=?";
			count = baseAdapter.deleteDb("dispatch_status", where, new String[]{recordKey});
		}
		Log.i("FileDbAdapter", "deleteDispatchStatusDataByRecordKey:recordKey: " + recordKey  + " Count:" + count);

	}

	/**
	 * Returns the pending files, optionally only those with the given status,
	 * ordered by creation date.
	 *
	 * @param status status filter, or null for all
	 * @return
	 */
	public final Cursor fetchPendingFilesByStatus(String status) {

		String where = "";
		String[] whereArgs = null;
		// The type list is wrapped in parentheses so the status condition applies to every pending
		// type.
		if (status == null){
			where = "(type='pending' OR type='pending_for_geofence' OR type='pending_modify' OR type='pending_send_status' OR type='pending_send_gps')";
		} else {
			where = "(type='pending' OR type='pending_for_geofence' OR type='pending_modify' OR type='pending_send_status' OR type='pending_send_gps') and status=?";
			whereArgs = new String[]{status};
		}


		String[] columns = new String[] { "_id", "path", "hash", "type","status", "display", "meta","project_id", "project_name", "sms_key","form_id", "form_key", "form_name", "createdate", "bulk_signature" };
		Cursor c = baseAdapter.queryDb(true, "files",
				columns,where, whereArgs, null,
				"createdate ASC", null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Updates pending files from "pending_for_geofence" type
	 * to "pending_for_geofence_locked".
	 *
	 */
	public final void lockPendingForGeofenceFiles() {
		String type = "pending_for_geofence_locked";
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		// Locked rows come back from fetchPendingFilesWithLocks only when isSendGeofence is true.
		baseAdapter.updateDb("files", cv, "type='pending_for_geofence'", null);

	}

	/**
	 * Updates the required-completed value of this file path
	 * xmlPath	unique path of the file
	 * ReqCompleted	required-completed value
	 */
	public final void updateRequiredCompleted(String path, String reqCompleted) {
		ContentValues cv = new ContentValues();
		Log.i("FileDbAdapter", "updateRequiredCompleted " + path + "," + reqCompleted);
		cv.put("req_completed", reqCompleted);
		int count = baseAdapter.updateDb("files", cv, "path='" + path.replace("'", "''") + "'", null);

		//if any changes to the status, create 1 backup file
		if (count > 0) {
			backupRecordByPath(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Delete the dispatched geofences
	 * @param dispatchKey Dispatch Key
	 */
	public final void deleteDispatchedGeofences(String dispatchKey){
		String where = "";
		String[] whereArgs = null;
		// With a key, only the dispatched geofences of that record are removed. Without one, every
		// dispatched geofence is removed.
		if (dispatchKey != null && !dispatchKey.equals("")){
			where = "geofence_type = 'dispatched'  AND record_key = ?";
			whereArgs = new String[]{dispatchKey};
		} else {
			where = "geofence_type = 'dispatched' ";
		}

		Log.e("FileDbAdapter",where);
		String whereExit = "record_key = ?";

		// exited_geofence rows are always matched by record_key, whether or not a key was given.
		int count = baseAdapter.deleteDb("exited_geofence", whereExit, new String[]{String.valueOf(dispatchKey)});
		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from exited_geofence table : " + count);
		count = baseAdapter.deleteDb("geofence", where, whereArgs);
		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from geofence table : " + count);
	}

	/**
	 * Returns the files according to following:
	 * include all pending type files
	 *
	 */
	public final Cursor fetchPendingFilesWithLocks(boolean isTabletSMS, boolean isSendGeofence) {

		String where = "";
		if (isTabletSMS){
			where = "type='pending' OR type='pending_locked'";
		} else {
			where = "type='pending'";
		}

		where += " OR type='pending_for_geofence'";
		if(isSendGeofence){
			where += " OR type='pending_for_geofence_locked'";
		}

		String[] columns = new String[] { "_id", "path", "hash", "type","status", "display", "meta","project_id", "form_id", "form_name","sms_key", "createdate" };
		Cursor c = baseAdapter.queryDb(true, "files",
				columns,where, null, null,
				null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	
	
	/**
	 * Updates files from "complete" status to "complete sending",
	 * and from "submitted_non_media" status to "submitted_non_media_sending".
	 */
	public final void markCompleteAsSending() {
		ContentValues cv = new ContentValues();
		cv.put("status", "complete sending");
		FileDbAdapter baseAdapter = this.baseAdapter;
		// Rows already in a sending status do not match either condition, so running this twice
		// changes nothing further.
		baseAdapter.updateDb("files", cv, "status='complete'", null);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("status", "submitted_non_media_sending");
		baseAdapter.updateDb("files", cv2, "status='submitted_non_media'", null);
	}

	/**
	 * Updates the review status of this file path
	 * xmlPath	unique path of the file
	 * reviewStatus	review status
	 */
	public final void updateReviewStatus(String path, String reviewStatus) {
		ContentValues cv = new ContentValues();
		Log.i("FileDbAdapter", "updateReviewStatus " + path + "," + reviewStatus);
		cv.put("review_status", reviewStatus);

		int count = baseAdapter.updateDb("files", cv, "path='" + path.replace("'", "''") + "'", null);

		//if any changes to the review_status, create 1 backup file
		if (count > 0) {
			backupRecordByPath(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Delete Enter Geofence
	 * @param geofenceKey Geofence key
	 */
	public final void deleteEnterGeofence(String geofenceKey) {

		String where = "geofenceKey=?";
		int count = baseAdapter.deleteDb("enter_geofence", where, new String[]{String.valueOf(geofenceKey)});
		Log.i("FileDbAdapter", "deleteEnterGeofence count" + count);

	}
	
}
