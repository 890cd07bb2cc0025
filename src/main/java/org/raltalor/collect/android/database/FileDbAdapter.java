package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.device.DeviceStringUtils;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CryptoCompat;
import com.renvorio.doforms.android.utilities.FormEncryption;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.utilities.FileUtils;

// Database adapter for files, form records, lookup tables and related event tables.
public class FileDbAdapter  {
	
	public Context context;
	public FileDbAdapter baseAdapter ;
	public static SQLiteDatabase db;
	
	public static boolean backupFlag;
	public static boolean backupChecked;
	
	public static String addedStatus = "Added";
	public static String statusSaved = "Saved";
	public static String submittedStatus = "Submitted";
	
	public FileDbAdapter(Context context) {
		this.context = context;
		// Both CryptoCompat flags must be set to pick FileDbAdapter2(0); any other combination
		// picks FileDbAdapter2(1).
		if(CryptoCompat.keyFileFlag && CryptoCompat.migrationEnabled){
			baseAdapter = new FileDbAdapter2(0);
		}else{
			baseAdapter = new FileDbAdapter2(1);	
		}
		
		// Every table operation below goes through baseAdapter, so it needs the same context as
		// this wrapper.
		baseAdapter.context =context;
	}
	
	
	/**
	 * True only when viewing encrypted fields is on, the static db is set, the table has encrypted
	 * columns, and a table of that name already exists in db.
	 */
	public static boolean useMemoryDatabase(Context context, String table_name){
		boolean viewEncryptedFields = FormEncryption.isViewEncryptedFields(context, AppUtils.getEncryptionSettings(context));
		if(viewEncryptedFields
				&&db!=null
				&&AppUtils.getEncryptedColumns(context, table_name).size()>0){
			// check existing encrypted data
			String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";	

			// The existence check runs against the static db, not against baseAdapter's database.
			Cursor rec_curr = db.rawQuery(query, new String[] {String.valueOf(table_name)});		
			if (rec_curr!=null && rec_curr.getCount()>0){
				DeviceStringUtils.logJoined("useMemoryDatabase: TRUE ", table_name, "FileDbAdapter");
				return true;
			}
			
		}
		DeviceStringUtils.logJoined("useMemoryDatabase: FALSE ", table_name, "FileDbAdapter");
		return false;
	}
	
