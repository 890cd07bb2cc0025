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
import android.content.SharedPreferences;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RestoreDatabaseActivity;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Pattern;
import com.renvorio.doforms.android.utilities.CsvReader;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.xpath.expr.XPathFuncExpr;
import android.database.MatrixCursor;
import com.renvorio.doforms.android.utilities.Geofence;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import paths.StoragePaths;
import com.renvorio.doforms.android.app.App;
import java.util.List;
import android.content.pm.PackageManager;
import android.os.Build;
import java.text.DateFormat;
import java.util.Calendar;
import android.text.TextUtils;

// Database adapter for files, form records, lookup tables and related event tables.
public class FileDbAdapter  {
	
	/**
	 * Context used for string resources, shared preferences, the content resolver and the
	 * encrypted-column settings; the constructor copies the same context into baseAdapter so both
	 * objects resolve resources the same way.
	 */
	public Context context;
	/**
	 * Target of nearly every database call in this class. The runtime object is a FileDbAdapter2,
	 * so the queryDb, updateDb and similar calls dispatch to that class. The no-argument
	 * constructor leaves this null. beginTransaction2, commitTransaction, clearCache, close2 and
	 * release check for null; the other methods call through it directly.
	 */
	public FileDbAdapter baseAdapter ;
	/**
	 * In-memory SQLite database shared by every instance in the process. open and openReadOnly
	 * create it only while it is null. Lookup reads and writes use it instead of baseAdapter when
	 * useMemoryDatabase returns true for the table.
	 */
	public static SQLiteDatabase database;
	
	/**
	 * Gates the file backups (backupRecord, backupRecordByPath, backupMobileAccount) and the
	 * restore screen started by openRestoreDBActivity. No code in this class sets it, so it stays
	 * false until another caller turns it on.
	 */
	public static boolean backupFlag;
	/**
	 * Set by beginTransaction2 and cleared by clearCache. waitForTransaction2 polls it, so an open
	 * or openReadOnly issued while it is true blocks until clearCache runs or the ten-minute cap
	 * is reached.
	 */
	public static boolean backupChecked;
	
	/**
	 * Default English texts for the status word at the start of the meta column. buildMetaValue
	 * overwrites all three from localized string resources each time it runs, so after the first
	 * call they hold the device-language words.
	 */
	public static String addedStatus = "Added";
	public static String statusSaved = "Saved";
	public static String submittedStatus = "Submitted";
	
	public FileDbAdapter(Context context) {
		this.context = context;
		// Both KeyStoreCrypto flags must be set to pick FileDbAdapter2(0); any other combination
		// picks FileDbAdapter2(1).
		if(KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled){
			baseAdapter = new FileDbAdapter2(0);
		}else{
			baseAdapter = new FileDbAdapter2(1);	
		}
		
		baseAdapter.context =context;
	}
	
	
	public static boolean useMemoryDatabase(Context context, String table_name){
		// Encrypted lookup data gets a decrypted in-memory copy only when the current account may
		// view encrypted fields, the memory database has been opened, and the table has at least
		// one encrypted column.
		boolean viewEncryptedFields = FormEncryption.isViewEncryptedFields(context, AppUtils.getAccountName(context));
		if(viewEncryptedFields
				&&database!=null
				&&AppUtils.getEncryptedColumns(context, table_name).size()>0){
			// check existing encrypted data
			String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";	

			// The table must already exist in the memory database for this to return true.
			// Example: viewing is allowed and the table lists one encrypted column, but the memory
			// database has no table of that name, so the method logs FALSE and every caller reads
			// the main database instead.
			Cursor rec_curr = database.rawQuery(query, new String[] {String.valueOf(table_name)});		
			if (rec_curr!=null && rec_curr.getCount()>0){
				DeviceStringUtils.logJoined("useMemoryDatabase: TRUE ", table_name, "FileDbAdapter");
				return true;
			}
			
		}
		DeviceStringUtils.logJoined("useMemoryDatabase: FALSE ", table_name, "FileDbAdapter");
		return false;
	}
	
