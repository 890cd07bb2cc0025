package org.raltalor.collect.android.database;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RestoreDatabaseActivity;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import org.raltalor.collect.android.utilities.FileUtils;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileDbAdapter {
	private static final String t = "FileDbAdapter";
	/**
	 * Default labels, overwritten with localized strings by buildMetaValue.
	 */
	public static String addedStatus = "Added";
	public static String submittedStatus = "Submitted";
	public static String statusSaved = "Saved";
	public Context appContext;
	public FileDbAdapter dbAdapter;
	public static SQLiteDatabase ggDb;
	public static boolean backupChecked;
	public static boolean backupFlag;


	public final Cursor fetchPendingFormsByProjectId(String projectId) {
		String[] cols = new String[] {"type", "project_id", "project_name", "form_id", "form_name"};
		String where = "project_id=? and type='form_pending'";
		Cursor cursor = this.dbAdapter.queryDb(true, "files", cols, where, new String[] {projectId}, null, "form_name COLLATE NOCASE", null);
		// The cursor is moved to the first row so callers can read it directly; a null cursor is
		// returned as is.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final boolean updateStripeCheckoutStatus(long statusAt, String sessionId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("status_at", statusAt);
		values.put("notified", 1);
		// Only rows with notified=0 match, and the update sets notified to 1, so the first call
		// for a session wins and any repeat finds nothing and returns false.
		String clause = "session_id=? and notified=0";
		String[] params = new String[]{sessionId};
		return this.dbAdapter.updateDb("stripe_checkout", values, clause, params) > 0;
	}
	
	public final void updateSendLog(long fileId, String filePath, String errorCode, int retryCount) {
		Log.i(t, "updateSendLog fileId: " + fileId + " filePath: " + filePath + " errorCode: " + errorCode + " retryCount: " + retryCount);
		String where;
		String[] whereArgs = null;
		// A positive id selects by file_id. Otherwise the row is matched by path through a bound
		// argument.
		if (fileId > 0L) {
			where = android.device.a.c(fileId, "file_id=");
		} else {
			where = "file_path=?";
			whereArgs = new String[] {filePath};
		}

		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("file_path", filePath);
		values.put("last_error_code", errorCode);
		values.put("retry_count", retryCount);
		this.dbAdapter.updateDb("send_log", values, where, whereArgs);
	}

	public final boolean hasFileById(long fileId) {
         String where = "_id='" + fileId + "'";
         int count = this.dbAdapter.deleteDb("files", where, null);
         return count > 0;
     }

	public final Cursor fetchProjectsByProjectId(String projectId) {
	      String[] cols = new String[] {"_id", "project_id", "project_name"};
	      String where = "project_id=? AND (type='form' OR type='form_pending')";
	      // Grouping by project_id gives one row per project even when it has many forms.
	      Cursor cursor = this.dbAdapter.queryDb(true, "files", cols, where, new String[] {projectId}, "project_id", "project_name COLLATE NOCASE", null);
	      if (cursor != null) {
	    	  cursor.moveToFirst();
	    	  Log.i(t, "fetchProjectsByProjectID. Count =  " + cursor.getCount());
	      } else {
	    	  Log.i(t, "fetchProjectsByProjectID. Count =  0");
	      }
	      return cursor;
	 }

	public void open() {
		waitForTransaction2();
		this.dbAdapter.open();
		// In-memory database kept alongside the main one
		try {
			// The in-memory database is static and shared by every adapter. It is created once; if
			// creation fails it stays null and the next open tries again.
			if (ggDb == null) {
				ggDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void updateSequenceAndScheduleSubmitDate(String filePath, String sequence, String scheduleSubmitDate) {
		ContentValues values = new ContentValues();
		Log.i(t, "updateSequenceAndScheduleSubmitDate " + filePath + ",sequence: " + sequence + " scheduleSubmitDate: " + scheduleSubmitDate);
		values.put("sequence", sequence);
		values.put("schedule_submit_date", scheduleSubmitDate);
		// Single quotes are doubled so the path stays inside the SQL literal, e.g. it's.xml
		// becomes 'it''s.xml'.
		String escapedPath = filePath.replace("'", "''");
        String where = "path='" + escapedPath + "'";
        this.dbAdapter.updateDb("files", values, where, null);
	}

	public final boolean hasFileByPath(String filePath) {
		String escaped = filePath.replace("'", "''");
		String where = "path='" + escaped + "'";
		int count = this.dbAdapter.deleteDb("files", where, null);
		return count > 0;
	}

	public final Cursor fetchProjectsByProjectName(String projectName) {
		Log.i(t, "fetchProjectsByProjectName. projectName = " + projectName);
		String[] cols = new String[] {"_id", "project_id", "project_name"};
		String where = "project_name=? COLLATE NOCASE AND (type='form' OR type='form_pending')";
		// The name comparison ignores case, and the result is still one row per project_id.
		Cursor cursor = this.dbAdapter.queryDb(true, "files", cols, where, new String[] {projectName}, "project_id", "project_name COLLATE NOCASE", null);
		if (cursor != null) {
			cursor.moveToFirst();
			Log.i(t, "fetchProjectsByProjectName. Count =  " + cursor.getCount());
		} else {
			Log.i(t, "fetchProjectsByProjectName. Count =  0");
		}
		return cursor;
	}

	public void openReadOnly() {
		try {
			waitForTransaction2();
			this.dbAdapter.openReadOnly();
			try {
				if (ggDb == null) {
					ggDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (Exception ex) {
			// The first failure gets exactly one retry. If that also fails, the restore screen is
			// launched from a new thread rather than the calling one.
			Log.e(t, "openReadOnly Exception!");
			ex.printStackTrace();

			try {
				waitForTransaction2();
				Log.i(t, "openReadOnly 2nd time");
				this.dbAdapter.openReadOnly();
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

	public final void updateSmsKey(String path, String smsKey) {
		ContentValues values = new ContentValues();
		values.put("sms_key", smsKey);
		// createdate is written as 14 digits, from year down to seconds, so text order matches
		// time order.
		values.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(new Date().getTime())));

		String escapedPath = path.replace("'", "''");
		String where = "path='" + escapedPath + "'";
		int rows = this.dbAdapter.updateDb("files", values, where, null);
		// The record is backed up only when a row actually changed.
		if (rows > 0) {
			this.backupRecordByPath(new File(path).getAbsolutePath());
		}
	}

	public final void deleteFileBySmsKey(String smsKey) {
		// The key is quoted into the clause with single quotes doubled, as for paths.
		String where = "sms_key='" + smsKey.replace("'", "''") + "'";
		int result = this.dbAdapter.deleteDb("files", where, null);
		boolean success = result > 0;
		Log.i(t, "deleteFileBySmsKey " + smsKey + " , ret:" + success);
	}

	public final Cursor fetchFormRecords(String projectId, String formId, String formKey) {
		String[] columns = new String[] {"form_record_name", "form_name"};
		String where = "project_id=? and form_id=? and form_key=? and type='form'";
		Cursor cursor = this.dbAdapter.queryDb(true, "files", columns, where, new String[] {projectId, formId, formKey}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public final void openRestoreDBActivity() {
		// Nothing is launched unless backupFlag is set; the call only logs.
		if (!backupFlag) {
			com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("openRestoreDBActivity DATABASE_BACKUP_FLAG:"), backupFlag, t);
			return;
		}
		Context context = this.appContext;
		Intent intent = new Intent(context.getApplicationContext(), RestoreDatabaseActivity.class);
		// The intent is started from the application context, which Android only allows with
		// FLAG_ACTIVITY_NEW_TASK. A calling activity is then finished so it is not left over the
		// broken database.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	public final void deleteNotice(String noticeKey) {
		String where = "noticeKey=?";
		this.dbAdapter.deleteDb("notices", where, new String[] {noticeKey});
	}

	public final void updateStartEndTime(String filePath, String startTime, String endTime) {
		ContentValues values = new ContentValues();
		Log.i(t, "updateStartEndTime " + filePath + ",startTime: " + startTime + ", endTime: " + endTime);
		values.put("start_time", startTime);
		values.put("end_time", endTime);
		String escaped = filePath.replace("'", "''");
		String where = "path='" + escaped + "'";
		this.dbAdapter.updateDb("files", values, where, null);
	}
	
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
        		 // Builds one placeholder per key joined by OR, e.g. three keys give "geofence_key
        		 // = ? OR geofence_key = ? OR geofence_key = ?", with the list as the arguments in
        		 // the same order. An empty list leaves the condition empty and the arguments
        		 // null.
        		 condition = condition + suffix + "geofence_key = ?";
        		 suffix = " OR ";
        	 }
        	 conditionArgs = arrayList.toArray(new String[0]);
         }

         Log.i(t, "deleteGeofenceData: condition: " + condition);
         int res = this.dbAdapter.deleteDb("geofence", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: geofence: " + res);
         res = this.dbAdapter.deleteDb("geofence_event", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: geofence_event: " + res);
         res = this.dbAdapter.deleteDb("exited_geofence", condition, conditionArgs);
         Log.i(t, "deleteGeofenceData: exited_geofence: " + res);
         // enter_geofence names its column geofenceKey, so every occurrence in the condition is
         // renamed; the arguments stay the same.
         res = this.dbAdapter.deleteDb("enter_geofence", condition.replace("geofence_key", "geofenceKey"), conditionArgs);
         Log.i(t, "deleteGeofenceData: enter_geofence: " + res);
         return;
     }

	 public final Cursor fetchReviewStatuses(String type, String status) {
			String[] columns = new String[] {"review_status"};
			String clause = "type=? and status=?";
			// Grouping by review_status gives one row for each distinct status.
			Cursor cursor = this.dbAdapter.queryDb(true, "files", columns, clause, new String[] {type, status}, "review_status", "review_status", null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

     public final void deleteExpiredStripeCheckouts(long currentTime) {
         // Without the table there is nothing to expire, and the delete is skipped.
         if (!isTableExists("stripe_checkout")) {
             return;
         }
    	 String whereClause = "expires_at<?";
    	 String params = String.valueOf(currentTime);
    	 this.dbAdapter.deleteDb("stripe_checkout", whereClause, new String[]{ params });
     }

    public final void updateStatusToGpsData(long id, long fileId) {
		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		String where = "_id = " + id;
		int result = this.dbAdapter.updateDb("status_to_gps", values, where, null);
		if (result > 0) {
			Log.i(t, "updateStatusToGpsData: true");
		} else {
			Log.i(t, "updateStatusToGpsData: false");
		}
	}

	public final void deleteGeofenceEvent(int eventId) {
		String where = "_id = " + eventId;
		int result = this.dbAdapter.deleteDb("geofence_event", where, null);
		boolean success = result > 0;
		android.device.a.x("deleteGeofenceEvent result", t, success);
	}
     
    public final Cursor fetchTrainingFormFiles() {
         String[] cols = new String[] {"_id", "path", "hash", "type", "status", "display", "meta", "project_id", "form_id", "form_name", "createdate"};
         // Matches only forms with exactly this stored name.
         Cursor cursor = this.dbAdapter.queryDb(true, "files", cols, "type='form' AND form_name='Training Form'", null, null, null, null);
         if (cursor != null) {
             cursor.moveToFirst();
         }
         return cursor;
     }

     /**
      * This base version always returns null; real queries go through dbAdapter, and callers
      * null-check the cursor.
      */
     public Cursor queryDb(boolean distinct, String table, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String orderBy, String limit) {
    	 System.out.println("queryDb from abstract");
    	 return null;
     }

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
         // This check comes after the cursor is closed, so an empty status still releases the
         // lookup before returning false.
         if (paymentStatus == null || paymentStatus.length() == 0) {
             return false;
         }
         // Do not replace a settled payment status with an unsettled one
         if (!StripePaymentUtils.isPaidOrNotRequired(existingPaymentStatus) || StripePaymentUtils.isPaidOrNotRequired(paymentStatus)) {
             ContentValues values = new ContentValues();
             if (status != null && status.length() > 0) {
                 values.put("status", status);
             }
             values.put("payment_status", paymentStatus);
             // A push body marks the row as still to be delivered; a null body leaves both columns
             // untouched.
             if (pushJson != null) {
                 values.put("push_json", pushJson);
                 values.put("dest_pending", 1);
             }
             values.put("status_at", statusAt);
             String clause = "session_id=?";
             String[] params = new String[]{sessionId};
            return this.dbAdapter.updateDb("stripe_checkout", values, clause, params) > 0;
         }
         return false;
     }

    public final void deleteModifyData(long modifyId) {
        String where = "";
        // A non-positive id leaves the condition empty instead of selecting one row.
        if (modifyId > 0L) {
            where = android.device.a.c(modifyId, "_id=");
        }
        int count = this.dbAdapter.deleteDb("modify_data", where, null);
        Log.i(t, "deleteModifyData count:" + count);
    }

	public final String buildDisplayName(String filePath, String type) {
		String fileName = com.obvovan.ptouch.sdk.printdemo.a.f(1, filePath, "/");
		if (type.equals("instance")) {
			// Strips a trailing _dddd-dd-dd_dd-dd-dd.xml suffix, so only the leading part of the
			// name is shown before the data label.
			String[] parts = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$").split(fileName);
			return parts[0] + " " + this.appContext.getString(R.string.data) ;
		}
		else if (type.equals("form")) {
			try {
				// A name without a dot makes lastIndexOf return -1 and substring throw, and then
				// the full path is returned. For example, survey.xml becomes "survey" plus the
				// form label.
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + " " + this.appContext.getString(R.string.form);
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
      * This base version always returns null, like queryDb.
      */
     public Cursor rawQueryDb(String sql) {
    	 System.out.println("rawQueryDb from abstract");
    	 return null;
     }

     public final void updateFileType(String id, String type) {
         ContentValues values = new ContentValues();
         values.put("type", type);
         String where = "_id=?";
         this.dbAdapter.updateDb("files", values, where, new String[] {id});
     }

     public final void deleteModifyDataByFileId(long fileId) {
          String where = "";
          if (fileId > 0L) {
              where = android.device.a.c(fileId, "file_id=");
          }
          int count = this.dbAdapter.deleteDb("modify_data", where, null);
          Log.i(t, "deleteModifyDataByFileId count:" + count);
    }

    public final String buildMetaValue(Long timestamp, String type) {
         // The shared status strings are reloaded from resources on every call, so they follow the
         // current locale.
         Resources resources = this.appContext.getResources();
         addedStatus = resources.getString(R.string.database_added);
         submittedStatus = resources.getString(R.string.database_submitted);
         statusSaved = resources.getString(R.string.database_saved);
         
         String status = addedStatus;
         boolean submittedCheck = type.equals("submitted");
         if (!submittedCheck) {
        	 boolean submittedNonMedia = type.equals("submitted_non_media");
        	if (submittedNonMedia) {
                 // This label is a literal and is not localized, unlike the other statuses. Types
                 // that match none of the cases keep the Added status.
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
         // No locale is given, so day and month names follow the device default.
         SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
         String formattedDate = timeFormat.format(new Date(dateTimeInMillis));
         String packageName = this.appContext.getPackageName();
         boolean isCaregiverPackage = packageName.equals("com.renvorio.bayada.android");
         
         String dateText = formattedDate;
         
         // Only for this one package is " by " and the stored name appended. A missing preference
         // gives an empty name.
         if (isCaregiverPackage) {
             String sharedPrefsFile = "CAREGIVERNAME";
             SharedPreferences prefs = this.appContext.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
             String caregiverName = prefs.getString(sharedPrefsFile, "");
             dateText = android.device.a.p(formattedDate, " by ").append(caregiverName).toString();
         }
          return android.device.a.B(status, " ", dateText);
      }

    public final void deleteOrphanFiles() {
         boolean sdCardReady = FileUtils.isStorageAvailable();
         if (!sdCardReady) {
             return;
         }
         boolean formsDirExists = FileUtils.ensureDirectory(AppPaths.StoragePaths.formsDir);
         if (formsDirExists) {
             ArrayList<String> pathList = FileUtils.getFilePaths(AppPaths.StoragePaths.formsDir);
             Cursor cursor = null;
             if (pathList != null) {
                 for (String filePath : pathList) {
                	 File file = new File(filePath);
                     String fileHash = FileUtils.getFileHash(file);
                     cursor = queryFileDetails(null, fileHash);
                     
                     // A form file whose hash has no database row is deleted; a failed delete is
                     // only logged.
                     if (cursor.getCount() == 0 && !new File(filePath).delete()) {
                    	 android.device.a.v("Failed to delete ", filePath, t);
                     }
                     cursor.close();
                 }
             }
             if (cursor != null) {
                 cursor.close();
             }
         }
     }

    public final void markFileAsInstance(String path) {
         ContentValues values = new ContentValues();
         values.put("type", "instance");
         String where = "path=?";
         this.dbAdapter.updateDb("files", values, where, new String[] {path});
     }

    public final Cursor fetchStatusToGps(long fileId) {
         String where = "";
        // A non-positive id leaves the condition empty; rows come back in ascending _id order.
        if (fileId > 0L) {
            where = android.device.a.c(fileId, "file_id=");
        }
        Cursor cursor = this.dbAdapter.queryDb(true, "status_to_gps", null, where, null, null, "_id ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void removeAllOrphanInstances() {
        try {
            // All three instance roots are swept in order. A failure in one skips the rest, and
            // Errors are caught as well, so nothing propagates to the caller.
            removeOrphanInstances(AppPaths.StoragePaths.primaryInstancesDir);
            removeOrphanInstances(AppPaths.StoragePaths.secondaryInstancesDir);
            removeOrphanInstances(AppPaths.StoragePaths.tertiaryInstancesDir);
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void deleteFormFiles(String projectId, String formId) {
        String where = "project_id=? AND form_id=? AND type='form'";
        this.dbAdapter.deleteDb("files", where, new String[] {projectId, formId});
    }

    public final Cursor fetchCustomAndDeviceGeofences() {
        String sql = " SELECT g.date, g.geofenceKey, ge.name FROM enter_geofence g  LEFT JOIN geofence ge ON g.geofenceKey= ge.geofence_key WHERE (geofence_type = 'customer' OR geofence_type = 'mobile')";
        Log.i(t, "getCustomAndDeviceGeofence " + sql);

        Cursor cursor = this.dbAdapter.rawQueryDb(sql);
        // The cursor is moved only when it has rows; an empty cursor is returned unmoved.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void removeOrphanInstances(String parentDir) {
         Cursor cursor = null;
         Log.i(t, "removeOrphanInstances path: " + parentDir);
         boolean sdCardReady = FileUtils.isStorageAvailable();
         if (!sdCardReady) {
             return;
         }
         boolean dirExists = FileUtils.ensureDirectory(parentDir);
         if (dirExists) {
             ArrayList<String> subDirs = new ArrayList<String>();
             File directory = new File(parentDir);
             boolean storageOk = FileUtils.isStorageWritable();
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
                     // Lower-casing with Locale.US makes .XML and .xml both match regardless of
                     // the device locale.
                     return name.toLowerCase(Locale.US).endsWith(".xml");
                 }
             };
             for (String subDirPath : subDirs) {
                 File dir = new File(subDirPath);
                File[] Files = dir.listFiles();
                // An empty subdirectory is removed first. The xml lookup below then finds nothing
                // for it.
                if (Files.length == 0 && !dir.delete()) {
                     Log.i(t, "Failed to delete " + subDirPath);
                 }

                 String[] xmlFiles = dir.list(xmlFilter);
                 if (xmlFiles != null && xmlFiles.length > 0) {
                	 // Only the first xml file in the directory is used to look up the record.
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
                                Context context = this.appContext;
                                ContentResolver cr = context.getContentResolver();
                                // Each jpg is also looked up in the MediaStore by its file path,
                                // so that the gallery entry goes too.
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
                     // The whole instance directory is deleted only when no record matches its xml
                     // file.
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

}