	public static void waitForTransaction2(){
		int sleepTime = 0;
		try{
			// Polls once a second while backupChecked stays set, and gives up after 600 checks
			// (about ten minutes).
			while(backupChecked && (sleepTime < 600)){
				Thread.sleep(1000);
				sleepTime = sleepTime + 1;
			}
			// The wait is logged and reported only if at least one second was spent waiting. An
			// interrupt ends the wait early and is only logged.
			if(sleepTime > 0){
				Log.i("FileDbAdapter", "waitForTransaction(sec): " + sleepTime);
				AppUtils.reportEvent("waitForTransaction");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void closeDatabase(){
		// Only clears the static reference. useMemoryDatabase returns false until db is set again.
		db=null;
	}
	
    
	/**
	 * Writes a header line and one quoted data row taken from the cursor's current row, so the
	 * caller must position the cursor first. Null values come out as "null".
	 */
	public static void exportCursorToFile(Cursor crsr,String fileNm){
		DeviceStringUtils.logJoined("exportCursorToFile filename: ", fileNm, "FileDbAdapter");
		try{
			StringBuffer buffer = new StringBuffer();
		    StringBuffer header = new StringBuffer();
		    for (int i = 0; i < crsr.getColumnCount(); i++)
		    {
		        if (i > 0)
		        {
		            buffer.append(",");
		            header.append(",");
		        }
		        buffer.append("\"");
		        buffer.append(crsr.getString(crsr.getColumnIndex(crsr.getColumnName(i))));
		        buffer.append("\"");
		        header.append(crsr.getColumnName(i));
		        // A "path" column replaces the target name with that path's extension swapped,
		        // e.g. "/x/a.xml" becomes "/x/a.db". A path with no dot makes substring throw, and
		        // the exception handler below catches it, so no file is written.
		        if(crsr.getColumnName(i).equals("path")){
		        	String _filename = crsr.getString(crsr.getColumnIndex(crsr.getColumnName(i)));
		        	fileNm = _filename.substring(0, _filename.lastIndexOf(".")) + ".db";
		        	Log.i("FileDbAdapter", "exportCursorToFile filename: " + fileNm);
		        }
		    }
		    Log.i("FileDbAdapter", "exportCursorToFile data: " + buffer);
	
		    File cacheArea = new File(fileNm);
		    // The old file is deleted before the append-mode writer opens it, so the file holds
		    // only this export.
		    if (cacheArea.exists()) {
			   cacheArea.delete();
			}
		   
		    BufferedWriter bw = new BufferedWriter(new FileWriter(fileNm,true));
		    bw.write(header.toString());
		    bw.newLine();
		    bw.write(buffer.toString());
		    bw.flush();
		    bw.close();
		}catch(Error e){
			Log.e("FileDbAdapter", "exportCursorToFile Error:" );
			e.printStackTrace();
			
		}catch(Exception e){
			Log.e("FileDbAdapter", "exportCursorToFile Exception:" );
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies the "data" database file to the app's external files directory as data.sqlite,
	 * overwriting any earlier copy. Any failure only shows a toast with the exception text.
	 */
	public static void backupDBToSDCard(Context context){
		try {
           //Open your local db as the input stream
           File data = Environment.getDataDirectory();
           ContextWrapper cw = new ContextWrapper(context);
           File backupDir = cw.getExternalFilesDir("");
           
           String currentDBPath = "//data//" + context.getPackageName() + "//databases//data";
           File currentDB = new File(data, currentDBPath);
           File backupDB = new File(backupDir, "data.sqlite");

           Log.i("FileDbAdapter", "backupDBToSDCard backupDB:" + backupDB.getAbsolutePath());
           FileChannel src = new FileInputStream(currentDB).getChannel();
           FileChannel dst = new FileOutputStream(backupDB).getChannel();
           dst.transferFrom(src, 0, src.size());
           src.close();
           dst.close();
         
		}catch(Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

	    }
	}
	
	public final void createModifyDataTable() {
		// Created only when missing; an existing table keeps its current columns.
		if(!isTableExists("modify_data")){
			String sqlStr = "create table modify_data(_id integer primary key autoincrement, lookupKey text, fieldName text, mobileKey text, fieldValue text, usingUnderlineValue text, acceptNull text, caseSensitiveCmp text, lookupConditionFields text, retrieveOldestRecord text, destinationFields text, formKey text, retrieveName text, modifyAddFields text, modifyFieldList text);";
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createModifyDataTable sqlStr:" + sqlStr);
		}
	}
	
	public final Cursor queryFiles(String type, String status, String review_status, String sortOrder, String groupBy) {
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
				, "form_id", "form_key", "form_name", "createdate", "bulk_signature"};
		String selection = "type=?";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(type);
		// Null or empty status and review_status add no filter; type is always filtered.
		if (status!=null && !"".equals(status)){
			selection += " and status=?" ;
			selectionArgs.add(status);
		}
		if (review_status!=null && !"".equals(review_status)){
			selection += " and review_status=?" ;
			selectionArgs.add(review_status);
		}
		Cursor c = baseAdapter.queryDb(true, "files", projections, selection, selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, sortOrder, null);
		if (c != null) {
			// The cursor is moved to its first row. On an empty result moveToFirst fails, so
			// callers should check the count.
			c.moveToFirst();
		}
		return c;
	}
	
	public final long insertDispatchStatus(String path, String action, String record_key, String status, String fieldName, String mobile_unit_key, String send_status, String custom_status, String form_name, String arg_value) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("action", action);
		values.put("record_key", record_key);
		values.put("status", status);
		values.put("fieldName", fieldName);
		values.put("mobile_unit_key", mobile_unit_key);
		values.put("send_status", send_status);
		values.put("custom_status", custom_status);
		values.put("form_name", form_name);
		values.put("arg_value", arg_value);
		long nid = baseAdapter.insertRecord("dispatch_status", "", values);
		Log.i("FileDbAdapter", "insertDispatchStatusData id " + nid);
		return nid;
	}
	
	public final void updateFormIcon(String formKey, String game_icon_url, String game_icon_text) {	
		ContentValues values = new ContentValues();
		// Only rows of type 'form' get the icon.
		String whereStr =  "form_key=? and type='form'" ;
		values.put("form_icon_url", game_icon_url);
		values.put("form_icon_text", game_icon_text);
		baseAdapter.updateDb("files", values, whereStr, new String[] {formKey});
	}
	
	public final void createPendingForm(String form_id, String form_name, String project_id, String project_name) {	
		ContentValues values = new ContentValues();
		Log.i("FileDbAdapter", "createPendingForm: projectid: " + project_id + " ; projectname: " + project_name + " ; formid: " + form_id + " ; formname: " + form_name);
		// Placeholder row with fixed "form pending" values and an empty form_key. Insert failures
		// are only logged.
		values.put("path", "form pending");
		values.put("type", "form_pending");
		values.put("status", "available");
		values.put("hash", "form pending");
		values.put("display", "form pending");
		values.put("meta", "form pending");
		values.put("form_id", form_id);
		values.put("form_name", form_name);
		values.put("form_key", "");
		values.put("project_id", project_id);
		values.put("project_name", project_name);
		values.put("form_version", "");
		values.put("form_record_name", "form pending");
		
		long nid =-1;
		try {
			nid = baseAdapter.insertRecord("files", null, values);
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}
		Log.i("FileDbAdapter", "createPendingForm: id = " + nid);
	}
	
	public final Cursor getAvailableForms(String project_id){
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
				, "form_id", "form_key", "form_name", "createdate", "bulk_signature"};
		String whereStr =  "type='form' and status='available' and project_id=?";
		Cursor c = baseAdapter.queryDb(true, "files", projections, whereStr, new String[] {project_id}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public final void insertEnterGeofence(String date, String geofenceKey) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("geofenceKey", geofenceKey);
		values.put("geofenceName", "");
		long nid = baseAdapter.insertRecord("enter_geofence", "", values);
		if(nid > 0){
			Log.i("FileDbAdapter", "insertEnterGeofence id " + nid + ", " + date + ", " + geofenceKey);
		}else{
			DeviceStringUtils.logJoined("insertEnterGeofence failed ", geofenceKey, "FileDbAdapter");
		}
	}
	
	public final int updateFormVersion(String project_id, String form_id, String form_key, String version, String filePath){
		ContentValues values = new ContentValues();
		String whereStr =  "project_id=? and form_id=? and form_key=? and type='form'";
		values.put("form_version", version);
		// The MD5 of the file is computed twice, once for the log and once for the stored hash.
		Log.i("FileDbAdapter", "updateFormVersion hash: '" + FileUtils.computeMd5(new File(filePath)));
		values.put("hash", FileUtils.computeMd5(new File(filePath)));
		int count = baseAdapter.updateDb("files", values, whereStr, new String[] {project_id, form_id, form_key});
		if(count > 0){
			// The backup runs only if a row matched. It looks the row up by absolute path, which
			// matches the way insertFile stores path.
			backupRecordByPath(new File(filePath).getAbsolutePath());
		}
		return count;
	}
	
	public final long createPendingRecord(String formpath, String form_key, String form_name, String type) {	
		Log.i("FileDbAdapter", "createPendingRecord:" + "path:" + formpath + " ; formKey: " + form_key + " ; formName: " + form_name + " ; type: " + type);
		ContentValues values = new ContentValues();
		// The path gets a suffix per type, e.g. "/f/a.xml" with pending_send_gps becomes
		// "/f/a.xmlgps". Other types append the whole type name.
		if ("pending_send_gps".equals(type)) {
			values.put("path", formpath + "gps");
		} else if ("pending_modify".equals(type)) {
			values.put("path", formpath + "modify");
		} else if ("pending_send_status".equals(type)) {
			values.put("path", formpath + "status");
		} else {
			values.put("path", formpath + type);
		}
		values.put("type", type);
		values.put("status", "complete");
		values.put("hash", AppUtils.computeHash(form_name));
		values.put("display", buildDisplayName(formpath, type));
		Date timeNow = new Date();
		values.put("meta", buildMetaValue(timeNow.getTime(), "complete"));
		values.put("form_name", form_name);
		values.put("form_key", form_key);
		values.put("sms_key", "");
		// createdate is 14 digits of local time, year first.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		values.put("createdate", sdf.format(timeNow.getTime()));
		// Stays -1 when the insert throws.
		long nid =-1;
		try {
			nid = baseAdapter.insertRecord("files", null, values);
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}
		Log.i("FileDbAdapter", "createPendingRecord: id = " + nid);
		return nid;
	}
	
	public final Cursor queryFilesByTypeAndStatus(String type, String status, String sortOrder) {
		Cursor c = null;
		// A null type filters by status alone; otherwise a null status filters by type alone.
		if(type == null){
			String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
					, "form_id", "form_key", "form_name", "createdate", "bulk_signature", "start_time", "end_time", "sequence", "schedule_submit_date"};
			String selection = "status=?";
			c = baseAdapter.queryDb(true, "files", projections, selection, new String[] {status}, null, sortOrder, null);
		}else if(status == null){
			String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
					, "form_id", "form_key", "form_name", "createdate", "bulk_signature", "start_time", "end_time", "sequence", "schedule_submit_date"};
			String selection = "type=?";
			c = baseAdapter.queryDb(true, "files", projections, selection, new String[] {type}, null, sortOrder, null);
		}else{			
			String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
					, "form_id", "form_key", "form_name", "createdate", "bulk_signature", "start_time", "end_time", "sequence", "schedule_submit_date"};
			String selection = "type=? and status=?" ;
			c = baseAdapter.queryDb(true, "files", projections, selection, new String[] {type, status}, null, sortOrder, null);
		}
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public final void insertExitGeofence(String date, String geofenceKey, String record_key) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		// This table's column is geofence_key, while enter_geofence uses geofenceKey.
		values.put("geofence_key", geofenceKey);
		values.put("record_key", record_key);
		long nid = baseAdapter.insertRecord("exited_geofence", "", values);
		if(nid > 0){
			Log.i("FileDbAdapter", "insertExitGeofence id " + nid + ", " + date + ", " + geofenceKey);
		}else{
			DeviceStringUtils.logJoined("insertExitGeofence failed ", geofenceKey, "FileDbAdapter");
		}
	}
	