	/**
	 * Blocks the calling thread while backupChecked is true, checking once per second. Example: a
	 * transaction that stays open for 3 seconds makes open() wait 3 seconds and log
	 * "waitForTransaction(sec): 3". The loop gives up after 600 checks, about ten minutes, even if
	 * the flag is still set.
	 */
	public static void waitForTransaction2(){
		int sleepTime = 0;
		try{
			while(backupChecked && (sleepTime < 600)){
				Thread.sleep(1000);
				sleepTime = sleepTime + 1;
			}
			// A non-zero wait is logged with a stack trace so the caller that had to wait can be
			// identified in the log.
			if(sleepTime > 0){
				Log.i("FileDbAdapter", "waitForTransaction(sec): " + sleepTime);
				AppUtils.logStackTrace("waitForTransaction");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only drops the static reference; it does not call close on the SQLiteDatabase. The next open
	 * or openReadOnly creates a new, empty in-memory database, so all decrypted copies must be
	 * rebuilt after this.
	 */
	public static void closeDatabase(){
		database=null;
	}
	
    
	/**
	 * Writes the cursor's current row as two text lines: a header of column names joined by
	 * commas, then each value wrapped in double quotes and joined by commas. restoreFileToTable
	 * reads the same layout back. The cursor must already be on a row, which callers ensure with
	 * moveToFirst.
	 */
	public static void exportCursorToFile(Cursor crsr,String fileNm){
		DeviceStringUtils.logJoined("exportCursorToFile filename: ", fileNm, "FileDbAdapter");
		try{
			StringBuffer buffer = new StringBuffer();
		    StringBuffer header = new StringBuffer();
		    for (int i = 0; i < crsr.getColumnCount(); i++)
		    {
		        // A comma is put before every column except the first, in both the header line and
		        // the value line, so their columns line up.
		        if (i > 0)
		        {
		            buffer.append(",");
		            header.append(",");
		        }
		        buffer.append("\"");
		        // A null column value is appended as the four letters null. restoreFileToTable
		        // skips any value equal to that text, so the column comes back as NULL.
		        buffer.append(crsr.getString(crsr.getColumnIndex(crsr.getColumnName(i))));
		        buffer.append("\"");
		        header.append(crsr.getColumnName(i));
		        // A column named path overrides fileNm: the output file sits next to the record's
		        // own file, with the extension replaced by .db. Example: path /x/instances/V/V.xml
		        // gives /x/instances/V/V.db. This is why backupRecord can pass an empty file name.
		        if(crsr.getColumnName(i).equals("path")){
		        	String _filename = crsr.getString(crsr.getColumnIndex(crsr.getColumnName(i)));
		        	// lastIndexOf returns -1 for a path with no dot, and substring then throws.
		        	// The catch at the end logs the error and no file is written.
		        	fileNm = _filename.substring(0, _filename.lastIndexOf(".")) + ".db";
		        	Log.i("FileDbAdapter", "exportCursorToFile filename: " + fileNm);
		        }
		    }
		    Log.i("FileDbAdapter", "exportCursorToFile data: " + buffer);
	
		    File cacheArea = new File(fileNm);
		    // The file is deleted first because the writer below opens in append mode; without
		    // this, each backup would add another header and value line to the old ones.
		    if (cacheArea.exists()) {
			   cacheArea.delete();
			}
		   
		    // The file holds exactly two lines, header then values, and no line break after the
		    // values.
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
	 * Copies the app database file named data from the app's databases folder to data.sqlite in
	 * the app's external files directory, byte for byte, through two FileChannels.
	 */
	public static void backupDBToSDCard(Context context){
		try {
           //Open your local db as the input stream
           File data = Environment.getDataDirectory();
           ContextWrapper cw = new ContextWrapper(context);
           File backupDir = cw.getExternalFilesDir("");
           
           // The path combines Environment.getDataDirectory with /data/<package>/databases/data.
           // java.io.File collapses the doubled slashes, so this names the same file the open
           // helper uses.
           String currentDBPath = "//data//" + context.getPackageName() + "//databases//data";
           File currentDB = new File(data, currentDBPath);
           File backupDB = new File(backupDir, "data.sqlite");

           Log.i("FileDbAdapter", "backupDBToSDCard backupDB:" + backupDB.getAbsolutePath());
           FileChannel src = new FileInputStream(currentDB).getChannel();
           FileChannel dst = new FileOutputStream(backupDB).getChannel();
           // transferFrom copies src.size() bytes starting at offset 0, which is the whole
           // database file as it stands at that moment.
           dst.transferFrom(src, 0, src.size());
           src.close();
           dst.close();
         
		}catch(Exception e) {
			// Failures are shown to the user as a long toast. Toast.makeText needs a thread with a
			// Looper, so this method is meant to be called from the main thread.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

	    }
	}
	
	/**
	 * Creates modify_data only when it is absent. Columns added to the statement later reach
	 * existing tables through the addColumn loop in createTables.
	 */
	public final void createModifyDataTable() {
		if(!isTableExists("modify_data")){
			String sqlStr = "create table modify_data(_id integer primary key autoincrement, lookupKey text, fieldName text, mobileKey text, fieldValue text, usingUnderlineValue text, acceptNull text, caseSensitiveCmp text, lookupConditionFields text, retrieveOldestRecord text, destinationFields text, formKey text, retrieveName text, modifyAddFields text, modifyFieldList text, file_id integer, form_name text, path text, modifyAddImages text, modifyImages text);";
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createModifyDataTable sqlStr:" + sqlStr);
		}
	}
	
	/**
	 * Builds the selection from type plus optional filters. Example: type instance, status
	 * complete and an empty review_status give "type=? and status=?" with args [instance,
	 * complete]. A null or empty status or review_status leaves that filter out.
	 */
	public final Cursor queryFiles(String type, String status, String review_status, String sortOrder, String groupBy) {
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key"
				, "form_id", "form_key", "form_name", "createdate", "bulk_signature"};
		String selection = "type=?";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(type);
		if (status!=null && !"".equals(status)){
			selection += " and status=?" ;
			selectionArgs.add(status);
		}
		if (review_status!=null && !"".equals(review_status)){
			selection += " and review_status=?" ;
			selectionArgs.add(review_status);
		}
		// groupBy and sortOrder are passed through unchanged, so callers may group or sort by any
		// files column. A non-null cursor comes back already on its first row.
		Cursor c = baseAdapter.queryDb(true, "files", projections, selection, selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, sortOrder, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Adds one dispatch_status row and returns its id as reported by insertRecord. file_id is left
	 * empty here; updateDispatchStatusFileId fills it once the related files row exists.
	 */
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
	
	/**
	 * Updates every form row with this form_key, so a form present in several projects gets the
	 * same icon URL and text in each.
	 */
	public final void updateFormIcon(String formKey, String game_icon_url, String game_icon_text) {	
		ContentValues values = new ContentValues();
		String whereStr =  "form_key=? and type='form'" ;
		values.put("form_icon_url", game_icon_url);
		values.put("form_icon_text", game_icon_text);
		baseAdapter.updateDb("files", values, whereStr, new String[] {formKey});
	}
	
	/**
	 * Adds a placeholder row of type form_pending with fixed "form pending" text in the path,
	 * hash, display and meta columns, because no form file exists yet.
	 * fetchPendingFormsByProjectId lists these rows and deletePendingFormFiles removes them.
	 */
	public final void createPendingForm(String form_id, String form_name, String project_id, String project_name) {	
		ContentValues values = new ContentValues();
		Log.i("FileDbAdapter", "createPendingForm: projectid: " + project_id + " ; projectname: " + project_name + " ; formid: " + form_id + " ; formname: " + form_name);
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
		
		// An insert error is only logged, and the id, -1 in that case, goes to the log, not to the
		// caller.
		long nid =-1;
		try {
			nid = baseAdapter.insertRecord("files", null, values);
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}
		Log.i("FileDbAdapter", "createPendingForm: id = " + nid);
	}
	
	/**
	 * Returns the available forms of one project, already on the first row, or null when
	 * baseAdapter gives no cursor.
	 */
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
	
	/**
	 * The name column is stored empty. fetchCustomAndDeviceGeofences gets the name by joining
	 * enter_geofence to the geofence table on the key.
	 */
	public final void insertEnterGeofence(String date, String geofenceKey) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("geofenceKey", geofenceKey);
		values.put("geofenceName", "");
		long nid = baseAdapter.insertRecord("enter_geofence", "", values);
		// Any id that is not positive counts as a failure here, including the -1 an SQLite insert
		// returns on error and the 0 from the base insertRecord.
		if(nid > 0){
			Log.i("FileDbAdapter", "insertEnterGeofence id " + nid + ", " + date + ", " + geofenceKey);
		}else{
			DeviceStringUtils.logJoined("insertEnterGeofence failed ", geofenceKey, "FileDbAdapter");
		}
	}
	
	/**
	 * Sets the version and recomputes the MD5 of the form file for every form row matching
	 * project, form id and form key. computeMd5 runs twice, once for the log line and once for the
	 * stored value. A backup follows only when at least one row changed.
	 */
	public final int updateFormVersion(String project_id, String form_id, String form_key, String version, String filePath){
		ContentValues values = new ContentValues();
		String whereStr =  "project_id=? and form_id=? and form_key=? and type='form'";
		values.put("form_version", version);
		Log.i("FileDbAdapter", "updateFormVersion hash: '" + FileUtils.computeMd5(new File(filePath)));
		values.put("hash", FileUtils.computeMd5(new File(filePath)));
		int count = baseAdapter.updateDb("files", values, whereStr, new String[] {project_id, form_id, form_key});
		if(count > 0){
			// backupRecordByPath finds the row by exact path, so a backup is written only when the
			// stored path equals the absolute form of filePath.
			backupRecordByPath(new File(filePath).getAbsolutePath());
		}
		return count;
	}
	
	/**
	 * Adds a synthetic complete files row for work queued to send. Its path is the form path plus
	 * a suffix, so it does not point to a real file. Example: formpath /f/a.xml with type
	 * pending_send_gps gives /f/a.xmlgps, and type pending gives /f/a.xmlpending. The hash is the
	 * MD5 of the form name, not of a file.
	 */
	public final long createPendingRecord(String formpath, String form_key, String form_name, String type) {	
		Log.i("FileDbAdapter", "createPendingRecord:" + "path:" + formpath + " ; formKey: " + form_key + " ; formName: " + form_name + " ; type: " + type);
		ContentValues values = new ContentValues();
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
		values.put("hash", AppUtils.md5Hash(form_name));
		// buildDisplayName returns the plain file name for any type other than instance or form,
		// so these rows display the last part of the form path. meta gets the localized saved word
		// because the status passed is complete.
		values.put("display", buildDisplayName(formpath, type));
		Date timeNow = new Date();
		values.put("meta", buildMetaValue(timeNow.getTime(), "complete"));
		values.put("form_name", form_name);
		values.put("form_key", form_key);
		values.put("sms_key", "");
		// The yyyyMMddHHmmss pattern makes text order equal time order. Example: 20240101093000
		// sorts before 20240101120000, which the createdate ASC sorts in this class rely on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		values.put("createdate", sdf.format(timeNow.getTime()));
		long nid =-1;
		try {
			nid = baseAdapter.insertRecord("files", null, values);
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}
		Log.i("FileDbAdapter", "createPendingRecord: id = " + nid);
		return nid;
	}
	
	/**
	 * A null type filters on status only, a null status filters on type only, and otherwise both
	 * must match. All three branches return the same nineteen columns, including the schedule
	 * columns, and the cursor is moved to the first row.
	 */
	public final Cursor queryFilesByTypeAndStatus(String type, String status, String sortOrder) {
		Cursor c = null;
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
	
	/**
	 * This table uses geofence_key and record_key, while enter_geofence uses geofenceKey. That is
	 * why deleteGeofenceData rewrites the column name before deleting from enter_geofence.
	 */
	public final void insertExitGeofence(String date, String geofenceKey, String record_key) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("geofence_key", geofenceKey);
		values.put("record_key", record_key);
		long nid = baseAdapter.insertRecord("exited_geofence", "", values);
		if(nid > 0){
			Log.i("FileDbAdapter", "insertExitGeofence id " + nid + ", " + date + ", " + geofenceKey);
		}else{
			DeviceStringUtils.logJoined("insertExitGeofence failed ", geofenceKey, "FileDbAdapter");
		}
	}
	
	/**
	 * Same as updateFormVersion but matches one row by _id. The MD5 is again computed for the log
	 * and then for the value.
	 */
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
	
	/**
	 * Inserts a full files row for an existing file: absolute path, MD5 hash, display name and
	 * meta built from the file's last-modified time, and the current time as createdate. Returns
	 * the new id, or -1 when insertRecord throws.
	 */
	public final long insertFile(String filePath, String type, String status, String projectId, String projectName, String formId, String formName, String formKey, String smsKey) {
		File dbFile = new File(filePath);
		ContentValues values = new ContentValues();
		values.put("path", dbFile.getAbsolutePath());
		values.put("type", type);
		values.put("status", status);
		values.put("hash", FileUtils.computeMd5(dbFile));
		values.put("display", buildDisplayName(dbFile.getAbsolutePath(), type));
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
		// Only a successful insert is backed up. backupRecord reloads the row by id, so the backup
		// contains every column as stored.
		if(nid != -1){
			backupRecord(nid);
		}
		return nid;
	}
	
	/**
	 * send_log keeps one row per file id or path with its last error code and retry count.
	 * addSendLog, updateSendLog, getSendLog and deleteSendLog work on it.
	 */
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
	
	/**
	 * Returns form rows with this key from any project, on the first row; getFormsByKeyAndProject
	 * narrows the same query to one project.
	 */
	public final Cursor getFormsByKey(String form_key){
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name"};
		String whereStr =  "form_key=? AND type='form'";
		Cursor c = baseAdapter.queryDb(true, "files", projections, whereStr, new String[] {form_key}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Returns the form rows matching both key and project, already on the first row.
	 */
	public final Cursor getFormsByKeyAndProject(String form_key, String project_id){
		String[] projections = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name"};
		String whereStr =  "form_key=? AND project_id=? AND type='form'";
		Cursor c = baseAdapter.queryDb(true, "files", projections, whereStr, new String[] {form_key, project_id}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Stores one modify rule with its lookup and destination settings as text. The row starts
	 * without file_id; updateModifyData links it to the files row, and getModifyData and
	 * deleteModifyDataByFileId use that link.
	 */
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
			// For a new table the column names come from the JSON keys. When
			// KeyStoreCrypto.keyFileFlag is set the keys are hex-encrypted, so each is decrypted
			// first. createLookupTable drops any table of that name and creates one text column
			// per key.
			if(!isTableExists(table_name)) {
				Log.i("FileDbAdapter", "updateLookupRecord Table NOT Exist:" + table_name);
				JSONArray names2 = jsonRes.names();
				String[] columns = new String[names2.length()];
				for(int i = 0; i < names2.length(); i++) {
					if (KeyStoreCrypto.keyFileFlag){
						columns[i] = KeyStoreCrypto.getInstance().decryptHexString(names2.getString(i));
					}else{
						columns[i] = names2.getString(i);
					}
				}
				createLookupTable(table_name, columns);
			}
			// The JSON key recordKey is never stored as a column of that name; its value goes into
			// record_key, so that column is added here when the table lacks it.
			addColumn(table_name, "record_key");			
			ArrayList<String> encryptedColumns = AppUtils.getEncryptedColumns(context2, table_name);
			boolean useMemoryDatabase = FileDbAdapter.useMemoryDatabase(context2, table_name);
			// toJSONArray(names) returns the values in the same order as names, so position i in
			// both arrays refers to the same key.
			JSONArray names = jsonRes.names();
			JSONArray jsonRes2 = jsonRes.toJSONArray(names);
			ContentValues cv = new ContentValues();
			ContentValues cvDecrypt = new ContentValues();			
			
			if(jsonRes2!=null && jsonRes2.length()>0) {
				boolean isDestination = false;
				String recordKey = "";
				for (int i = 0; i < jsonRes2.length(); i++) {
					String value = jsonRes2.getString(i);
					String column = names.getString(i);
					
					// The recordKey entry only supplies the row key; every other non-empty key
					// becomes a column to write.
					if ("recordKey".equals(column)) {
						recordKey = jsonRes2.getString(i);					
					} 
					else if(!"".equals(column)) {
						String[] desCols = {column};
						// A key the table lacks becomes a new column before its value is stored,
						// so server JSON with extra fields widens the table instead of failing the
						// write.
						if(!columnsExist(table_name, desCols)) {
							Log.e("FileDbAdapter", "updateLookupRecord Add new column due to column [" + column + "] not existed");
							addColumn(table_name, column);
						}
						Log.i("FileDbAdapter", "updateLookupRecord " + column + "=" + value);
						// Doubled double quotes are collapsed, as createLookupRecords does for CSV
						// rows. Example: the value a""b is stored as a"b.
						value = value.replaceAll("\"\"", "\"");
						// The memory copy receives decrypted values for encrypted columns and
						// plain values for the rest, while the main table always receives the
						// value as it came in the JSON.
						if(useMemoryDatabase){			
							if(encryptedColumns.contains(column)){
								cvDecrypt.put(column, FormEncryption.instance.decrypt(value));
							}else{
								cvDecrypt.put(column, value);
							}
						}
						cv.put(column, value);
						// Marks that at least one data column is present; a JSON object holding
						// only recordKey writes nothing.
						isDestination = true;
					}
				}
				String record = "";
				// Without a record key there is no row to match or create, so nothing is written
				// and the method returns null.
				if("".equals(recordKey)) {
					Log.i("FileDbAdapter", "updateLookupRecord recordKey null => not update");
				}
				else if(!isDestination) {
					Log.i("FileDbAdapter", "updateLookupRecord not exist destination => not update");
					result = recordKey;
				}
				else {
					String[] columns = {"_id", "record_key"};
					// The existing row is found through getRetrieveLookupDataByKey, which reads
					// the memory database when it holds the table. The _id found there is then
					// used to update both databases, so the two copies must keep the same _id for
					// each record.
					Cursor cRecord = getRetrieveLookupDataByKey(table_name, recordKey, columns);
					if(cRecord != null && cRecord.getCount() >= 1){
						record = cRecord.getString(cRecord.getColumnIndex("_id"));
					}
					if(cRecord != null){
						cRecord.close();
					}
					String whereStr = null;
					if(!record.equals("")){
						whereStr= "_id = " + record;
						if(useMemoryDatabase){
							// Table names are wrapped in single quotes so names with spaces or
							// other special characters still parse in SQLite.
							int val = database.update("'"+table_name+"'",cvDecrypt, whereStr, null);
							Log.i("FileDbAdapter", "updateLookupRecord decrypt table count:" + val + ", whereStr:" + whereStr);
						}
						int val = baseAdapter.updateDb("'"+table_name+"'",cv, whereStr, null);
						Log.i("FileDbAdapter", "updateLookupRecord original table count:" + val + ", whereStr:" + whereStr);
					}
					else{
						if(useMemoryDatabase){
							// record_key is added only for an insert; an update matches by _id and
							// leaves the key as it is.
							cvDecrypt.put("record_key", recordKey);
							long nid = database.insert("'"+table_name+"'", null, cvDecrypt);
							Log.i("FileDbAdapter", "updateLookupRecord insert decrypt table new id:" + nid);
						}
						cv.put("record_key", recordKey);
						long nid = baseAdapter.insertRecord("'"+table_name+"'", null, cv);
						Log.i("FileDbAdapter", "updateLookupRecord insert original table new id:" + nid);
					}
					// The key is returned for both update and insert, even when the database call
					// reported zero rows or -1.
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
		// New notices start with dismissed 0 so getUndismissedNotices, which sorts by dispIndex,
		// lists them until dismissNotice sets the flag to 1.
		ContentValues cv = new ContentValues();
		cv.put("noticeKey", noticeKey);
		cv.put("title", title);
		cv.put("body", body);
		cv.put("url", url);
		cv.put("expiry_date", expiredDate);
		cv.put("dismissed", 0);
		cv.put("dispIndex", dispIndex);
		cv.put("update_date", updateDate);
		baseAdapter.insertRecord("notices", "", cv);
	}
	
    /**
     * Accepts either a single record object or an object whose listDestination array holds several
     * records. Each record goes through updateLookupRecord, and each returned key is collected
     * once, in first-seen order. Example: keys K1, K2, K1 give [K1, K2]; empty or null keys are
     * left out. Errors stop the loop, and the keys gathered so far are returned.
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
						if (!StringUtils.isNullOrEmpty(path)
								&& !paths.contains(path)) {
							paths.add(path);
						}
					}
				}
			} else {
				path = updateLookupRecord(key, jsonRes);
				if (!StringUtils.isNullOrEmpty(path)
						&& !paths.contains(path)) {
					paths.add(path);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return paths;
	}
    /**
     * status_to_gps stores each status change with its position and geofence. file_id is filled
     * later by updateStatusToGpsData.
     */
    public final void createStatusToGpsTable(){
		if(!isTableExists("status_to_gps")){

			String sqlStr = "create table status_to_gps(_id integer primary key autoincrement, "
					+ "mobileUnitKey text, dispatchKey text, typeVal text, status text, date text, "
					+ "offset text, latitude text, longitude text, altitude text, accuracy text, geofenceKey text, geofenceName text, file_id integer"
					+ ");";
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createStatusToGpsTable sqlStr:" + sqlStr);
		}
	}

    /**
     * Lists a project's forms for display. Rows are ordered by custom_seq_no as a number, with
     * blank or null numbers treated as 999999 so they come last, then by the icon text (or form
     * name when there is no icon text) ignoring case. Example: sequence values 2, 10 and blank
     * come out as 2, 10, blank; a text sort would put 10 before 2.
     */
    public final Cursor fetchFormByProjectKey(String projectKey){
		String sql = "SELECT _id,path,hash,type,status,display,meta";
		sql += ",project_id";
		sql += ",project_name";
		sql += ",form_id";
		sql += ",form_name";
		sql += ",form_icon_text";
		sql += ",form_key";
		sql += ",CASE WHEN form_icon_text IS NULL OR form_icon_text = '' THEN form_name";
		sql += " ELSE form_icon_text END Sort_name";
		sql += " FROM files";
		// Single quotes in the project id are doubled so the value stays inside the SQL string
		// literal; a null id becomes the text null.
		sql += " WHERE project_id='" + String.valueOf(projectKey).replace("'", "''") + "' and type='form'" ;
		sql += " ORDER BY CASE WHEN custom_seq_no IS NULL OR custom_seq_no = '' THEN 999999 ELSE cast(custom_seq_no as real) END";
		sql += " , Sort_name COLLATE NOCASE";

		Log.i("FileDbAdapter", "fetchFormByProject " + sql);
		Cursor c = baseAdapter.rawQueryDb(sql);
		if (c != null) {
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
		// Skips the insert when a notification with the same key is already stored, so the same
		// push arriving twice is stored once.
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

		// Local copy of the field, used for the update and the insert below.
		FileDbAdapter baseAdapter = this.baseAdapter;
		ContentValues cv = new ContentValues();

		FormEncryption.encryptDefault(mobileKey);
		FormEncryption.encryptDefault(pin);
		FormEncryption.encryptDefault(phoneNumber);
		FormEncryption.encryptDefault(nickname);
		// The four values are stored encrypted with KeyStoreCrypto, so readers of fetchMobiles
		// must decrypt them.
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
				b = !(ret == -1);
			}
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
		}

		// Only a successful store is backed up to mobile.db and mirrored into the POD_PREFS_NAME
		// preferences: the key is the mobile key and the value is the encrypted phone number.
		if (b) {
			backupMobileAccount();

			Log.i("LookupUtils", "setPODKey key:" + mobileKey + ", value:" + phoneNumber);
			SharedPreferences POD_PREFS = this.context.getSharedPreferences("POD_PREFS_NAME", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = POD_PREFS.edit();
			editor.putString(mobileKey, KeyStoreCrypto.instance.encrypt(phoneNumber));
			// commit writes the preferences synchronously, so the value is on disk before this
			// method returns.
			editor.commit();
		}
	}

	//create the table to store Stripe checkout sessions
	public final void createStripeCheckoutTable() {

		// session_id is unique, so a second insert for the same session fails. notified and
		// dest_pending start at 0. updateStripeCheckoutStatus and updatePaymentStatus change them,
		// and getStripeCheckouts reads dest_pending.
		if (!isTableExists("stripe_checkout")) {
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
		// Matches the form row by project, form id and form key and returns it with its version
		// and record name, already on the first row.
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

	/**
	 * Records one status change with its location and geofence. file_id stays empty until
	 * updateStatusToGpsData links the row to the file that carries it.
	 */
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

	/**
	 * Stores the mobile key in the files row encrypted with KeyStoreCrypto. The file id is bound
	 * as an argument, so it needs no quoting.
	 */
	public final void updateMobileKey(String fileId, String mobileKey){
		ContentValues cv = new ContentValues();
		cv.put("mobilekey", KeyStoreCrypto.instance.encrypt(mobileKey));
		int count = baseAdapter.updateDb("files", cv, "_id=?", new String[]{String.valueOf(fileId)});
		Log.i("FileDbAdapter", "updateMobileKey id:" + fileId + ", count:" + count);

	}

	/**
	 * This version only prints a line. The public final methods call execSql on baseAdapter, whose
	 * runtime class is FileDbAdapter2.
	 */
	public void execSql(String sql) {
		System.out.println("dbExecSQL from abstract");
	}

	/**
	 * Returns one files row by _id with its form fields, already on the first row.
	 */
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

	/**
	 * Copies each map entry into a column of the same name. Integer and Long values stay numeric,
	 * null stays NULL, and anything else is stored as text. Example: amount_total mapped to 500L
	 * is stored as an integer, while status mapped to open is stored as text.
	 */
	public final void insertStripeCheckout(LinkedHashMap templateMap) {

		ContentValues cv = new ContentValues();
		// The raw map is cast to typed entries, so every key must be a String naming a
		// stripe_checkout column, or the insert fails.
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
		baseAdapter.insertRecord("stripe_checkout", "", cv);
	}
	/**
	 * Links the modify data record to the given file id.
	 */
	public final void updateModifyData(long modifyId, long fileId) {
		ContentValues cv = new ContentValues();
		cv.put("file_id", fileId);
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
		// clearCache first clears backupChecked. Each form row is kept only when its project id
		// and form id appear together as one entry of projectFormIds; a row matched by neither id
		// pair is deleted by deleteFormFiles and its name is collected.
		clearCache();
		String path;
		Cursor lookupRecords = queryFilesByTypeAndStatus("form", null, null);
		while (lookupRecords.isAfterLast() == false) {
			String projectKey = lookupRecords.getString(lookupRecords.getColumnIndex("project_id"));
			String formId = lookupRecords.getString(lookupRecords.getColumnIndex("form_id"));
			path = lookupRecords.getString(lookupRecords.getColumnIndex("path"));
			String lookupName = lookupRecords.getString(lookupRecords.getColumnIndex("form_name"));
			// Rows without a project id or form id are left alone, since they cannot be compared
			// with the server list.
			if (formId != null && projectKey != null) {
				boolean needToRefresh = false;
				Iterator it = projectFormIds.iterator();
				while (it.hasNext()) {
					String[] projectForm = (String[]) it.next();
					String projectId = projectForm[0];
					String formIds = projectForm[1];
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
        // Opens and commits an empty transaction, then clearCache sets backupChecked back to
        // false, so a later open does not wait.
        beginTransaction2();
        commitTransaction();
        clearCache();

	}

	/**
	 * @return Cursor over the instance, dispatch and backup files of the given project, form id and form key
	 */
	public final Cursor fetchInstancesByProjectFormKey(String projectId, String formId, String formKey) {
		// Returns the instance, dispatch and backup rows of one form, on the first row; form rows
		// themselves are not included.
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

		// Relies on the query throwing for an unknown column: success keeps true and an exception
		// sets false. A table that does not exist also gives true, so callers check isTableExists
		// first. The query runs against the memory database when that database holds the table.
		boolean ret = true;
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

	/**
	 * The backup to mobile.db runs only after at least one mobile row was updated; no row, or an
	 * error, returns without a backup.
	 */
	public final void updateNickname(String nickname) {
		ContentValues cv = new ContentValues();
		cv.put("nickname", KeyStoreCrypto.instance.encrypt(nickname));
		try {
			if (baseAdapter.updateDb("mobile", cv, null, null) <= 0) {
				return;
			}
		} catch (Exception e) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
			return;
		}
		backupMobileAccount();
	}

	/**
	 * A fileId of zero or less leaves the where clause empty, so the delete has no row filter.
	 */
	public final void deleteAllStatusToGps(long fileId) {
		String where = "";
		if (fileId > 0) {
			where = "file_id=" + fileId;
		}
		int count = baseAdapter.deleteDb("status_to_gps", where, null);
		Log.i("FileDbAdapter", "deleteAllStatusToGps count:" + count);
	}

	/**
	 * Searches only instance, pending and dispatch rows, so form rows that share the key are not
	 * returned.
	 */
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

	/**
	 * The memory database is queried with a bound argument, while the main database gets a literal
	 * with doubled quotes, since rawQueryDb takes only SQL text. useMemoryDatabase itself checks
	 * the memory database for the table, so the first branch applies only to tables it already
	 * holds.
	 */
	public final boolean isTableExists(String tblName) {
		Cursor c;
		if (useMemoryDatabase(context, tblName)) {
			c = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tblName)});
		} else {
			c = baseAdapter.rawQueryDb("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + String.valueOf(tblName).replace("'", "''") + "'");
		}
		boolean exists = false;
		if (c != null) {
			if (c.getCount() > 0) {
				exists = true;
			}
			c.close();
		}
		// The table check runs very often, so its log line is written only in debug mode.
		if (AppConstants.debugMode) {
			Log.i("FileDbAdapter", "isTableExists " + tblName + " " + exists);
		}
		return exists;
	}

	/**
	 * Sets dismissed to 1 for one notice and reports whether a row changed. getUndismissedNotices
	 * then leaves it out.
	 */
	public final boolean dismissNotice(int noticeId) {
		ContentValues cv = new ContentValues();
		cv.put("dismissed", 1);
		return baseAdapter.updateDb("notices", cv, "_id=" + noticeId, null) > 0;
	}

	/** Marks a notice push's message (the notification table) dismissed. */
	public final boolean dismissNotification(int notificationId) {
		ContentValues cv = new ContentValues();
		cv.put("dismissed", 1);
		return baseAdapter.updateDb("notification", cv, "_id=?", new String[] { String.valueOf(notificationId) }) > 0;
	}

	/**
	 * This version only prints a line and returns 0; the final methods call deleteDb on
	 * baseAdapter.
	 */
	public int deleteDb(String table, String where, String[] whereArgs) {
		System.out.println("deleteDb from abstract");
		return 0;
	}

	/**
	 * Returns the largest _id in files as text, whatever the row type, by sorting _id descending
	 * with a limit of 1. An empty table or a null cursor gives 0.
	 */
	public final String fetchLastInstanceId() {
		String[] columns = new String[] { "_id", "path", "hash", "type", "status", "display", "meta",
				"project_id", "form_id", "form_name", "createdate" };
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
		// True only when the table exists and a query selecting the given columns does not throw.
		// An exception is printed and false is returned.
		boolean ret = false;
		if (isTableExists(tblName)) {

			try {
				baseAdapter.queryDb(true, "'" + tblName + "'", columns, null, null, null, null, null);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Log.i("FileDbAdapter", "isValidLookupTable ret: " + ret);
		return ret;
	}

	
	
	/**
	 * Marks the row complete and refreshes its hash, meta and createdate. The row is found by the
	 * path exactly as passed, but the stored path is the absolute form, so the path passed must
	 * already match the stored text. An empty smsKey leaves sms_key unchanged.
	 */
	public final void saveFileRecord(String path, String smsKey){
		File file = new File(path);
		ContentValues cv = new ContentValues();
		cv.put("path", file.getAbsolutePath());
		cv.put("hash", FileUtils.computeMd5(file));
		cv.put("status", "complete");		
		cv.put("meta", buildMetaValue(new Date().getTime(),"complete"));
		if (!smsKey.equals("")){
			cv.put("sms_key", smsKey);
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String createdate = formatter.format(new Date().getTime());		
		cv.put("createdate", createdate);	
		
		baseAdapter.updateDb("files", cv, "path='"+path.replace("'", "''")+"'", null);
			
	}

	/**
	 * An id of zero or less leaves the where clause empty, so the delete has no row filter.
	 */
	public final void deleteDispatchStatusData(long id){
		String where = "";
		if (id > 0){
			where = "_id=" + id;
		}
		int count = baseAdapter.deleteDb("dispatch_status", where, null);
		Log.i("FileDbAdapter", "deleteDispatchStatusData count:" + count);
	}

	/**
	 * Returns the mobile table's rows with encrypted values, already on the first row.
	 * backupMobileAccount exports only the first row.
	 */
	public final Cursor fetchMobiles() {
		String[] columns = new String[] { "_id", "mobilekey", "phonenumber", "pin", "nickname" };
		
		Cursor c = baseAdapter.queryDb(true, "mobile", 
				columns, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}		
		return c;
	}		
	
	/**
	 * Marks a dispatch row as being downloaded. unlockAllDispatchEntries later sets every
	 * Downloading row back to Received, for example after an interrupted download.
	 */
	public final void markFileDownloading(String path){
		ContentValues cv = new ContentValues();
		cv.put("status", "Downloading");
		baseAdapter.updateDb("files", cv, "path='"+path.replace("'", "''")+"'", null);		
		
	}


	/**
	 * Renames the project on all its form rows; instance and other rows keep their stored project
	 * name.
	 */
	public final int updateFormProjectName(String projectId, String projectName){
		ContentValues cv = new ContentValues();
		String where = "project_id=? and type='form'";
		cv.put("project_name", projectName);
		return baseAdapter.updateDb("files", cv, where, new String[]{String.valueOf(projectId)});

	}

	/**
	 * A file id of zero or less leaves the where clause empty, so the delete has no row filter.
	 */
	public final void deleteDispatchStatusDataByFileId(long fileId){

		String where = "";
		if (fileId > 0){
			where = "file_id=" + fileId;
		}
		int count = baseAdapter.deleteDb("dispatch_status", where, null);
		Log.i("FileDbAdapter", "deleteDispatchStatusDataByFileId count:" + count);

	}
	
	/**
	 * Lists queued rows of the four pending types. Locked rows and pending_for_geofence rows are
	 * not included.
	 */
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
		// A later fetch that leaves out locked rows will not pick these rows up again.
		// unlockPendingFiles turns them back into pending, and fetchPendingFilesWithLocks includes
		// them when isTabletSMS is true.
		String values = "pending_locked";
		ContentValues cv = new ContentValues();
		cv.put("type", values);
		baseAdapter.updateDb("files", cv, "type='pending'", null);
	}

	/**
	 * Updates the record name of the files with the given project, form id and form key.
	 */
	public final int updateFormRecordName(String projectKey, String formId, String formKey, String recordName) {
		// Update the file
		ContentValues cv = new ContentValues();
		// No type filter is applied, so instance and other rows sharing the three keys get the
		// record name too, not only the form row.
		String where = "project_id=? and form_id=? and form_key=?";
		cv.put("form_record_name", recordName);
		return baseAdapter.updateDb("files", cv, where,
				new String[]{String.valueOf(projectKey), String.valueOf(formId), String.valueOf(formKey)});
	}

	/**
	 * A null or empty record key deletes nothing and logs a count of 0.
	 */
	public final void deleteDispatchStatusDataByRecordKey(String recordKey){
		int count = 0;
		if (!StringUtils.isNullOrEmpty(recordKey)){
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

		// Both branches cover pending, pending_for_geofence and the three pending_ kinds, oldest
		// createdate first. Locked rows are never included.
		String where = "";
		String[] whereArgs = null;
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
		// Reversed by markPendingForGeofence. fetchPendingFilesWithLocks includes the locked rows
		// only when isSendGeofence is true.
		String type = "pending_for_geofence_locked";
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		baseAdapter.updateDb("files", cv, "type='pending_for_geofence'", null);

	}

	/**
	 * Updates the required-completed value of this file path
	 * xmlPath	unique path of the file
	 * ReqCompleted	required-completed value
	 */
	public final void updateRequiredCompleted(String path, String reqCompleted) {
		// Sets req_completed on the row at this exact path and backs up the row when it changed.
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
		// With a key, only that record's dispatched geofences are deleted. With a null or empty
		// key, every dispatched geofence row is deleted, while the exited_geofence delete still
		// binds the key as given, so a null key is bound as the text null.
		String where = "";
		String[] whereArgs = null;
		if (dispatchKey != null && !dispatchKey.equals("")){
			where = "geofence_type = 'dispatched'  AND record_key = ?";
			whereArgs = new String[]{dispatchKey};
		} else {
			where = "geofence_type = 'dispatched' ";
		}

		Log.e("FileDbAdapter",where);
		String whereExit = "record_key = ?";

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

		// Example: isTabletSMS true and isSendGeofence false give "type='pending' OR
		// type='pending_locked' OR type='pending_for_geofence'". The geofence-locked type is added
		// only when isSendGeofence is true.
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
		// The two updates run in turn, not in one transaction, so a failure between them can leave
		// complete rows marked sending and submitted_non_media rows unchanged.
		// getSubmittableInstances no longer returns rows marked here.
		ContentValues cv = new ContentValues();
		cv.put("status", "complete sending");
		FileDbAdapter baseAdapter = this.baseAdapter;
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
		// Sets review_status on the row at this exact path; queryFiles and fetchFilesByStatus can
		// filter on it.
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

		// Deletes every enter_geofence row with this key; a null key is bound as the text null.
		String where = "geofenceKey=?";
		int count = baseAdapter.deleteDb("enter_geofence", where, new String[]{String.valueOf(geofenceKey)});
		Log.i("FileDbAdapter", "deleteEnterGeofence count" + count);

	}
	
	/**
	 * Log tag used by the methods below.
	 */
	private static final String t = "FileDbAdapter";


	/**
	 * Lists a project's form_pending placeholders, sorted by form name ignoring case, already on
	 * the first row.
	 */
	public final Cursor fetchPendingFormsByProjectId(String projectId) {
		String[] cols = new String[] {"type", "project_id", "project_name", "form_id", "form_name"};
		String where = "project_id=? and type='form_pending'";
		Cursor cursor = this.baseAdapter.queryDb(true, "files", cols, where, new String[] {projectId}, null, "form_name COLLATE NOCASE", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Changes only a row whose notified flag is still 0 and sets it to 1. Example: two calls for
	 * the same session with the same status return true and then false, so a status notice is
	 * handled once.
	 */
	public final boolean updateStripeCheckoutStatus(long statusAt, String sessionId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("status_at", statusAt);
		values.put("notified", 1);
		String clause = "session_id=? and notified=0";
		String[] params = new String[]{sessionId};
		return this.baseAdapter.updateDb("stripe_checkout", values, clause, params) > 0;
	}
	
	/**
	 * The row is matched by file id when the id is positive, otherwise by path. Nothing is
	 * inserted when no row matches; addSendLog creates the first row.
	 */
	public final void updateSendLog(long fileId, String filePath, String errorCode, int retryCount) {
		Log.i(t, "updateSendLog fileId: " + fileId + " filePath: " + filePath + " errorCode: " + errorCode + " retryCount: " + retryCount);
		String where;
		String[] whereArgs = null;
		if (fileId > 0L) {
			where = android.device.StringHelpers.prefixed(fileId, "file_id=");
		} else {
			where = "file_path=?";
			whereArgs = new String[] {filePath};
		}

		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("file_path", filePath);
		values.put("last_error_code", errorCode);
		values.put("retry_count", retryCount);
		this.baseAdapter.updateDb("send_log", values, where, whereArgs);
	}

	/**
	 * True when a files row has this _id; the cursor is closed before returning.
	 */
	public final boolean hasFileById(long fileId) {
         String where = "_id='" + fileId + "'";
         Cursor cursor = this.baseAdapter.queryDb(false, "files", new String[] {"_id"}, where, null, null, null, null);
         int count = cursor == null ? 0 : cursor.getCount();
         if (cursor != null) cursor.close();
         return count > 0;
     }

	/**
	 * Grouping by project_id gives one row per project even though many form rows share it.
	 */
	public final Cursor fetchProjectsByProjectId(String projectId) {
	      String[] cols = new String[] {"_id", "project_id", "project_name"};
	      String where = "project_id=? AND (type='form' OR type='form_pending')";
	      Cursor cursor = this.baseAdapter.queryDb(true, "files", cols, where, new String[] {projectId}, "project_id", "project_name COLLATE NOCASE", null);
	      if (cursor != null) {
	    	  cursor.moveToFirst();
	    	  Log.i(t, "fetchProjectsByProjectID. Count =  " + cursor.getCount());
	      } else {
	    	  Log.i(t, "fetchProjectsByProjectID. Count =  0");
	      }
	      return cursor;
	 }

	/**
	 * The order matters: wait for any backup transaction, open the real database, create the
	 * on-demand tables, then open the memory database. tablesChecked is set before createTables
	 * runs, so table creation is not retried in this process even if it throws.
	 */
	public void open() {
		waitForTransaction2();
		this.baseAdapter.open();
		if (!tablesChecked) {
			tablesChecked = true;
			createTables();
		}
		// In-memory database kept alongside the main one
		try {
			if (database == null) {
				database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stores the sequence and scheduled submit date on the row at this exact path; no backup is
	 * written.
	 */
	public final void updateSequenceAndScheduleSubmitDate(String filePath, String sequence, String scheduleSubmitDate) {
		ContentValues values = new ContentValues();
		Log.i(t, "updateSequenceAndScheduleSubmitDate " + filePath + ",sequence: " + sequence + " scheduleSubmitDate: " + scheduleSubmitDate);
		values.put("sequence", sequence);
		values.put("schedule_submit_date", scheduleSubmitDate);
		String escapedPath = filePath.replace("'", "''");
        String where = "path='" + escapedPath + "'";
        this.baseAdapter.updateDb("files", values, where, null);
	}

	/**
	 * True when a files row has this exact path.
	 */
	public final boolean hasFileByPath(String filePath) {
		String escaped = filePath.replace("'", "''");
		String where = "path='" + escaped + "'";
		Cursor cursor = this.baseAdapter.queryDb(false, "files", new String[] {"_id"}, where, null, null, null, null);
		int count = cursor == null ? 0 : cursor.getCount();
		if (cursor != null) cursor.close();
		return count > 0;
	}

	/**
	 * The project name matches ignoring case, and grouping by project_id gives one row per
	 * project.
	 */
	public final Cursor fetchProjectsByProjectName(String projectName) {
		Log.i(t, "fetchProjectsByProjectName. projectName = " + projectName);
		String[] cols = new String[] {"_id", "project_id", "project_name"};
		String where = "project_name=? COLLATE NOCASE AND (type='form' OR type='form_pending')";
		Cursor cursor = this.baseAdapter.queryDb(true, "files", cols, where, new String[] {projectName}, "project_id", "project_name COLLATE NOCASE", null);
		if (cursor != null) {
			cursor.moveToFirst();
			Log.i(t, "fetchProjectsByProjectName. Count =  " + cursor.getCount());
		} else {
			Log.i(t, "fetchProjectsByProjectName. Count =  0");
		}
		return cursor;
	}

	/**
	 * Tries to open read-only, and on failure waits and tries once more. The memory database is
	 * opened only when the first attempt succeeds. A second failure starts a background thread
	 * that opens the restore screen, which happens only when backupFlag is set.
	 */
	public void openReadOnly() {
		try {
			waitForTransaction2();
			this.baseAdapter.openReadOnly();
			try {
				if (database == null) {
					database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (Exception ex) {
			Log.e(t, "openReadOnly Exception!");
			ex.printStackTrace();

			try {
				waitForTransaction2();
				Log.i(t, "openReadOnly 2nd time");
				this.baseAdapter.openReadOnly();
			} catch (Exception ex1) {
				Log.e(t, "openReadOnly Exception!!");
				ex1.printStackTrace();
				// Start a background thread to restore the database
				new Thread(new Runnable() {
					@Override
					public void run() {
						FileDbAdapter.this.openRestoreDBActivity();
					}
				}).start();
			}
		}
	}

	/**
	 * Stores the server key and refreshes createdate to now, then backs up the row when the update
	 * changed it.
	 */
	public final void updateSmsKey(String path, String smsKey) {
		ContentValues values = new ContentValues();
		values.put("sms_key", smsKey);
		values.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(new Date().getTime())));

		String escapedPath = path.replace("'", "''");
		String where = "path='" + escapedPath + "'";
		int rows = this.baseAdapter.updateDb("files", values, where, null);
		if (rows > 0) {
			this.backupRecordByPath(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Deletes every files row with this sms_key, of any type, and logs whether at least one was
	 * removed.
	 */
	public final void deleteFileBySmsKey(String smsKey) {
		String where = "sms_key='" + smsKey.replace("'", "''") + "'";
		int result = this.baseAdapter.deleteDb("files", where, null);
		boolean success = result > 0;
		Log.i(t, "deleteFileBySmsKey " + smsKey + " , ret:" + success);
	}

	/**
	 * Returns only the record name and form name of the matching form row, already on the first
	 * row.
	 */
	public final Cursor fetchFormRecords(String projectId, String formId, String formKey) {
		String[] columns = new String[] {"form_record_name", "form_name"};
		String where = "project_id=? and form_id=? and form_key=? and type='form'";
		Cursor cursor = this.baseAdapter.queryDb(true, "files", columns, where, new String[] {projectId, formId, formKey}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application context.
	 * A calling Activity is finished so the restore screen replaces it.
	 */
	public final void openRestoreDBActivity() {
		if (!backupFlag) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("openRestoreDBActivity DATABASE_BACKUP_FLAG:"), backupFlag, t);
			return;
		}
		Context context = this.context;
		Intent intent = new Intent(context.getApplicationContext(), RestoreDatabaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * Deletes every notice with this key.
	 */
	public final void deleteNotice(String noticeKey) {
		String where = "noticeKey=?";
		this.baseAdapter.deleteDb("notices", where, new String[] {noticeKey});
	}

	/**
	 * Stores the start and end times on the row at this exact path; no backup is written.
	 */
	public final void updateStartEndTime(String filePath, String startTime, String endTime) {
		ContentValues values = new ContentValues();
		Log.i(t, "updateStartEndTime " + filePath + ",startTime: " + startTime + ", endTime: " + endTime);
		values.put("start_time", startTime);
		values.put("end_time", endTime);
		String escaped = filePath.replace("'", "''");
		String where = "path='" + escaped + "'";
		this.baseAdapter.updateDb("files", values, where, null);
	}
	
	 /**
	  * Builds one OR clause with a placeholder per key. Example: keys A and B give "geofence_key =
	  * ? OR geofence_key = ?" with args [A, B]. The same clause deletes from three tables, and
	  * enter_geofence gets it with the column renamed to geofenceKey. An empty list leaves the
	  * clause empty, so the deletes have no row filter.
	  */
	 public final void deleteGeofenceData(ArrayList<String> arrayList) {
         String condition = "";
         String[] conditionArgs = null;
         int count = arrayList.size();
         if (count > 0) {
        	 String suffix = "";
        	 Iterator<String> localIterator = arrayList.iterator();
        	 String key = null;
        	 while (localIterator.hasNext()) {
        		 key = localIterator.next();
        		 condition = condition + suffix + "geofence_key = ?";
        		 suffix = " OR ";
        	 }
        	 conditionArgs = arrayList.toArray(new String[0]);
         }

         Log.i(t, "deleteGeofenceData: condition: " + condition);
         int res = this.baseAdapter.deleteDb("geofence", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: geofence: " + res);
         res = this.baseAdapter.deleteDb("geofence_event", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: geofence_event: " + res);
         res = this.baseAdapter.deleteDb("exited_geofence", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: exited_geofence: " + res);
         res = this.baseAdapter.deleteDb("enter_geofence", condition.replace("geofence_key", "geofenceKey"), conditionArgs);
         Log.i(t, "deleteGeofenceData: enter_geofence: " + res);
         return;
     }

	 /**
	  * Grouping and ordering by review_status gives each status once, in sorted order, for rows of
	  * the given type and status.
	  */
	 public final Cursor fetchReviewStatuses(String type, String status) {
			String[] columns = new String[] {"review_status"};
			String clause = "type=? and status=?";
			Cursor cursor = this.baseAdapter.queryDb(true, "files", columns, clause, new String[] {type, status}, "review_status", "review_status", null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

     /**
      * Runs only when the table exists. SQLite gives the bound text the numeric affinity of the
      * integer expires_at column, so the comparison is numeric. currentTime must use the same unit
      * as the stored expiry.
      */
     public final void deleteExpiredStripeCheckouts(long currentTime) {
         if (!isTableExists("stripe_checkout")) {
             return;
         }
    	 String whereClause = "expires_at<?";
    	 String params = String.valueOf(currentTime);
    	 this.baseAdapter.deleteDb("stripe_checkout", whereClause, new String[]{ params });
     }

    /**
     * Links a status_to_gps row to the files row that carries it; fetchStatusToGps and
     * deleteAllStatusToGps then select by that file id.
     */
    public final void updateStatusToGpsData(long id, long fileId) {
		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		String where = "_id = " + id;
		int result = this.baseAdapter.updateDb("status_to_gps", values, where, null);
		if (result > 0) {
			Log.i(t, "updateStatusToGpsData: true");
		} else {
			Log.i(t, "updateStatusToGpsData: false");
		}
	}

	/**
	 * Deletes one geofence event by _id; the id is an int, so it is concatenated without quoting.
	 */
	public final void deleteGeofenceEvent(int eventId) {
		String where = "_id = " + eventId;
		int result = this.baseAdapter.deleteDb("geofence_event", where, null);
		boolean success = result > 0;
		android.device.StringHelpers.logInfoValueLast("deleteGeofenceEvent result", t, success);
	}
     
    /**
     * Returns form rows whose name is exactly Training Form, already on the first row.
     */
    public final Cursor fetchTrainingFormFiles() {
         String[] cols = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "form_id", "form_name", "createdate"};
         Cursor cursor = this.baseAdapter.queryDb(true, "files", cols, "type='form' AND form_name='Training Form'", null, null, null, null);
         if (cursor != null) {
             cursor.moveToFirst();
         }
         return cursor;
     }

     /**
      * This base version always returns null; real queries go through baseAdapter, and callers
      * null-check the cursor.
      */
     public Cursor queryDb(boolean distinct, String table, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String orderBy, String limit) {
    	 System.out.println("queryDb from abstract");
    	 return null;
     }

     /**
      * Returns false when there is no row for the session or the new payment status is empty.
      * Otherwise it writes unless the stored status is complete and the new one is not. A non-null
      * pushJson is stored with dest_pending set to 1; getStripeCheckouts then returns the row
      * until clearStripeCheckoutPending resets it.
      */
     public final boolean updatePaymentStatus(String sessionId, String status, String paymentStatus, String pushJson, long statusAt) {
         Cursor cursor = getStripeCheckoutBySession(sessionId);
         if (cursor == null) {
             return false;
         }
         String existingPaymentStatus = null;

            try {
                existingPaymentStatus = cursor.getString(cursor.getColumnIndex("payment_status"));
            } finally {
                cursor.close();
            }
         if (paymentStatus == null || paymentStatus.length() == 0) {
             return false;
         }
         // Do not replace a settled payment status with an unsettled one
         if (!StripePaymentUtils.isPaymentComplete(existingPaymentStatus) || StripePaymentUtils.isPaymentComplete(paymentStatus)) {
             ContentValues values = new ContentValues();
             if (status != null && status.length() > 0) {
                 values.put("status", status);
             }
             values.put("payment_status", paymentStatus);
             if (pushJson != null) {
                 values.put("push_json", pushJson);
                 values.put("dest_pending", 1);
             }
             values.put("status_at", statusAt);
             String clause = "session_id=?";
             String[] params = new String[]{sessionId};
            return this.baseAdapter.updateDb("stripe_checkout", values, clause, params) > 0;
         }
         return false;
     }

    /**
     * An id of zero or less leaves the where clause empty, so the delete has no row filter.
     */
    public final void deleteModifyData(long modifyId) {
        String where = "";
        if (modifyId > 0L) {
            where = android.device.StringHelpers.prefixed(modifyId, "_id=");
        }
        int count = this.baseAdapter.deleteDb("modify_data", where, null);
        Log.i(t, "deleteModifyData count:" + count);
    }

	/**
	 * For instances, the regex removes a trailing _dddd-dd-dd_dd-dd-dd.xml part and the localized
	 * data word is appended. Example: Visit_1111-22-33_44-55-66.xml becomes "Visit " plus that
	 * word, and a name without the pattern is kept whole. For forms, the extension is replaced by
	 * the localized form word. A form name with no dot makes substring throw, and the full path is
	 * returned instead. Other types get the bare name.
	 */
	public final String buildDisplayName(String filePath, String type) {
		String fileName = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, filePath, "/");
		if (type.equals("instance")) {
			String[] parts = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$").split(fileName);
			return parts[0] + " " + this.context.getString(R.string.data) ;
		}
		else if (type.equals("form")) {
			try {
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + " " + this.context.getString(R.string.form);
				return fileName;
			} catch (StringIndexOutOfBoundsException e) {
				return filePath;
			}
		}
		else {
			return fileName;
		}
	}

     /**
      * This version only prints a line and returns null; the final methods call rawQueryDb on
      * baseAdapter.
      */
     public Cursor rawQueryDb(String sql) {
    	 System.out.println("rawQueryDb from abstract");
    	 return null;
     }

     /**
      * Changes the type of one files row by _id.
      */
     public final void updateFileType(String id, String type) {
         ContentValues values = new ContentValues();
         values.put("type", type);
         String where = "_id=?";
         this.baseAdapter.updateDb("files", values, where, new String[] {id});
     }

     /**
      * A file id of zero or less leaves the where clause empty, so the delete has no row filter.
      */
     public final void deleteModifyDataByFileId(long fileId) {
          String where = "";
          if (fileId > 0L) {
              where = android.device.StringHelpers.prefixed(fileId, "file_id=");
          }
          int count = this.baseAdapter.deleteDb("modify_data", where, null);
          Log.i(t, "deleteModifyDataByFileId count:" + count);
    }

    /**
     * Maps the status to a leading word: submitted gives the submitted word, submitted_non_media
     * gives fixed English text, complete or incomplete give the saved word, and anything else,
     * such as available or empty, gives the added word. The words come from the resources and are
     * written into the static fields. The date follows in EEE, MMM dd, yyyy HH:mm form, and for
     * one package name " by " and the stored caregiver name are appended.
     */
    public final String buildMetaValue(Long timestamp, String type) {
         Resources resources = this.context.getResources();
         addedStatus = resources.getString(R.string.database_added);
         submittedStatus = resources.getString(R.string.database_submitted);
         statusSaved = resources.getString(R.string.database_saved);
         
         String status = addedStatus;
         boolean submittedCheck = type.equals("submitted");
         if (!submittedCheck) {
        	 boolean submittedNonMedia = type.equals("submitted_non_media");
        	if (submittedNonMedia) {
                 status = "Submitted non-media";
             }
        	else
        	{
                boolean completeOrIncomplete = type.equals("complete") || type.equals("incomplete");
                if (completeOrIncomplete) {
                    status = statusSaved;
            }
        	}
         } else {
             status = submittedStatus;
         }
         
         long dateTimeInMillis = timestamp.longValue();
         SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
         String formattedDate = timeFormat.format(new Date(dateTimeInMillis));
         String packageName = this.context.getPackageName();
         boolean isCaregiverPackage = packageName.equals("com.renvorio.bayada.android");
         
         String dateText = formattedDate;
         
         if (isCaregiverPackage) {
             String sharedPrefsFile = "CAREGIVERNAME";
             SharedPreferences prefs = this.context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
             String caregiverName = prefs.getString(sharedPrefsFile, "");
             dateText = android.device.StringHelpers.newBuilder(formattedDate, " by ").append(caregiverName).toString();
         }
          return android.device.StringHelpers.joined(status, " ", dateText);
      }

    /**
     * Does nothing unless external storage is mounted and the forms folder exists. Each file in
     * the forms folder is deleted when no files row has its MD5 hash. A copy whose content matches
     * any row is kept, whatever its path.
     */
    public final void deleteOrphanFiles() {
         boolean sdCardReady = FileUtils.isExternalStorageMounted();
         if (!sdCardReady) {
             return;
         }
         boolean formsDirExists = FileUtils.ensureDirectory(StoragePaths.formsDir);
         if (formsDirExists) {
             ArrayList<String> pathList = FileUtils.listVisibleFilePaths(StoragePaths.formsDir);
             Cursor cursor = null;
             if (pathList != null) {
                 for (String filePath : pathList) {
                	 File file = new File(filePath);
                     String fileHash = FileUtils.computeMd5(file);
                     cursor = queryFileDetails(null, fileHash);
                     
                     if (cursor.getCount() == 0 && !new File(filePath).delete()) {
                    	 android.device.StringHelpers.logDebug("Failed to delete ", filePath, t);
                     }
                     cursor.close();
                 }
             }
             if (cursor != null) {
                 cursor.close();
             }
         }
     }

    /**
     * Changes the row at this exact path to type instance.
     */
    public final void markFileAsInstance(String path) {
         ContentValues values = new ContentValues();
         values.put("type", "instance");
         String where = "path=?";
         this.baseAdapter.updateDb("files", values, where, new String[] {path});
     }

    /**
     * Returns a file's status_to_gps rows oldest first, or all rows when fileId is zero or less.
     */
    public final Cursor fetchStatusToGps(long fileId) {
         String where = "";
        if (fileId > 0L) {
            where = android.device.StringHelpers.prefixed(fileId, "file_id=");
        }
        Cursor cursor = this.baseAdapter.queryDb(true, "status_to_gps", null, where, null, null, "_id ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Cleans the instances, dispatch and backup-instances folders in that order. An Error or
     * Exception in one folder skips the folders after it.
     */
    public final void removeAllOrphanInstances() {
        try {
            removeOrphanInstances(StoragePaths.instancesDir);
            removeOrphanInstances(StoragePaths.dispatchDir);
            removeOrphanInstances(StoragePaths.backupInstancesDir);
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes only the form rows of this project and form id; instance rows of the same form
     * remain.
     */
    public final void deleteFormFiles(String projectId, String formId) {
        String where = "project_id=? AND form_id=? AND type='form'";
        this.baseAdapter.deleteDb("files", where, new String[] {projectId, formId});
    }

    /**
     * The join is a LEFT JOIN, but the WHERE on geofence_type drops enter rows without a matching
     * geofence, so only entries into customer or mobile geofences come back.
     */
    public final Cursor fetchCustomAndDeviceGeofences() {
        String sql = " SELECT g.date, g.geofenceKey, ge.name FROM enter_geofence g  LEFT JOIN geofence ge ON g.geofenceKey= ge.geofence_key WHERE (geofence_type = 'customer' OR geofence_type = 'mobile')";
        Log.i(t, "getCustomAndDeviceGeofence " + sql);

        Cursor cursor = this.baseAdapter.rawQueryDb(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Works per subfolder of parentDir: an empty subfolder is deleted. For a subfolder with XML
     * files, the first name File.list returns is looked up as a files path, the MediaStore entry
     * of each .jpg in it is deleted, and the whole subfolder is deleted when no row has that XML
     * path. Nothing happens unless external storage is mounted.
     */
    public final void removeOrphanInstances(String parentDir) {
         Cursor cursor = null;
         Log.i(t, "removeOrphanInstances path: " + parentDir);
         boolean sdCardReady = FileUtils.isExternalStorageMounted();
         if (!sdCardReady) {
             return;
         }
         boolean dirExists = FileUtils.ensureDirectory(parentDir);
         if (dirExists) {
             ArrayList<String> subDirs = new ArrayList<String>();
             File directory = new File(parentDir);
             boolean storageOk = FileUtils.isExternalStorageUsable();
             // Only folders directly below parentDir are collected; files at that level are
             // ignored.
             if (storageOk && (directory.exists() || FileUtils.ensureDirectory(parentDir)) && directory.isDirectory()) {
            	 File[] list = directory.listFiles();
                 for (File file : list) {
                	 if (file.isDirectory()) {
                         subDirs.add(file.getAbsolutePath());
                     }
                 }
             }
             FilenameFilter xmlFilter = new FilenameFilter() {
                 @Override
                 public boolean accept(File directory, String name) {
                     return name.toLowerCase(Locale.US).endsWith(".xml");
                 }
             };
             for (String subDirPath : subDirs) {
                 File dir = new File(subDirPath);
                File[] Files = dir.listFiles();
                // File.delete removes only an empty folder, so the check on length zero avoids
                // trying to delete folders that still hold files.
                if (Files.length == 0 && !dir.delete()) {
                     Log.i(t, "Failed to delete " + subDirPath);
                 }

                 String[] xmlFiles = dir.list(xmlFilter);
                 if (xmlFiles != null && xmlFiles.length > 0) {
                	 // File.list returns names in no set order, so with several XML files the one
                	 // checked is not fixed.
                	 String fullPath = subDirPath + "/" + dir.list(xmlFilter)[0];
                     cursor = queryFileDetails(fullPath, null);
                     File parentDir2 = new File(subDirPath);
                     boolean parentExists = parentDir2.exists();
                     if (parentExists && parentDir2.isDirectory()) {
                         File[] parentFiles = parentDir2.listFiles();
                         for (File pf : parentFiles) {
                             String name = pf.getName();
                             boolean nameCheck = name.endsWith(".jpg");
                             if (nameCheck) {
                                 int columnIndex = 0;
                                 String[] projection = new String[] {"_id"};
                                Context context = this.context;
                                ContentResolver cr = context.getContentResolver();
                                // MediaStore keeps its own index of images, so the index entry is
                                // deleted through the ContentResolver by the _id found for the
                                // file's _data path.
                                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                String selection = "_data=?";
                                String[] selectionArgs = new String[] {subDirPath + "/" + pf.getName()};
                                Cursor mediaCursor = cr.query(contentUri, projection, selection, selectionArgs, null);

                                Log.i(t, "removeOrphanInstances attempting to delete: " + subDirPath + "/" + pf.getName());
                                // Remove the image from the media store as well
                                if (mediaCursor != null && mediaCursor.getCount() > 0) {
                                     try {
                                           mediaCursor.moveToFirst();
                                           columnIndex = mediaCursor.getColumnIndex("_id");
                                           String mediaUri = mediaCursor.getString(columnIndex);
                                           Uri deleteUri = Uri.withAppendedPath(contentUri, mediaUri);
                                           Log.e(t, "attempting to delete: " + deleteUri);
                                           int deleted = cr.delete(deleteUri, null, null);
                                           Log.e(t, "deleted " + deleted + " image files");
                                     } catch (Exception e) {
                                           e.printStackTrace();
                                     }
                                }
                                if (mediaCursor != null) {
                                     mediaCursor.close();
                                }
                                cursor.close();
                             }
                         }
                     }
                     if (cursor.getCount() == 0 && !FileUtils.deleteDirectory(subDirPath)) {
                         Log.i(t, "Failed to delete " + subDirPath);
                     }
                     cursor.close();
                 }
             }
             if (cursor != null) {
                 cursor.close();
             }
         }
     }



    /**
     * Has two passes. First, every form row whose XML file is gone has its name added to
     * orphanForms once and its form rows deleted. Second, every file in the forms folder that no
     * row points to by path is deleted together with the files sharing its base name: its formlist
     * folder, .formdef, .formdef_rmb and .inixml files, and its .db file in the forms folder.
     */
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
        ArrayList<String> files = FileUtils.listVisibleFilePaths(StoragePaths.formsDir);
        if (files != null) {
            String fileName = null;
            Iterator<String> i = files.iterator();
            while (i.hasNext()) {
                fileName = i.next();
                // Any path containing .db is skipped, which keeps the per-form .db files; this
                // pass deletes them only together with their XML.
                if (fileName.contains(".db")) {
                    continue;
                }

                cursor = this.queryFileDetails(fileName, null);
                if (cursor.getCount() == 0) {
                    if (!new File(fileName).delete()) {
                        Log.i("FileDbAdapter", "Failed to delete " + fileName);
                    } else {
                        // The base name lies between the last slash and the last dot. Example:
                        // /x/forms/Visit.xml gives Visit, so the related files are Visit.formdef,
                        // Visit.formdef_rmb and Visit.inixml in formlistDir, and Visit.db in
                        // formsDir.
                        String baseName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.lastIndexOf("."));
                        FileUtils.deleteDirectory(StoragePaths.formlistDir+baseName);
                        File dbFile = new File(StoragePaths.formlistDir+baseName+".formdef");
                        if (dbFile.exists() && !dbFile.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + StoragePaths.formlistDir+baseName+".formdef");
                        }
                        //delete formdef/rmb/ini file for related form.
                        Log.i("FileDbAdapter", "deleteOrphanFormsAndFiles delete formdef/rmb/ini file for " + baseName);
                        File fRmb = new File(StoragePaths.formlistDir+baseName+".formdef_rmb");
                        if (fRmb.exists() && !fRmb.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fRmb: " + fRmb.getAbsolutePath());
                        }
                        File fIni = new File(StoragePaths.formlistDir+baseName+".inixml");
                        if (fIni.exists() && !fIni.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fini: " + fIni.getAbsolutePath());
                        }

                        File dbFile2 = new File(StoragePaths.formsDir+baseName+".db");
                        if (dbFile2.exists() && !dbFile2.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + StoragePaths.formsDir+baseName+".db");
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

    /**
     * A null or empty key returns null without querying; otherwise the record's rows come back
     * oldest first, already on the first row.
     */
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

    /**
     * Renames the staging table _lookuptemp to the given name and reports success by checking
     * whether the new name exists afterwards. Without a staging table, false is returned.
     */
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

    /**
     * backupChecked is set only after baseAdapter begins the transaction, and only when
     * baseAdapter is present.
     */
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


    /**
     * Clearing backupChecked here is what releases threads blocked in waitForTransaction2.
     */
    public void clearCache() {
        if (this.baseAdapter != null) {
            baseAdapter.clearCache();
            backupChecked = false;
        }
    }


    /**
     * The row is matched by file id when the id is positive, otherwise by path bound as an
     * argument.
     */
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

    /**
     * Removes the form_pending placeholders created by createPendingForm for this project and
     * form.
     */
    public final void deletePendingFormFiles(String projectId, String formId) {
        String where = "project_id=? AND form_id=? AND type='form_pending'";
        baseAdapter.deleteDb("files", where, new String[]{projectId, formId});
    }

    /**
     * A null key is written into the literal as the text null. Rows come newest date first.
     */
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

    /**
     * Rebuilds each lookup table from its CSV file in the lookup folder when the table does not
     * exist; existing tables are skipped. A name with no dot makes substring throw, and the outer
     * catch ends the whole restore.
     */
    public final void restoreLookupTable() {
        try {
            if(!FileUtils.isExternalStorageMounted()) {
                return;
            }

            ArrayList<String> files = FileUtils.listVisibleFilePaths(StoragePaths.lookupDir);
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
                    // The table name is the file name without its folder and extension. Example:
                    // /x/lookup/Parts.csv gives Parts.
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
                        // Skipping to the end makes getLineNumber return the number of line breaks
                        // read. Example: a header and three rows, each ending in a newline, gives
                        // 4, so the log reports 3 data rows.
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
                            // All inserts for one file run in one transaction that opens here;
                            // clearCache in the finally clause releases backupChecked even when a
                            // row fails.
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

                                // The first CSV line is the header: it defines the table's columns
                                // and is kept as the names for every following row.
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


                                    // Progress is logged every tenth line and at the last line.
                                    if (count % 10 == 0 || count == total) {
                                        Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords at: " + count);
                                    }
                                }
                            } while (true);
                            Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords total: " + (total - 1));
                            // Reached only when the read loop ends normally; an exception skips
                            // the commit, though clearCache still runs.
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

    /**
     * Returns the row of a lookup table with the given _id, but only if its column also equals the
     * value ignoring case. Filters are ANDed first: a filter whose value is CHOOSE_ONE uses its
     * key as a raw SQL condition, the JOINED_CONDITION key uses its value as raw SQL, and any
     * other key must equal the value after trimming or end with $$ followed by the value.
     */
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
            // trimValues decides whether the lookup column is compared after trimming both sides
            // or as stored; both forms ignore case.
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
        // An empty or null sort direction defaults to ASC.
        if (sortOrder == null || sortOrder.equals("")) {
            order = "ASC";
        }
        String orderBy;
        // Ordering is by the lookup column when asked, otherwise by Date_Created then _id when the
        // table has Date_Created, otherwise by _id alone.
        if (orderByColumn) {
            orderBy = column + " " + order;
        } else if (columnsExist(tableName, new String[]{"Date_Created"})) {
            orderBy = "Date_Created " + order + ",_id " + order;
        } else {
            orderBy = "_id ".concat(order);
        }
        Cursor cursor;
        // The memory database is used when it holds a decrypted copy of this table; otherwise
        // baseAdapter runs the same query.
        if (useMemoryDatabase(context, tableName)) {
            cursor = database.query(true, "'" + tableName + "'", null, where, null, null, null, orderBy, limit);
        } else {
            cursor = baseAdapter.queryDb(true, "'" + tableName + "'", null, where, null, null, orderBy, limit);
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Walks the folder and its subfolders. For each .db backup whose matching .xml path has no
     * files row, one row is inserted from the file through restoreFileToTable. Example: /i/V/V.db
     * is checked as /i/V/V.xml. successCount holds only the result of the most recent restore.
     */
    public final void restoreDatabasesFromFolder(String folderPath) {
        Cursor cursor = null;
        int successCount = 0;
        try {
            Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder folder: " + folderPath);
            if (!FileUtils.isExternalStorageMounted()) {
                return;
            }
            ArrayList<String> files = FileUtils.listVisibleFilePaths(folderPath);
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
                        // Subfolders are handled by a recursive call before the extension check,
                        // so folder names are never treated as backup files.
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

    /**
     * Like getExactLookupCursorWithId, but without the id and with one row kept per value. With
     * chooseOneLookup, the value matches either after trimming or as a $$ suffix; otherwise it is
     * compared trimmed or as stored, depending on trimValues. Returns null when the table does not
     * exist.
     */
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
            // With Date_Created present, the row kept for each value is the one with the smallest
            // Date_Created; otherwise it is the one with the smallest _id.
            if (!columnsExist(tableName, new String[]{"Date_Created"})) {
                orderBy = column + " " + order + ",_id " + order;
            } else {
                orderBy = column + " " + order + ",Date_Created " + order + ",_id " + order;
                minColumn = "Date_Created";
            }
        } else if (!columnsExist(tableName, new String[]{"Date_Created"})) {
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
        // A null or empty limit adds no LIMIT clause.
        if (limit != null && !limit.equals("")) {
            sql = sql + " LIMIT " + limit;
        }
        Log.i("FileDbAdapter", "ZD #90099 " + sql);
        Cursor cursor;
        // The statement uses a join, so it goes through rawQuery on the memory database or
        // rawQueryDb on baseAdapter.
        if (useMemoryDatabase(context, tableName)) {
            cursor = database.rawQuery(sql, null);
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


    private static final String TAG = "FileDbAdapter";









    /**
     * Reads a backup made by exportCursorToFile: line one gives the column names, line two the
     * values. One row is inserted into tableName. Returns 0 when the file is absent, a line is
     * missing or reading fails, and 1 otherwise. A line with more values than names makes the
     * index go out of range, and the outer catch returns 0.
     */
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
            	// A value equal to the text null is left out, so the column takes its default.
            	// That reverses the way exportCursorToFile writes NULL columns.
            	if (! columnValues[x].equals("null"))
            		recordValues.put(columnNames[x], columnValues[x]);
            }
            try {
            	// n becomes 1 whenever insertRecord returns without throwing, whatever id it
            	// reports.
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

    /**
     * Does nothing when the table is absent. The new column is added without a type, and the
     * memory copy gets the same ALTER when the memory database holds the table, so both copies
     * keep the same columns.
     */
    public final void addColumn(String tableName, String column) {
    	Context localContext = context;
    	String sql;

        if (isTableExists(tableName)) {
            try {
            	// Querying a missing column throws, which leads to adding it
            	baseAdapter.queryDb(true, "'" + tableName + "'", new String[] { column },
                        null,
                        null, null, null, null).close();

                Log.i(TAG, "addColumnForTable column existed: '" + column + "'");

                if (useMemoryDatabase(localContext, tableName)) {
            		database.query(true, tableName, new String[] { column }, null, null, null, null, null, null).close();
                	Log.i(TAG, "addColumnForTable memoryDatabase column existed: '" + column + "'");
                }

            } catch (Exception e) {
                // Table and column names are both wrapped in single quotes, so names with spaces
                // are accepted.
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

    /**
     * Returns true when the table no longer exists afterwards, which includes the case where it
     * never existed.
     */
    public final boolean dropTable(String tableName) {

        if (isTableExists(tableName)) {
            String sql = "drop table if exists '" + tableName + "'";
            baseAdapter.execSql(sql);
        }

        return !isTableExists(tableName);
    }
    
    /**
     * Returns up to 200 rows of the table for one mobile id, compared after trimming. Ordering is
     * by the id column when useLookupOrder is set, otherwise by Date_Created then _id, or _id
     * alone when the table lacks Date_Created. An empty sort type means ASC. Returns null when the
     * table does not exist.
     */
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

            orderBy = android.device.StringHelpers.joined(mobileIdColumnName, " ", lookupSortType);
        } else {
            if (columnsExist(tableName, new String[] { "Date_Created" })) {
                orderBy = "Date_Created" + " " + lookupSortType + ","
                        + "_id" + " " + lookupSortType;
            } else {
                orderBy = "_id" + " " + lookupSortType;
            }

        }

        // The memory database is queried when it holds a decrypted copy of the table; otherwise
        // baseAdapter runs the same selection.
        if (useMemoryDatabase(context, tableName)) {
        	selection = android.device.StringHelpers.wrapped("'", tableName, "'");
        	sql = TextUtils2.appendReplaced(mobileIdValue, "'", "''", "')", android.device.StringHelpers.newBuilder("trim(",mobileIdColumnName,") = trim('"));
            cursor = database.query(distinct, selection, null, sql, null, groupBy,
                    having, orderBy, limit);
        } else {
        	selection = android.device.StringHelpers.wrapped("'", tableName, "'");
        	sql = TextUtils2.appendReplaced(mobileIdValue, "'", "''", "')", android.device.StringHelpers.newBuilder("trim(",mobileIdColumnName,") = trim('"));
        	cursor = baseAdapter.queryDb(distinct, selection, null, sql, null, groupBy,
                    orderBy, limit);
        }

        if (cursor != null) {
            cursor.moveToFirst();
        }

        Log.i(TAG, "getFacingsLookupData count: " + cursor.getCount());
        
        return cursor;
    }
    
    /**
     * Restores the mobile table from a mobile.db file through restoreFileToTable;
     * backupMobileAccount writes a file of that name under StoragePaths.appPath.
     */
    public final void restoreMobileAccount() {
        String filename = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.appPath, "mobile.db");

        android.device.StringHelpers.logDebug("restoreMobileAccount filename:", filename, TAG);
        try {
            restoreFileToTable(filename, "mobile");
        } catch (Exception e) {
            Log.e(TAG, "restoreMobileAccount Error:");
            e.printStackTrace();
        }
    }

    /**
     * Upsert by geofence_key: an existing key gets all ten fields updated, a new key gets a row
     * inserted. Returns true when the update changed a row or the insert returned a positive id.
     */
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

    
    /**
     * Returns the geofence rows with this key, moved to the first row only when some exist. A null
     * key is written as the text null.
     */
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
    
    /**
     * With a pushJson, the flag is cleared only if push_json still holds that text. If
     * updatePaymentStatus stored a newer push in the meantime, the where clause no longer matches
     * and dest_pending stays 1 for the newer push.
     */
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
    
    /**
     * Stores one enter or exit event with its position; returns true when insertRecord gives a
     * positive id.
     */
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
    
    /**
     * Returns every files row with its basic columns, already on the first row.
     */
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
    
    /**
     * Builds one condition per key on ge.geofence_key, joined with OR. With a null or empty key
     * list the query selects every event.
     */
    public final Cursor getGeofenceEventList(String[] geofenceKeys) {
		String query = "";
		String sql = "";
		String queryAdd = " OR ";
		
		if (geofenceKeys != null && geofenceKeys.length > 0) {
			queryAdd = "";
			for (String geofenceKey : geofenceKeys) {
				query = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(query, queryAdd, " ge.geofence_key = '",
						String.valueOf(geofenceKey).replace("'", "''"), "'");
		        queryAdd = " OR ";
			}
		}
		
        if (query == null || query.equals("")) {
        	sql = "SELECT ge.* FROM geofence_event ge ";
        } else {
        	sql = "SELECT ge.* FROM geofence_event ge " + " WHERE " + query;
        }
         
        android.device.StringHelpers.logDebug("getGeofenceEventList: ", sql, TAG);
    	
    	Cursor recordCursor = baseAdapter.rawQueryDb(sql);

        if (recordCursor != null) {
        	recordCursor.moveToFirst();
        }

        return recordCursor;
    }
    
    /**
     * Sets rows still marked Downloading (see markFileDownloading) back to Received, so
     * getColumnList, which looks for Received dispatch rows, finds them again.
     */
    public final void unlockAllDispatchEntries() {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.contentValuesOf("status", "Received");

        String whereClause = "status='Downloading'";
        int n = baseAdapter.updateDb("files", values, whereClause, null);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(n, "unlockAllDispatchEntry success:", TAG);
    }
    
    
    /**
     * Keeps the forms folder and files rows in step by MD5. A file whose hash already belongs to a
     * row under another path is deleted as a duplicate. A file with a new hash has any row at its
     * path removed, since that row describes older content, and is inserted again as an available
     * form with blank project and form fields.
     */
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

                    // When the row with this hash points to the same path, nothing changes and the
                    // file stays registered.
                    if (!path.equals(filepath)) {
                        if (!new File(filepath).delete()) {
                            android.device.StringHelpers.logDebug("Failed to delete ", filepath, TAG);
                        }
                    }
                    c.close();
                } else {

                    c = queryFileDetails(filepath, null);

                    // If not, see if there's an entry for the path
                    if (c.getCount() > 0) {

                        id = c.getLong(c.getColumnIndex("_id"));

                        deleteFile(id);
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
    
    /**
     * Grouping by form_key gives one form row per key, even when several projects or versions
     * share it.
     */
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
    
    /**
     * Builds one geofence_type condition per type, joined with OR. A null or empty list leaves the
     * selection empty, so every geofence row is returned.
     */
    public final Cursor getGeofencesByType(List<String> geofenceTypes) {
		String query = "";
		String queryAdd = " OR ";
		
		if (geofenceTypes != null && geofenceTypes.size() > 0) {
			queryAdd = "";
			for (String geofenceType : geofenceTypes) {
				query = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(query, queryAdd, " geofence_type = '",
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
    
    /**
     * Sets one dispatch row, found by _id, back to Received and returns whether a row changed.
     */
    public final boolean unlockDispatchEntry(String recordId) {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.contentValuesOf("status", "Received");

        String whereClause = android.device.StringHelpers.wrapped("_id='", String.valueOf(recordId).replace("'", "''"), "'");
        if (baseAdapter.updateDb("files", values, whereClause, null) > 0) {
            return true;
        }

        return false;
    }
    
    /**
     * The first failure of a file starts the log with retry_count 1; later attempts go through
     * updateSendLog.
     */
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
    
    /**
     * Unlike the other pending queries, this one includes all seven pending types, locked ones
     * too.
     */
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
    
    /**
     * Returns the rows with a non-blank mobile id column, one row per id value, matching the
     * filters. Filters follow the same rules as in getExactLookupCursor. columnsToShow, when
     * given, limits the output to those columns of t1. Returns null only when the table does not
     * exist; a failed query gives an empty cursor instead.
     */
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
            
            // The separator is empty before the first filter and " AND " after it, so the filters
            // are ANDed without a leading AND.
            for (; keys.hasMoreElements();) {
                columnName = keys.nextElement();
                criteria = filterCriteria.get(columnName);

                if (criteria.equals("CHOOSE_ONE")) {
                    where = android.device.StringHelpers.joined(where, separator, columnName);
                } else if (columnName.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = android.device.StringHelpers.joined(where, separator, criteria);
                } else {
                	// Match the trimmed value, or a value ending in "$$" plus the criteria
                	sql = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilder(TextUtils2.appendReplaced(criteria, "'", "''", "') COLLATE NOCASE",
                			android.device.StringHelpers.newBuilder(" trim(", columnName, ") = trim('")), " OR substr(", columnName, ",length(", columnName)
                			.append(")-").append("$$".concat(criteria).length() - 1).append(")='")
                			.append("$$".concat(criteria).replace("'", "''")).append("' COLLATE NOCASE").toString();
                	
                    where = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(where, separator, "(", sql, ")");
                }
                separator = " AND ";
            }
        }

        // Rows whose id column is blank after trimming are always excluded, so the list has no
        // empty entries.
        if (!where.equals("")) {
            where = android.device.StringHelpers.concat(where, " AND trim(" , mobileIdColumnName , ") <> ''");
        } else {
            where = android.device.StringHelpers.wrapped("trim(", mobileIdColumnName,") <> ''");
        }

        android.device.StringHelpers.logInfo("getLookupAllCursor: WHERE: ", where, " sortType = ", lookupSortType, TAG);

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
                // In this branch Date_Created is written without a direction, so SQLite sorts it
                // ascending even when lookupSortType is DESC.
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
                    columns = android.device.StringHelpers.concat("t1.", element);
                } else {
                	columns = android.device.StringHelpers.joined(columns,", t1." ,element);
                }
            }
        }

        // Every branch above sets minColumn, so this check picks between the Date_Created and _id
        // forms of the same join.
        boolean isDateColumnExist = minColumn.equals("Date_Created");

        if (isDateColumnExist) {
            // Finds one record per mobile id: the inner query groups by the
            // mobile id and takes the min date_created, the join keeps the
            // records with that value.
            StringBuilder builder = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilder(android.device.StringHelpers.suffixed(android.device.StringHelpers.concat("SELECT DISTINCT ",
            		columns, "  FROM '", tableName, "' t1 "), " INNER JOIN "), " (SELECT ", mobileIdColumnName, " AS lookupCol,min(", minColumn);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendAll(") AS minval FROM '", tableName, "' WHERE ", where, builder);
            
            sql = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilder(android.device.StringHelpers.appendToString(builder,
            		" GROUP BY ", mobileIdColumnName, " ) t2"), " on t1.", minColumn, "=t2.minval and t1.", mobileIdColumnName)
            		.append("=t2.lookupCol").toString(), " WHERE ", where, " ORDER BY ", orderBy);

        } else {
            // Finds one record per mobile id: the inner query groups by the
            // mobile id and takes the min _id, the join keeps those records.
            StringBuilder builder = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilder(android.device.StringHelpers.suffixed(android.device.StringHelpers.concat("SELECT DISTINCT ",
            		columns, " FROM '", tableName, "' t1 "), " INNER JOIN "), " (SELECT ", mobileIdColumnName, " AS lookupCol,min(", minColumn);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendAll(") AS minval FROM '", tableName, "' WHERE ", where, builder);
            
            sql = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilder(android.device.StringHelpers.appendToString(builder,
            		" GROUP BY ", mobileIdColumnName, " ) t2"), " on t1.", minColumn, "=t2.minval and t1.", mobileIdColumnName)
            		.append("=t2.lookupCol").toString(), " WHERE ", where, " ORDER BY ", orderBy);
        }

        // A limit given by the caller is replaced by 50 while syncing; with no limit, no LIMIT is
        // added even during sync.
        if (limit != null && (!limit.equals(""))) {
            // Fewer records while syncing
        	if (AppConstants.isSyncing)
        		limit = "50";
        	
        	sql = android.device.StringHelpers.joined(sql, " LIMIT ", limit);
        }

        android.device.StringHelpers.logDebug("ZD #90099 - SQL: ", sql, TAG);

        // Query errors are printed, not thrown, and leave cursor null for the fallback below.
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
    
    /**
     * Returns every pending_locked row to pending, reversing lockPendingFiles.
     */
    public final void unlockPendingFiles() {
        ContentValues values = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.contentValuesOf("type", "pending");

        String whereClause = "type='pending_locked'";
        baseAdapter.updateDb("files", values, whereClause,
                null);
    }
    
	/**
	 * Grouping by project_id over form and form_pending rows gives one row per project, sorted by
	 * name ignoring case.
	 */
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
    	

	public static String PARAM_SUBMITTED_STATUS = "Submitted";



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
		// Example: a filter Region mapped to North, filterText ab and toBeginning false give "(
		// trim(Region) = trim('North') COLLATE NOCASE OR ...$$North...) AND trim(col) <> '' AND
		// col LIKE 'ab%' COLLATE NOCASE".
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

		// toBeginning true puts % before the text, so LIKE matches the text anywhere in the
		// column; false matches only values starting with it. The filter text is trimmed after its
		// quotes are doubled.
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
		// An empty or null direction defaults to ASC, as in the other lookup queries.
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
		// The join keeps one row per value of columnField, the one with the smallest minColumn,
		// which is Date_Created when the table has it and _id otherwise.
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
	
	/**
	 * Returns every pending_for_geofence_locked row to pending_for_geofence, reversing
	 * lockPendingForGeofenceFiles.
	 */
	public final void markPendingForGeofence() {
		ContentValues args = new ContentValues();
		args.put("type", "pending_for_geofence");
		baseAdapter.updateDb("files", args, "type='pending_for_geofence_locked'", null);
	}
	
	/**
	 * Writes only the first mobile row, the one fetchMobiles left the cursor on. The mobile table
	 * has no path column, so the file name given here is used.
	 */
	public final void backupMobileAccount() {
		if (!backupFlag) {
			Log.d("FileDbAdapter", "backupMobileAccountToFile DATABASE_BACKUP_FLAG:" + backupFlag);
			return;
		}
		String filename = StoragePaths.appPath + "mobile.db";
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
	
	/**
	 * Includes instances already marked as sending, so rows changed by markCompleteAsSending still
	 * appear here.
	 */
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
	
	/**
	 * Only instances not yet marked as sending; markCompleteAsSending changes them so the next
	 * call does not return them again.
	 */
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
		// Returns null when the table is absent. The id is compared as a quoted literal; SQLite
		// gives it the integer affinity of _id, so it still matches numerically. At most one row
		// comes back.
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
	
	/**
	 * Reads the caregiver id and name from the row whose path equals the first argument and copies
	 * them onto the row at instancePath. meta is rebuilt from the localized added word, the
	 * instance file's last-modified time and " by " plus the caregiver name, and the row is backed
	 * up when it changed.
	 */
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
	
	/**
	 * Skipped when backupFlag is off, and no file is written while KeyStoreCrypto.keyFileFlag is
	 * set. The empty file name works because getFileRecordById returns every column, including
	 * path, and exportCursorToFile names the file after that path. Example: a row with path
	 * /x/i/V/V.xml is written to /x/i/V/V.db.
	 */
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
		// Collects the geofences this record has exited, excludes them, and returns the largest
		// send_dispatch_after among the record's remaining geofences. Example: geofences A with 5
		// and B with 10, with B exited, give 5. Returns 0 when no value is found.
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
						// The exclusions are ANDed: a geofence must differ from every exited key.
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

	/**
	 * Stores the edit flag and refreshes createdate to now for one row by _id.
	 */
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
	
	/**
	 * Lists the distinct caregivers of backup rows sorted by name. A non-empty formKeyLike keeps
	 * only backups whose form_key belongs to a form whose name contains that text, ignoring case.
	 */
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

	/**
	 * Returns a file's modify rows oldest first, or all modify rows when the id is zero or less.
	 */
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
	
	/**
	 * Stores the bulk signature flag on the row at this path and backs the row up when it changed.
	 */
	public final void updateBulkSignatureStatus(String path, String bulkSignature) {
        ContentValues args = new ContentValues();        
        Log.i("FileDbAdapter", "updateBulkSignatureStatus " + path + "," + bulkSignature);
        args.put("bulk_signature", bulkSignature);
        int rows = baseAdapter.updateDb("files", args, "path='" + path.replace("'", "''") + "'", null);
        if (rows > 0) {
    		backupRecordByPath(new File(path).getAbsolutePath());
        }
	}
	
	/**
	 * Drops every table whose name ends in _decrypted or _org. The Java check is needed because _
	 * in LIKE matches any single character: LIKE '%_org' also matches aborg, which endsWith
	 * rejects, so that table is kept. Errors are ignored.
	 */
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
		// Returns one row with one column per entry of daysBeforeArray: the first element is a
		// number of days and the second is the column alias. Each column is 1 when some backup row
		// has a createdate after that many days ago, and 0 otherwise. Example:
		// {{"7","week"},{"30","month"}} gives the columns week and month. A non-numeric day count
		// throws. An empty array returns null.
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
				// A comma is added before every expression except the first, detected by sqlTemp
				// still equalling SELECT DISTINCT.
				if (!sqlDistinct.equals(sqlTemp)) { 
					sqlTemp += ",";
				}
				daysBefore = Integer.valueOf(daysBeforeArray[i][0]);
				// setDate with a day below 1 rolls back into the previous month, so subtracting
				// more days than the current day of month still gives the right calendar date.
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
		// Returns the notice rows with this key, already on the first row; a null key becomes the
		// text null.
		Cursor cursor;
		String whereClause = "noticeKey='" + String.valueOf(noticeKey).replace("'", "''") + "'";
		cursor = baseAdapter.queryDb(true, "notices", null, whereClause, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Updates every row with this key: meta uses the saved word because the status passed is
	 * incomplete, and createdate is set from the given date.
	 */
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
		// Deletes files rows whose file is gone, or is unreadable while the app root folder
		// exists. Then it appends a startup report to the start log, listing the files under the
		// app folder and internal storage, and deletes the files in the temp folder. Returns at
		// once when external storage is not mounted.
		Log.i("FileDbAdapter", "cleanFiles ctx:" + context);
		AppUtils.instance.elapsedTimer.start("cleanFiles");

		if (!FileUtils.isExternalStorageMounted()) {
			return;
		}
				
		String[] columnsToReturn = { "_id", "path", "hash", "type", "status" };
		// form_pending and the three pending_ kinds are left out because their paths are synthetic
		// text, not files, as createPendingForm and createPendingRecord show. Received rows are
		// left out too.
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

			// A fresh cursor starts before the first row, so moveToNext visits every row, the
			// first one included.
			while (cursor.moveToNext()) {
				String strPath = cursor.getString(cursor.getColumnIndex("path"));
				
				File fileAppRoot = new File(StoragePaths.appPath);
				File fileObj = new File(strPath);

				boolean isReadable = FileUtils.isReadable(strPath);

				logStr += "\ncleanFiles record entry:" + strPath + ", isReadable:" + isReadable;
				// fileAppRoot.exists() keeps an unreadable file's row when the whole app folder is
				// absent, so an unreadable row is removed only while the app folder is present.
				if (!fileObj.exists() || (!isReadable && fileAppRoot.exists())) {
					logStr += "\ncleanFiles delete record entry:" + strPath + ", " + deleteFileByPath(strPath) + ", exists:" + fileObj.exists() + ", isReadable:" + isReadable;
				}
			}
			
			cursor.close();
		}

		Log.d("FileDbAdapter", "cleanFiles logStr:" + logStr);

		BufferedWriter buf = null;
		
		try {
			if (!FileUtils.isExternalStorageMounted()) {
				return;
			}
			String logFilename = StoragePaths.startLogPath;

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
			// Each start adds one line with the time, the app version name, the OS release and the
			// process id, then the cleanup log built above.
			buf.write("Date: " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date().getTime()) + ", "
					+ "Version ExampleForms: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ", "
					+ "Version OS: " + Build.VERSION.RELEASE + ", " + "ID: " + android.os.Process.myPid());
			buf.newLine();
			buf.write(logStr);
			
			ArrayList fileList = FileUtils.listAllFilePaths(StoragePaths.appPath);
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
			fileList = FileUtils.listAllFilePaths(StoragePaths.internalRoot);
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
			fileList = FileUtils.listAllFilePaths(StoragePaths.tempDir);
			// Files in the temp folder are deleted, and each deletion result is written to the
			// log; folders are only logged.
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
		AppUtils.instance.elapsedTimer.end();
	}






	

	/**
	 * Closes through baseAdapter when one exists; the memory database is not touched.
	 */
	public void close2() {
		if (baseAdapter != null) {
			baseAdapter.close2();
		}
	}

	/**
	 * Passes release to baseAdapter when one exists.
	 */
	public void release() {
		if (baseAdapter != null ) {
			baseAdapter.release();
		}
	}

	/**
	 * This version only prints a line and returns 0; the final methods call updateDb on
	 * baseAdapter.
	 */
	public int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
	 System.out.println("updateDb from abstract");	
	return 0;
	};



	/**
	 * Updates the existing row with this _id rather than inserting one: it points the row to the
	 * dispatch file with a fresh hash and display name and an empty status. meta therefore starts
	 * with the added word.
	 */
	public final void insertDispatchFile(String _id, String path) {
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("hash", FileUtils.computeMd5(file));
		values.put("type", "dispatch");
		values.put("status", "");
		values.put("display", buildDisplayName(file.getAbsolutePath(), "dispatch"));
		values.put("meta", buildMetaValue(file.lastModified(), ""));

		String where = "_id=?";

		baseAdapter.updateDb("files", values, where, new String[] { String.valueOf(_id) });
	}

	/**
	 * Updates the row at this path to a dispatch row with the given status, a fresh hash, meta and
	 * createdate.
	 */
	public final void insertDispatchStatusFile(String path, String status) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("hash", FileUtils.computeMd5(file));
		values.put("status", status);
		values.put("type", "dispatch");
		values.put("meta", buildMetaValue(new Date().getTime(), status));
		values.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
		String where = "path='" + path.replace("'", "''") + "'";

		baseAdapter.updateDb("files", values, where, null);
	}

	// Removes the records of the given type whose path is set and whose file is gone (sent or
	// deleted), while the storage root exists
	public final void cleanFilesByType(Context context, String type) {
		Log.i("FileDbAdapter", "cleanFilesByType ctx:" + context + ", type:" + type);
		if (!FileUtils.isExternalStorageMounted()) {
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
				File rootDir = new File(StoragePaths.appPath);
				boolean deleted;
				// A row with an empty path is kept, and rootDir.exists() keeps every row when the
				// app folder itself is absent.
				if (!TextUtils.isEmpty(path) && rootDir.exists() && !new File(path).exists()) {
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
	 * createdate holds the same 14-digit form the other inserts use, so getColumnList's
	 * "createdate ASC" follows time order. meta keeps the readable text. hash and display are a
	 * single space.
	 */
	public final long insertReceivedDispatch(String path, String project_id, String project_name, String form_id,
			String form_name, String form_key, String sms_key) {
		// create an entry
		ContentValues values = new ContentValues();
		// The path is stored as given, not made absolute. Returns -1 when insertRecord throws.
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
		values.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

		long id = -1;
		try {
			id = baseAdapter.insertRecord("files", null, values);
		} catch (Exception ex) {
			Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + ex);
		}

		return id;
	}

	/**
	 * Stores the formKey argument in form_id and formVersion in form_key. For customer-branded
	 * apps the caregiver id and the stored caregiver name are added. A successful insert is backed
	 * up. Returns the new id, or -1 when insertRecord throws.
	 */
	public final long insertFile2(String path, String type, String status, String projectKey, String projectName,
                                  String formKey, String formName, String formVersion, String formRecordName) {
		// create an entry
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("type", type);
		values.put("status", status);
		values.put("hash", FileUtils.computeMd5(file));
		values.put("display", buildDisplayName(file.getAbsolutePath(), type));
		values.put("meta", buildMetaValue(file.lastModified(), status));
		values.put("project_id", projectKey);
		values.put("project_name", projectName);
		values.put("form_id", formKey);
		values.put("form_name", formName);
		values.put("form_key", formVersion);
		values.put("sms_key", "");
		values.put("form_record_name", formRecordName);
		if(AppUtils.isCustomerBrandedApp(context)) {
			values.put("caregiver_id", AppUtils.getCaregiverId(context));
			SharedPreferences pref = context.getSharedPreferences("CAREGIVERNAME", Context.MODE_PRIVATE);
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
		
		if(id != -1L) {
			backupRecord( id );
		}

		return id;
	}

		/**
		 * Inserts an available form row with a hash and display name and the version and record
		 * name, and backs it up on success. No createdate is set.
		 */
		public final void insertFormFile(String path, String form_id, String form_name, String project_id,
			String project_name, String form_key, String form_version, String form_record_name) {
		// create an entry
		
		File file = new File( path );

		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		values.put("type", "form");
		values.put("status", "available");
		values.put("hash", FileUtils.computeMd5(file));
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
	 * Returns one files row by _id with its basic columns and req_completed, already on the first
	 * row.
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

	/**
	 * Selects every column, so backupRecord's export contains the full row, path included.
	 */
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
	 * Lists complete and incomplete instances. Role ids 5501 and 5506 see every caregiver's rows,
	 * and other roles only their own caregiver id from preferences. The project, form id and form
	 * key filters apply only when project_id is not null.
	 */
	public final Cursor queryFilesByProjectForm(String sortOrder, String project_id, String form_id, String form_key) {
		Cursor mCursor = null;
		String condition = "";
		String caregiverId = AppUtils.getCaregiverId(context);
		SharedPreferences pref = context.getSharedPreferences("ROLEID", Context.MODE_PRIVATE);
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
			// The tab characters inside the literal are only whitespace to SQLite.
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
	 * With names given, returns the distinct names of forms whose name contains any of them,
	 * ignoring case, and which have backup rows, sorted by name.
	 */
	public final Cursor queryBackupFormNames(String[] formNames) {
		String filter;
		if (formNames.length > 0) {
			String nameFilter = "(";
			for (String formName : formNames) {
				if (!nameFilter.equals("(")) {
					nameFilter = nameFilter.concat(" OR ");
				}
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
		sql = sql + " WHERE type='backup'" + " ORDER BY t2.form_name";

		Log.i("FileDbAdapter", "fetchNorthwindFormName sql:" + sql);
		Cursor mCursor = baseAdapter.rawQueryDb(sql);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Returns backup rows, optionally limited to forms whose name contains formName, to one
	 * caregiver, to rows created in the last days days, and excluding rows marked edited_sent.
	 * Rows with a null flag are kept. orderBy must not be null; an empty string means no ORDER BY.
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
		sql = sql + " WHERE type='backup'";

		if (caregiverId != null && !caregiverId.equals("")) {
			sql = sql + " AND caregiver_id='" + caregiverId.replace("'", "''") + "'";
		}
		if (days > 0) {
			// The cutoff uses the same 14-digit pattern as createdate, so text comparison follows
			// time order.
			sql = sql + " AND createdate > '" + format.format(date) + "'";
		}
		if (excludeEditedSent) {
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

	/**
	 * Returns id and path of every instance and backup row, already on the first row.
	 */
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
	 * Matches dispatch and draft rows by project, form and key, already on the first row.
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

	/**
	 * Matches rows of any type with this key, already on the first row.
	 */
	public final Cursor queryFilesBySmsKey(String sms_key) {
		Cursor mCursor = null;
		String condition = "sms_key=?";

		mCursor = baseAdapter.queryDb(true, "files", new String[] { "_id", "path", "hash", "type", "status", "display", "meta", "project_id", "project_name", "form_id", "form_name" }, condition, new String[] { String.valueOf(sms_key) }, null, null,
				null);

		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Returns the project ids of rows with this form key and exact project name.
	 */
	public final Cursor getProjectIdByFormKey(String form_key, String project_name) {
		String[] columns = { "project_id" };
		String filter = "form_key=? AND project_name=?";
		Cursor mCursor = null;

		mCursor = baseAdapter.queryDb(true, "files", columns, filter, new String[] { String.valueOf(form_key), String.valueOf(project_name) }, null, null, null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Returns notices not yet dismissed, in display order.
	 */
	public final Cursor getUndismissedNotices() {
		Cursor mCursor = null;

		mCursor = baseAdapter.queryDb(true, "notices", null, "dismissed=0", null, null, "dispIndex ASC", null);

		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	/**
	 * Returns a record's notifications not yet dismissed, oldest first.
	 */
	public final Cursor getNotificationByRecordKey(String recordKey) {
		Cursor mCursor = null;
		mCursor = baseAdapter.queryDb(true, "notification", null, "dismissed=0 AND recordKey=?", new String[] { String.valueOf(recordKey) }, null, "_id ASC", null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Returns at most one Received dispatch row, the one with the smallest createdate; a non-empty
	 * argument restricts the match to the row with that _id.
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
	 * Binds projectKey to project_id, formKey to form_id and versionCode to form_key. Returns an
	 * empty string when no form row matches.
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
	 * Matches by file id when it is positive, otherwise by path, like the other send_log methods.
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
	 * Returns at most one row with this record_key, from the memory copy when it exists; null when
	 * the table is absent.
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
	 * instr(?, record_key) is non-zero when the row's key appears inside the given text. Example:
	 * the text K1,K2 matches rows keyed K1 or K2, and also a row keyed K, since K occurs inside
	 * it.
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
	 * dispatch_status is created only when absent; older tables get file_id, form_name and
	 * arg_value through createTables.
	 */
	public final void createDispatchStatusTable() {
		String sqlStr = "create table dispatch_status(_id integer primary key autoincrement, path text, action text, record_key text, status text, fieldName text, mobile_unit_key text, send_status text, custom_status text, file_id integer, form_name text, arg_value text);";

		if (!isTableExists("dispatch_status")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createDispatchStatusTable sqlStr:" + sqlStr);
		}
	}

	/**
	 * Links a dispatch_status row to its files row; getDispatchStatusDataList then selects by
	 * file_id.
	 */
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

	/**
	 * The boolean is stored as 1 or 0. Every geofence with this name and record key gets both
	 * values.
	 */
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

	/**
	 * enter_geofence names its key column geofenceKey, unlike exited_geofence.
	 */
	public final void createEnterGeofenceTable() {
		String sqlStr = "create table enter_geofence(_id integer primary key autoincrement, date text, geofenceKey text, geofenceName text);";

		if (!isTableExists("enter_geofence")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createEnterGeofenceTable sqlStr:" + sqlStr);
		}
	}

	/**
	 * exited_geofence uses geofence_key and record_key; getMaxSendDispatchAfter reads it to skip
	 * exited geofences.
	 */
	public final void createExitGeofenceTable() {
		String sqlStr = "create table exited_geofence(_id integer primary key autoincrement, date text, geofence_key text, record_key text);";

		if (!isTableExists("exited_geofence")) {
			baseAdapter.execSql(sqlStr);
			Log.i("FileDbAdapter", "createExitGeofenceTable sqlStr:" + sqlStr);
		}
	}

	/**
	 * Sets the ordering number that fetchFormByProjectKey sorts by, on the row at this path, and
	 * backs it up when it changed.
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
	 * Sets the ordering number on all rows of the form, with no backup.
	 */
	public final void updateCustomSeqNoByForm(String project_id, String form_id, String form_key, String custom_seq_no) {
		ContentValues values = new ContentValues();
		String where = "project_id=? and form_id=? and form_key=?";
		String[] whereArgs = { String.valueOf(project_id), String.valueOf(form_id), String.valueOf(form_key) };
		values.put("custom_seq_no", custom_seq_no);
		baseAdapter.updateDb("files", values, where, whereArgs);
	}

	/**
	 * With a key, the dispatch_invisible rows of that mobile key become dispatch again, reversing
	 * markDispatchInvisible.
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
	 * Hides every dispatch row by changing its type, so the dispatch queries stop returning them.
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
	 * Returns the sessions still waiting for delivery, sorted by form_key. Each element is a
	 * String array: session_id, instance_path, data_name, form_key, push_json, currency. The list
	 * is empty when the table does not exist.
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
	 * Returns a cursor on the session's row, which the caller must close, or null after closing an
	 * empty cursor.
	 */
	public final android.database.Cursor getStripeCheckoutBySession(String sessionId) {
		android.database.Cursor cursor = baseAdapter.queryDb(false, "stripe_checkout",
			null, "session_id=?", new String[] { sessionId }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) return cursor;
		if (cursor != null) cursor.close();
		return null;
	}

	/**
	 * Each element holds session_id, data_name, payment_status and status, in that order.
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



    /**
     * Computes a sum or count over a lookup table's rows that pass the filters and whose groupBy
     * column is non-blank, or equals lookupTitle when one is given. Filters follow the same rules
     * as the lookup cursors. Returns null when the table does not exist.
     */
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
                // A non-CHOOSE_ONE filter matches the trimmed value, ignoring case; strSub below
                // covers values stored with a $$ prefix.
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
            // For a sum, hour:minute text is added as hours and minutes. substr(col, 0, instr)
            // gives the part before the colon, because a start of 0 returns one character fewer.
            // Example: 1:50 and 0:20 give hours 1 and minutes 70; 70/60 adds 1 hour and 70-60
            // leaves 10, so the result is 2:10. Plain numbers are added directly. With isPickup
            // the column is returned as is.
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
            // A count ignores blank values.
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

    /**
     * Updates the row at this path to a complete or incomplete instance. A non-empty instanceName
     * goes into sms_key, and no backup is written.
     */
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

    /**
     * geofence_pending_record holds record keys with a status; it is created only when absent.
     */
    public final void createGeofencePendingTable() {
        if (!isTableExists("geofence_pending_record")) {
            baseAdapter.execSql("create table geofence_pending_record (_id integer primary key autoincrement," +
                    "record_key text " +
                    ",status text" +
                    ");");
        }
    }

    /**
     * Returns rows of one type and status, oldest first, optionally with one of the given review
     * statuses. A null entry stands for no review status. Example: {"approved", null} adds "AND (
     * review_status='approved' OR review_status IS NULL OR review_status='' )".
     */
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

    /**
     * With isPickup, every row passing the filters is returned. Otherwise one row per non-blank
     * groupBy value is kept, the one with the smallest Date_Created, or _id when the table lacks
     * that column. Returns null when the table does not exist.
     */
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

    /**
     * Despite the parameter name, the row is matched by path.
     */
    public final boolean updateFileType2(String id, String type) {
        ContentValues updatevalues = new ContentValues();
        updatevalues.put("type", type);
        String strCondition = "path='" + id.replace("'", "''") + "'";
        return baseAdapter.updateDb("files", updatevalues, strCondition, null) > 0;
    }

    /**
     * The first element holds the column names and the rest hold rows. Extra values beyond the
     * names are logged and dropped. An out-of-memory error skips that row, and any other exception
     * stops the loop. Returns true when any insert returned without throwing, and false for a list
     * with only the names.
     */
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
                    // Doubled double quotes become one, as in updateLookupRecord.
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

    /**
     * The eleventh and twelfth columns are _id placeholders when the flags are off, so every
     * branch returns seventeen columns in a fixed position order.
     */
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

            // With no path the row is found by hash alone, which refreshFormFiles and
            // deleteOrphanFiles use to spot files with the same content.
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

    /**
     * Returns the SQLite library version as text, or an empty string when no cursor comes back.
     */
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

    /**
     * Like insertFile with path, status and instance name, but stores the instance name in
     * form_name and backs up the row when it changed.
     */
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
        // An empty column list leaves any existing table as it is.
        if (lines.length == 0) {
            return;
        }
        try {
            // The existing table and all its rows are dropped first, so the new schema follows the
            // header exactly.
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

    /**
     * Returns the form rows of one project and form key, moved to the first row only when some
     * exist.
     */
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

    /**
     * This version only prints a line and returns 0; the final methods call insertRecord on
     * baseAdapter.
     */
    public long insertRecord(String tableName, String s, ContentValues initialValues) {
        System.out.println("insertDb from abstract");
        return 0;
    }

    /**
     * Sets a new path on one row by _id; returns whether a row changed.
     */
    public final boolean updatePathById(String id, String path) {
        ContentValues updatevalues = new ContentValues();
        updatevalues.put("path", path);
        String strCondition = "_id='" + id + "'";
        return baseAdapter.updateDb("files", updatevalues, strCondition, null) > 0;
    }

    /**
     * Leaves context and baseAdapter null, so the final methods cannot be used on an object built
     * this way.
     */
    public FileDbAdapter() {
    }

	/** File name of the app database under the context's databases folder. */
	public static final String DATABASE_NAME = "data";

	/** Whether an adapter keeps one transaction open from open() to close (off, as MainMenuActivity logs). */
	public static final boolean TRANSACTION_FLAG = false;

	/** Set once createTables has run for this process. */
	public static boolean tablesChecked;

	/**
	 * Creates the tables that are made on demand rather than by the open helper, and adds the
	 * columns the code writes that their create statements lack.
	 */
	public final void createTables() {
		createModifyDataTable();
		createSendLogTable();
		createStatusToGpsTable();
		createDispatchStatusTable();
		createEnterGeofenceTable();
		createExitGeofenceTable();
		createGeofencePendingTable();
		createStripeCheckoutTable();
		// dispatch_status, status_to_gps and modify_data tables created before these columns
		// existed get them here; addColumn does nothing for a column that is already present.
		for (String column : new String[] {"file_id", "form_name", "arg_value"}) {
			addColumn("dispatch_status", column);
		}
		addColumn("status_to_gps", "file_id");
		for (String column : new String[] {"file_id", "form_name", "path", "modifyAddImages", "modifyImages"}) {
			addColumn("modify_data", column);
		}
	}

	/** Opens the app database once, which creates any table that is missing. */
	public static void checkAndCreateDb() {
		// tablesChecked is reset so this open runs createTables even if an earlier open in the
		// process already did.
		FileDbAdapter fda = new FileDbAdapter(App.instance);
		tablesChecked = false;
		fda.open();
		fda.close2();
	}

	/**
	 * Deletes one files row by _id and returns whether a row was removed.
	 */
	public final boolean deleteFile(long id) {
		int count = baseAdapter.deleteDb("files", "_id=?", new String[] {String.valueOf(id)});
		Log.i("FileDbAdapter", "deleteFile id:" + id + ", count:" + count);
		return count > 0;
	}

	/**
	 * Deletes the rows whose path equals this text exactly.
	 */
	public final boolean deleteFileByPath(String path) {
		int count = baseAdapter.deleteDb("files", "path=?", new String[] {path});
		Log.i("FileDbAdapter", "deleteFileByPath " + path + ", count:" + count);
		return count > 0;
	}

	/**
	 * Sets the status of the record at path; a non-empty smsKey (the key the server gave the
	 * record) is stored with it.
	 */
	public final boolean updateFileStatus(String path, String status, String smsKey) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		if (smsKey != null && smsKey.length() > 0) {
			values.put("sms_key", smsKey);
		}
		return baseAdapter.updateDb("files", values, "path=?", new String[] {path}) > 0;
	}

	/** Sets a received record's status to complete by its record key. */
	public final boolean updateCompleteStatus(String recordKey) {
		ContentValues values = new ContentValues();
		values.put("status", "complete");
		return baseAdapter.updateDb("files", values, "sms_key=?", new String[] {recordKey}) > 0;
	}

	/** Dispatch status rows of one record, on their first row. */
	public final Cursor queryDispatchFiles(String recordKey) {
		Cursor cursor = baseAdapter.queryDb(false, "dispatch_status", null, "record_key=?", new String[] {recordKey}, null, "_id ASC", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Returns the dispatch_status rows linked to one file, oldest first.
	 */
	public final Cursor getDispatchStatusDataList(long fileId) {
		Cursor cursor = baseAdapter.queryDb(false, "dispatch_status", null, "file_id=" + fileId, null, null, "_id ASC", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/** Removes a dispatched record's entry (type dispatch) and its dispatch status rows. */
	public final void deleteDispatch(String recordKey) {
		deleteDispatchStatusDataByRecordKey(recordKey);
		int count = baseAdapter.deleteDb("files", "sms_key=? AND type='dispatch'", new String[] {recordKey});
		Log.i("FileDbAdapter", "deleteDispatch " + recordKey + ", count:" + count);
	}

	/**
	 * Returns the dispatch row with this key, already on the first row.
	 */
	public final Cursor fetchDispatchBySmsKey(String smsKey) {
		Cursor cursor = baseAdapter.queryDb(false, "files", null, "sms_key=? AND type='dispatch'", new String[] {smsKey}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Form and form_pending rows are excluded, so only record rows with this key come back.
	 */
	public final Cursor fetchInstanceBySmsKey(String smsKey) {
		Cursor cursor = baseAdapter.queryDb(false, "files", null, "sms_key=? AND type<>'form' AND type<>'form_pending'", new String[] {smsKey}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Removes the rows of forms the server no longer lists (newForms entries hold the project id
	 * at 0 and the form id at 1) and adds their paths, relative to the app folder, to paths.
	 */
	public final void findFormsToDelete(ArrayList<String[]> newForms, ArrayList paths) {
		// Matches form rows against the server list by project id and form id. Ids are gathered
		// first and deleted only after the cursor is closed, so no rows are removed while the
		// cursor is still being read. A path may be added to the list more than once.
		Cursor cursor = queryFilesByTypeAndStatus("form", null, null);
		if (cursor == null) {
			return;
		}
		ArrayList<String> ids = new ArrayList<String>();
		try {
			while (!cursor.isAfterLast()) {
				String projectId = cursor.getString(cursor.getColumnIndex("project_id"));
				String formId = cursor.getString(cursor.getColumnIndex("form_id"));
				boolean listed = false;
				for (String[] form : newForms) {
					if (form[0].equals(projectId) && form[1].equals(formId)) {
						listed = true;
						break;
					}
				}
				if (!listed) {
					ids.add(cursor.getString(cursor.getColumnIndex("_id")));
					paths.add(relativePath(cursor.getString(cursor.getColumnIndex("path"))));
				}
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		for (String id : ids) {
			deleteFile(Long.parseLong(id));
		}
	}

	/**
	 * Removes the rows whose file no longer exists on storage and adds their paths, relative to
	 * the app folder, to paths.
	 */
	public final void findFilesToDelete(ArrayList paths) {
		// Rows with a null path are deleted but not added to paths; the other paths are added once
		// each.
		Cursor cursor = baseAdapter.queryDb(false, "files", new String[] {"_id", "path"}, null, null, null, null, null);
		if (cursor == null) {
			return;
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				if (path == null || !new File(path).exists()) {
					ids.add(cursor.getLong(0));
					if (path != null && !paths.contains(relativePath(path))) {
						paths.add(relativePath(path));
					}
				}
			}
		} finally {
			cursor.close();
		}
		for (Long id : ids) {
			deleteFile(id);
		}
	}

	/**
	 * Example: with appPath /s/app/, /s/app/forms/a.xml becomes forms/a.xml; a path outside the
	 * app folder is returned unchanged.
	 */
	private static String relativePath(String path) {
		String root = StoragePaths.appPath;
		return root != null && path.startsWith(root) ? path.substring(root.length()) : path;
	}

	/**
	 * Returns the highest _id in files, or 0 when the cursor is null or has no row.
	 */
	public final int getMaxFileId() {
		Cursor cursor = baseAdapter.rawQueryDb("select max(_id) from files");
		int id = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}
}