	public final int updateFormVersionById(String id, String version, String filePath){
		ContentValues values = new ContentValues();
		String whereStr =  "_id=?";
		values.put("form_version", version);
		Log.i("FileDbAdapter", "updateFormVersionById hash: '" + FileUtils.computeMd5(new File(filePath)));
		values.put("hash", FileUtils.computeMd5(new File(filePath)));
		int count = baseAdapter.updateDb("files", values, whereStr, new String[] {id});
		if(count > 0){
			backupRecordByPath(new File(filePath).getAbsolutePath());
		}
		return count;
	}
	
	public final long insertFile(String filePath, String type, String status, String projectId, String projectName, String formId, String formName, String formKey, String smsKey) {
		File dbFile = new File(filePath);
		ContentValues values = new ContentValues();
		// The absolute path is stored so that backupRecordByPath and path lookups compare like
		// with like.
		values.put("path", dbFile.getAbsolutePath());
		values.put("type", type);
		values.put("status", status);
		values.put("hash", FileUtils.computeMd5(dbFile));
		values.put("display", buildDisplayName(dbFile.getAbsolutePath(), type));
		// meta is built from the file's modification time, while createdate is the insert time.
		values.put("meta", buildMetaValue(dbFile.lastModified(), status));
		values.put("project_id", projectId);
		values.put("project_name", projectName);
		values.put("form_id", formId);
		values.put("form_name", formName);
		values.put("form_key", formKey);
		values.put("sms_key", smsKey);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date timeNow = new Date();
		values.put("createdate", sdf.format(timeNow.getTime()));
		long nid=-1;
		try {
			nid = baseAdapter.insertRecord("files", null, values);
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}
		// The backup runs only after a successful insert.
		if(nid != -1){
			backupRecord(nid);
		}
		return nid;
	}
	
	public final void createSendLogTable() {
		if(!isTableExists("send_log")){
			String sqlStr = "create table send_log (" +
					"_id integer primary key autoincrement, " +
					"file_id int , "+
					"file_path text , "+
					"last_error_code text , "+
					"retry_count int );";
			baseAdapter.execSql(sqlStr);
		}
	}
	
	public final Cursor getFormsByKey(String form_key){
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name"};
		String whereStr =  "form_key=? AND type='form'";
		Cursor c = baseAdapter.queryDb(true, "files", projections, whereStr, new String[] {form_key}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public final Cursor getFormsByKeyAndProject(String form_key, String project_id){
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name"};
		String whereStr =  "form_key=? AND project_id=? AND type='form'";
		Cursor c = baseAdapter.queryDb(true, "files", projections, whereStr, new String[] {form_key, project_id}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	public final long insertModifyData(String lookupKey, String fieldName, String fieldValue, String mobileKey, String usingUnderlineValue,
			String acceptNull, String caseSensitiveCmp, String lookupConditionFields, String retrieveOldestRecord,
			String destinationFields, String formKey, String retrieveName, String modifyAddFields, String modifyFieldList,
			String formName, String formPath, String modifyAddImages, String modifyImages){
		ContentValues values = new ContentValues();
		values.put("lookupKey", lookupKey);
		values.put("fieldName", fieldName);
		values.put("fieldValue", fieldValue);
		values.put("mobileKey", mobileKey);
		values.put("usingUnderlineValue", usingUnderlineValue);
		values.put("acceptNull", acceptNull);
		values.put("caseSensitiveCmp", caseSensitiveCmp);
		values.put("lookupConditionFields", lookupConditionFields);
		values.put("retrieveOldestRecord", retrieveOldestRecord);
		values.put("destinationFields", destinationFields);
		values.put("formKey", formKey);
		values.put("retrieveName", retrieveName);
		values.put("modifyAddFields", modifyAddFields);
		values.put("modifyFieldList", modifyFieldList);
		values.put("form_name", formName);
		values.put("path", formPath);
		values.put("modifyAddImages", modifyAddImages);
		values.put("modifyImages", modifyImages);
		
		long nid = baseAdapter.insertRecord("modify_data", "", values);
		Log.i("FileDbAdapter", "insertModifyData id " + nid);
		return nid;
	}
	
	// Inserts or updates the lookup row identified by the "recordKey" entry; returns that key, or null when nothing is stored
	 public final String updateLookupRecord(String table_name, JSONObject jsonRes) {
		String result = null;
		Log.i("FileDbAdapter", "updateLookupRecord jsonRes:" + jsonRes);
		Context context2 = context;
		try {
			if(!isTableExists(table_name)) {
				Log.i("FileDbAdapter", "updateLookupRecord Table NOT Exist:" + table_name);
				JSONArray names2 = jsonRes.names();
				String[] columns = new String[names2.length()];
				for(int i = 0; i < names2.length(); i++) {
					// With keyFileFlag set, incoming names are hex strings and are decrypted
					// before the table is created. Column names in the loop below are used as
					// received.
					if (CryptoCompat.keyFileFlag){
						columns[i] = CryptoCompat.getInstance().decryptHexString(names2.getString(i));
					}else{
						columns[i] = names2.getString(i);
					}
				}
				createLookupTable(table_name, columns);
			}
			// Runs for new and existing tables alike, so the lookup and insert by record_key below
			// have a column to use.
			addColumn(table_name, "record_key");			
			ArrayList<String> encryptedColumns = AppUtils.getEncryptedColumns(context2, table_name);
			boolean useMemoryDatabase = FileDbAdapter.useMemoryDatabase(context2, table_name);
			JSONArray names = jsonRes.names();
			// Values come back in the same order as names, so index i pairs each value with its
			// column. An empty object gives null names, which ends with null either way.
			JSONArray jsonRes2 = jsonRes.toJSONArray(names);
			ContentValues cv = new ContentValues();
			ContentValues cvDecrypt = new ContentValues();			
			
			if(jsonRes2!=null && jsonRes2.length()>0) {
				boolean isDestination = false;
				String recordKey = "";
				for (int i = 0; i < jsonRes2.length(); i++) {
					String value = jsonRes2.getString(i);
					String column = names.getString(i);
					
					// The "recordKey" entry identifies the row and is never stored as a column.
					// Entries with an empty name are skipped.
					if ("recordKey".equals(column)) {
						recordKey = jsonRes2.getString(i);					
					} 
					else if(!"".equals(column)) {
						String[] desCols = {column};
						if(!columnsExist(table_name, desCols)) {
							Log.e("FileDbAdapter", "updateLookupRecord Add new column due to column [" + column + "] not existed");
							addColumn(table_name, column);
						}
						Log.i("FileDbAdapter", "updateLookupRecord " + column + "=" + value);
						// Doubled quotes collapse to one, e.g. a ""b"" becomes a "b".
						value = value.replaceAll("\"\"", "\"");
						// The memory copy gets decrypted values for encrypted columns. The base
						// table always gets the value as received.
						if(useMemoryDatabase){			
							if(encryptedColumns.contains(column)){
								cvDecrypt.put(column, FormEncryption.instance.decrypt(value));
							}else{
								cvDecrypt.put(column, value);
							}
						}
						cv.put(column, value);
						isDestination = true;
					}
				}
				String record = "";
				// There are three outcomes. An empty key returns null. A key with no other columns
				// returns the key without writing. Otherwise the row is updated or inserted and
				// the key is returned.
				if("".equals(recordKey)) {
					Log.i("FileDbAdapter", "updateLookupRecord recordKey null => not update");
				}
				else if(!isDestination) {
					Log.i("FileDbAdapter", "updateLookupRecord not exist destination => not update");
					result = recordKey;
				}
				else {
					String[] columns = {"_id", "record_key"};
					Cursor cRecord = queryColumns(table_name, recordKey, columns);
					// If several rows share the key, only the first row's _id is used, so only
					// that row is updated.
					if(cRecord != null && cRecord.getCount() >= 1){
						record = cRecord.getString(cRecord.getColumnIndex("_id"));
					}
					if(cRecord != null){
						cRecord.close();
					}
					String whereStr = null;
					if(!record.equals("")){
						// The _id comes from the database, so it is concatenated rather than
						// bound.
						whereStr= "_id = " + record;
						if(useMemoryDatabase){
							// The table name is wrapped in single quotes so SQLite reads it as one
							// identifier even with spaces or reserved words. The memory copy is
							// written before the base table.
							int val = db.update("'"+table_name+"'",cvDecrypt, whereStr, null);
							Log.i("FileDbAdapter", "updateLookupRecord decrypt table count:" + val + ", whereStr:" + whereStr);
						}
						int val = baseAdapter.updateDb("'"+table_name+"'",cv, whereStr, null);
						Log.i("FileDbAdapter", "updateLookupRecord original table count:" + val + ", whereStr:" + whereStr);
					}
					else{
						if(useMemoryDatabase){
							// record_key goes into both copies so a later call with the same key
							// finds the row and updates it instead of inserting another.
							cvDecrypt.put("record_key", recordKey);
							long nid = db.insert("'"+table_name+"'", null, cvDecrypt);
							Log.i("FileDbAdapter", "updateLookupRecord insert decrypt table new id:" + nid);
						}
						cv.put("record_key", recordKey);
						long nid = baseAdapter.insertRecord("'"+table_name+"'", null, cv);
						Log.i("FileDbAdapter", "updateLookupRecord insert original table new id:" + nid);
					}
					result = recordKey;
				}
			}
		}catch(OutOfMemoryError e){
			Log.e("FileDbAdapter", "updateLookupRecord OutOfMemoryError");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DeviceStringUtils.logInfoJoined("updateLookupRecord END table: ", table_name, ", ret:", result, "FileDbAdapter");
		return result;
	}
	
	
}
