/*
 * Retrieves data records from the data center in one of two modes chosen by logLevel, running on a
 * background thread through doInBackground and downloadRecordList. In list mode it checks the
 * account, POSTs a JSON query with downloadGetDataList (which saves the reply as
 * getdata_synclist.xml), and readSyncList turns that file into the records the device can fetch.
 * In download mode (logLevel 1) each chosen record goes through retryDownload and downloadFile,
 * which writes the record XML into its own instances folder, registers it through FileDbAdapter
 * and appends the reloaded entry to the shared records list. successCount, totalCount and records
 * are shared with onCancelled, and results reach the listener through onPostExecute, onCancelled
 * and onProgressUpdate. activity and listener must both be GetDataListActivity instances, because
 * several methods cast them to it.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.activities.GetDataListActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.renvorio.doforms.android.listeners.DataListCallback;
import com.renvorio.doforms.android.listeners.DownloadListener;

import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xform.parse.XFormParser;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import paths.StoragePaths;

public final class GetDataTask extends AsyncTask implements DownloadListener {
	/**
	 * Must be a GetDataListActivity: downloadGetDataList and readSyncList cast it to read and
	 * write its offset and formId paging state.
	 */
	public Activity activity;
	/**
	 * Cast to GetDataListActivity in every callback. It is guarded by the task's monitor, so
	 * setListener and the callbacks never interleave.
	 */
	public DataListCallback listener;
	/**
	 * Number of records that downloadFile reported as added in the current download run. It is
	 * reset at the start of each run and read again by onCancelled.
	 */
	public int successCount = 0;
	public int totalCount = 0;
	/**
	 * HTTP status of the most recent downloadFile request. retryDownload reads it to decide
	 * whether a failed download is retried.
	 */
	public int responseCode;
	public static final int ZERO;
	/**
	 * Mode switch: 1 downloads the given records, and any other value only fetches the list of
	 * records to choose from.
	 */
	public int logLevel = 0;
	/**
	 * Stored with every added record through AppUtils.setRetrieveTypeOfRecord.
	 */
	public String menuTab = "menu tab";

    /**
     * FormInstance2 entries loaded after each successful insert. The list object itself is handed
     * to the listener as the fourth element of a download-mode or cancel result.
     */
    public final ArrayList records = new ArrayList();

	static {
		ZERO = 0;
	}

	/**
	 * Returns the record's date from the text of the first "end" element, or from the first
	 * "start" element when "end" has no text; otherwise it returns null. Any parse error,
	 * including a document with no "end" element at all, is caught and also yields null.
	 */
	public static Date parseRecordDate(String content) {
		try {
			DocumentBuilderFactory dbf = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
			Document document = builder.parse(is);
			if (document != null) {
				Node node = document.getElementsByTagName("end").item(0);
				if (node.getChildNodes().getLength() == 0)
					node = document.getElementsByTagName("start").item(0);
				if (node.getChildNodes().getLength() > 0) {
					Date date = DateUtils.parseDateTime(node.getChildNodes().item(0).getNodeValue());
					// Adds the device's current zone offset plus DST offset, taken at the present
					// moment. For example, at UTC+2 a parsed 10:00 UTC instant becomes a Date
					// showing 12:00.
					long t = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
					date = new Date(date.getTime() + t);
					return date;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

       /**
        * True when at least one stored row carries the key. It synchronizes on the task, so it
        * shares a monitor with loadRecord and the insert block in downloadFile, which calls it
        * re-entrantly.
        */
       public final boolean hasRecord(String sms_key)
       {
              FileDbAdapter fda = new FileDbAdapter(this.activity);
              fda.openReadOnly();

              try
              {
            	  synchronized (this) {
					Cursor cursor = fda.fetchFileBySmsKey(sms_key);
					int i = 0;
					if (cursor.getCount() != 0) {
						i = 1;
					}
					cursor.close();
					return i != 0;
				}
              }

              finally
              {
                     // Releases the adapter even when the query throws.
                     fda.release();
              }

       }

       /** The name of the form's file in the forms folder (without its extension), found by the form's key; orElse when the form is not on the device. */
       public final String formFileName(String projectId, String formId, String formKey, String orElse)
       {
              FileDbAdapter fda = new FileDbAdapter(this.activity);
              fda.openReadOnly();
              try
              {
                     Cursor cursor = fda.fetchFileByFormKey(projectId, formId, formKey);
                     try {
                            if (cursor.getCount() == 0)
                                   return orElse;
                            String name = new File(cursor.getString(cursor.getColumnIndex("path"))).getName();
                            // Drops everything from the last dot onward, so "Site Check.xml" gives
                            // "Site Check". The stored name is expected to contain a dot.
                            return name.substring(0, name.lastIndexOf('.'));
                     } finally {
                            cursor.close();
                     }
              } finally {
                     fda.release();
              }
       }

       /**
        * Copies the form file that matches the keys to targetPath. It returns false when no row
        * matches or when the copy throws, and the exception is only logged.
        */
       public final boolean copyFormToInstance(String projectId, String formId, String formKey, String targetPath)
       {
              FileDbAdapter fda = new FileDbAdapter(this.activity);
              fda.openReadOnly();

              try
              {
            	  synchronized (this) {
					String path = null;
					Cursor cursor = fda.fetchFileByFormKey(projectId,
							formId, formKey);
					try {
						// The cursor is managed by the activity only while the path is read, and
						// the finally block closes it whatever happens.
						this.activity.startManagingCursor(cursor);
						if (cursor.getCount() != 0)
							path = cursor.getString(cursor
									.getColumnIndex("path"));
						this.activity.stopManagingCursor(cursor);
					} finally {
						cursor.close();
					}
					boolean copied = false;
					if (path != null)
						try {
							copied = FileUtils.copyFile(new File(path),
									new File(targetPath));
						} catch (Exception ex) {
							Log.e("b",
									"copyFormPathToInstance exception"
											+ ex.getMessage());
						}

					return copied;
				}
              } finally {
            	  fda.release();
          }
       }
    
	/**
	 * data must hold eight entries: url, projectId, project title, formId, form title, formKey,
	 * record key and timezone, which is the layout readSyncList builds. The method returns true
	 * only when the record is written and passes the duplicate check. A 404 becomes
	 * SocketTimeoutException, and every other exception is logged and rethrown.
	 */
	public final boolean downloadFile(String projectKey, String[] data) throws IOException {
		boolean result = false;
		String file = data[0];
		String projectId = data[1];
		String title = data[2];
		String formId = data[3];
		String formTitle = data[4];
		String formKey = data[5];
		String smsKey = data[6];
		String stz = data[7];
		Date date = null;
		boolean httpsRequired = projectKey.contains("https");
		if (httpsRequired && !file.contains("https")) {
			file = file.replace("http", "https");
		}
		android.device.StringHelpers.logInfo("downloadFileN - ", file, "b");
		int j;
		try {
			file = AppUtils.getInstance().upgradeLookupUrl(file);
			MultipartRequest request = new MultipartRequest(file, HttpConnUtil.METHOD.GET);
			// The Authorization header is only set when AppUtils says the URL needs a Firebase
			// token.
			if (AppUtils.getInstance().needsFirebaseToken(file)) {
				String authHeader = AppUtils.getInstance().getFirebaseAuthentication(activity);
				request.connection.setRequestProperty("Authorization", authHeader);
			}
			request.execute();
			j = request.getResponseCode();
			// Recorded before any other check, so retryDownload sees 401 even though this call
			// returns false.
			responseCode = j;
			// Only a 200 reply with a non-empty body produces a record. Any other status falls
			// through and returns false.
			if (j == 200) {
				if (!StringUtils.isNullOrEmpty(request.getResponseText())) {
					FileUtils.ensureDirectory(StoragePaths.instancesDir);
					// named as its form's file: the screens that open a record find its form by the record file's name
					String fileName = FileUtils.sanitizeFileName(formFileName(projectId, formId, formKey, formTitle));
					// Removes carriage returns and tabs and turns the platform line separator into
					// a space, so the name works as a folder and file name.
					fileName = fileName.replace("\r", "");
					fileName = fileName.replace("\t", "");
					fileName = fileName.replace(System.getProperty("line.separator"), " ");

					// Keep the file name within 200 characters and 200 bytes
					if (fileName.length() > 200) {
						// Truncation works on characters first and then on the bytes of the
						// platform's default charset. For example, a 250-character name is cut to
						// 200 characters, and if those encode to 230 bytes only the first 200
						// bytes are kept.
						fileName = fileName.substring(0, 200);
						byte[] bytes = fileName.getBytes();
						if (bytes.length > 200) {
							byte[] truncated = new byte[200];
							for (int k = 0; k < 200; k++)
								truncated[k] = bytes[k];

							fileName = new String(truncated);
						}
					}
					// Records whose project, form and form key are not in the database are
					// rejected before anything is written to storage.
					if (!AppUtils.getInstance().existsInDatabase(projectId, formId, formKey)) {
						Log.e("b", "downloadFileN - Not add form due to project/form/record key not suitable:" + smsKey);
						result = false;
						Log.e("b", "downloadFileN - ret:" + result);
						return result;
					}

					SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					String ts = s.format(Calendar.getInstance().getTime());
					// The folder is named after the form file name plus a second-resolution
					// timestamp. The XML file inside it always uses the timestamp without any
					// numeric suffix.
					String formDir = StoragePaths.instancesDir + fileName + "_" + ts;
					// a record retrieved in the same second as another gets a folder of its own
					for (int suffix = 2; new File(formDir).exists(); suffix++)
						formDir = StoragePaths.instancesDir + fileName + "_" + ts + suffix;
					String formPath;
					// If the folder cannot be created, formPath stays null and the File
					// constructor throws NullPointerException, which downloadRecordList reports as
					// status 8.
					if (FileUtils.ensureDirectory(formDir))
						formPath = formDir + "/" + fileName + "_" + ts + ".xml";
					else
						formPath = null;
					File outFile = new File(formPath);

					File instanceFile = outFile;
					// Overwrites the file with the raw response body.
					BufferedWriter out = new BufferedWriter(new FileWriter(instanceFile, false));
					String responseText = request.getResponseText();
					out.write(responseText);
					out.flush();
					out.close();
					// Read back from disk so parseRecordDate later works on exactly what was
					// stored.
					String xmlContent = new String(FileUtils.readFileBytes(instanceFile));
					// Places a copy of the form definition beside the record as ".xmlorg". A
					// failed copy is only logged and does not stop the download.
					if (copyFormToInstance(projectId, formId, formKey, formDir + "/" + fileName + "_" + ts + ".xmlorg"))
						Log.i("b", "downloadFileN - Copy file success");
					else
						Log.i("b", "downloadFileN - FormPath is not exist");
					// Passes this task as the DownloadListener, so isDownloadCancelled can stop
					// the work. Cancellation is checked again right after it returns.
					AppUtils.getInstance().parseFormFields(formPath, formDir, this);
					if (isCancelled()) {
						Log.i("b", "downloadFileN cancelled after downloadMediaFiles !");
						result = false;
						return false;
					}

					FormInstance2 fileEntry = new FormInstance2();
					// If the saved record cannot be parsed, the method returns false and leaves
					// the written files in place.
					if (!fileEntry.parseForm(instanceFile.getAbsolutePath(), true)) {
						Log.i("b", "downloadFileN parseFormFields failed");
						result = false;
						return false;
					}

					FileDbAdapter fda = new FileDbAdapter(activity);
					fda.open();
					
					// Holds the task's monitor for the duplicate check and the insert, so
					// hasRecord cannot interleave with another insert under the same monitor.
					synchronized(this) {
						String action = GetDataListActivity.getSubmitAction();
						// The non-short-circuit & and | evaluate both sides, so
						// isActionConditionSet is always called. A record is submitted as new when
						// the action equals "New", or when the action is empty and a search action
						// condition is set.
						boolean emptyActionCondition = StringUtils.isNullOrEmpty(action) & SearchActivity.isActionConditionSet(activity);
						String urlAction = "New";
						boolean submitAsNew = urlAction.equals(action) | emptyActionCondition;
						// Without submit-as-new, a record key that is already stored is rejected
						// and the method returns false.
						if (!submitAsNew && hasRecord(smsKey)) {
							Log.e("b", (new StringBuilder()).append("downloadFileN - Not add form due to duplicated record smsKey:").append(smsKey).toString());
							result = false;
						}
						else
						{
							if (submitAsNew) {
								// Appends AppUtils' submit-as-new name so the new row gets a key
								// distinct from the existing one.
								smsKey = smsKey + AppUtils.getInstance().getSubmitAsNewName();
								Log.i("b", "downloadFileN - new SubmitAsNewRec smsKey:" + smsKey);
							}
							else {
								final String recordKey = smsKey;
								// updateCompleteStatus runs on its own thread, and the insert
								// below does not wait for it.
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										FileDbAdapter fda = new FileDbAdapter(GetDataTask.this.activity);
										fda.open();
										fda.updateCompleteStatus(recordKey);
									}
								});
								t.start();
							}
							long l = fda.insertFile(instanceFile.getAbsolutePath(), "instance", "incomplete", projectId, title, formId, formTitle, formKey, smsKey);
							// insertFile's -1 marks a failed insert, and in that case the date,
							// signature, backup and reload steps are skipped.
							if (l != -1L)
                         {
                           FileDbAdapter recordDb = new FileDbAdapter(this.activity);
                           recordDb.open();

                           //Update record date for this row
                           date = parseRecordDate(xmlContent);
                           // The date is keyed by smsKey, which may already carry the
                           // submit-as-new suffix.
                           if(date!=null) recordDb.updateSmsRecordDate(date, smsKey);

                           //Add signature
                           String sigTemp = fda.getBulkSignature(projectId, formId, formKey);
                           // Bulk signature status is keyed by the record's XML path and built
                           // from that same file.
                           fda.updateBulkSignatureStatus(formPath, AppUtils.getInstance().getBulkSignatureList(new File(formPath)));

                           //Backup
                           recordDb.backupRecord(l);
                           recordDb.close2();

                           //Fetch record
                           FormInstance2 fileEntry2 = loadRecord(smsKey);
                           this.records.add(fileEntry2);
                         }
							String exActionForSubmit = "downloadFileN - Added dispatch : formname:" + formTitle + ", formid: " + formId + ",projectname: " + title +  ",projectid: " + projectId + ",formkey: " + formKey + ",smsKey:" + smsKey + ", timeZone:" + stz;
							Log.i("b", exActionForSubmit);
							// These per-record settings and the true result follow whenever the
							// duplicate check passes, whatever insertFile returned.
							AppUtils.setRetrieveTypeOfRecord(this.activity, instanceFile.getAbsolutePath(), this.menuTab);
							AppUtils.setNeedToTrigger(this.activity, instanceFile.getAbsolutePath(), true);
							AppUtils.getInstance().setTimezoneOfRecord(this.activity, instanceFile.getAbsolutePath(), stz);
							result = true;
						}
					}
					fda.close2();
				}
			}
			else if (j == 404) {
				throw new SocketTimeoutException();
			}
		}
		catch (OutOfMemoryError memoryError) {
			memoryError.printStackTrace();
			throw memoryError;
		}
		catch (StackOverflowError overflowError) {
			overflowError.printStackTrace();
			throw overflowError;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		catch (Throwable t) {
			throw t;
		}
		// A 401 returns false explicitly, which lets retryDownload refresh the token and try
		// again.
		if (j == 401){
			return false;
		}

		Log.e("b", "downloadFileN - ret:" + result);
		return result;
	}

	/**
	 * The result's first element is a status string. List mode returns "1", the count twice, and
	 * then one eight-entry array per fetchable record. Download mode returns "1", successCount,
	 * totalCount and the records field. Most error paths add a single status or a status followed
	 * by "0","0". The local records list shadows the field of the same name.
	 */
	public final ArrayList downloadRecordList(String[]... allData)
	  {
	    ArrayList records = new ArrayList();
	    String downloadGetDataListUrl = AppUtils.getDataCenterUrl(this.activity) + "/getDataRecordList2";
	    Log.i("b", "downloadGetData - " + downloadGetDataListUrl);
	    AppUtils.getInstance().traceInfoInAction(this.activity, "Retrieve");
	    try
	    {
	      // Any mode other than 1 only fetches the list of records to choose from
	      if (this.logLevel != 1) {
	        ArrayList<String[]> smsKeys = null;
	        ArrayList<String[]> newRecords;
	        ArrayList filesToDownload;
	        if ((downloadGetDataListUrl != null) && (downloadGetDataListUrl.endsWith("/getDataRecordList2"))) {
	          // Each listed account check code maps to its own status string and ends the call
	          // before any request is made.
	          int t = AppUtils.getInstance().checkAccountDetailed(this.activity, null, false);
	          if (t == 900) {
	            records.add("6");
	            return records;
	          }
	          Log.i("b", "doInBackground checkAccResponse:" + t);

	          if (t == 971) {
	            records.add("26");
	            return records;
	          }
	          if (t == 984) {
	            records.add("28");
	            return records;
	          }
	          if (t == 981) {
	            records.add("27");
	            return records;
	          }
	          if (t == 3001) {
	            records.add("34");
	            return records;
	          }
	          if (!FileUtils.isSdCardSpaceAvailable()) {
	            Log.e("b", "SDCard size smaller than 10 Mb (1)");
	            records.add("7");
	            return records;
	          }

	          // Only the first parameter array is used as the query.
	          int i = downloadGetDataList(downloadGetDataListUrl, allData[0]);

	          if (i == 200) {
	            // The three lists are read by index: 0 holds project/form pairs, 1 holds records
	            // that can be fetched, and 2 holds records already stored. Index 2 is assigned to
	            // the variable named smsKeys.
	            Vector vector = readSyncList();
	            filesToDownload = (ArrayList)vector.get(0);
	            newRecords = (ArrayList<String[]>)vector.get(1);
	            smsKeys = (ArrayList<String[]>)vector.get(2);
	          }
	          else {
	            if (i == 901) {
	              records.add("12");
	              records.add("0");
	              records.add("0");
	              return records;
	            }
	            if (i == 500) {
	              records.add("13");
	              records.add("0");
	              records.add("0");
	              return records;
	            }
	            if (i == 404)
	            {
	              records.add("1");
	              records.add(String.valueOf(this.successCount));
	              records.add(String.valueOf(this.totalCount));
	              records.add(this.records);
	              filesToDownload = null;
	              newRecords = null;
	            }
	            else if (i == 800) {
	              records.add("9");
	              records.add("0");
	              records.add("0");
	              return records;
	            }
	            else if ((i == 918) || (i == 970) || (i == 953) || (i == 954) || (i == 899))
	            {
	              records.add("33");
	              records.add("0");
	              records.add("0");
	              return records;
	            }
	            else {
	              records.add("0");
	              return records;
	            }
	          }
	        }
	        else {
	          filesToDownload = null;
	          newRecords = null;
	        }

	        // When every valid listed record is already stored, the result is status 10. For
	        // example, three records that are all already on the device give ["10","0","0"].
	        if ((smsKeys != null) && (filesToDownload != null) && (filesToDownload.size() == smsKeys.size()) && (filesToDownload.size() > 0)) {
	          records.add("10");
	          records.add("0");
	          records.add("0");
	          Log.d("b", "Conflict existed data: " + filesToDownload.size() + " record(s)");
	          return records;
	        }

	        // Both counts equal the number of fetchable records, whose arrays follow in the same
	        // layout downloadFile reads.
	        int size = newRecords.size();
	        records.add("1");
	        records.add("" + size);
	        records.add("" + size);
	        for (String[] data : newRecords) {
	          records.add(data);
	        }
	        return records;
	      }

	      // Mode 1 downloads each of the given records
	      if ((downloadGetDataListUrl != null) && (downloadGetDataListUrl.endsWith("/getDataRecordList2"))) {
	        Log.d("b", "Number of records : " + allData.length);
	        // Counters are reset at the start of each run, because onCancelled reports them if the
	        // run stops early.
	        successCount = 0;
	        totalCount = allData.length;

	        int successCount1 = 0;
	        for (String[] data : allData)
	        {
	          if (isCancelled())
	            break;
	          if (!FileUtils.isSdCardSpaceAvailable()) {
	            Log.e("b", "SDCard size smaller than 10 Mb (1)");
	            records.add("7");
	            return records;
	          }

	          successCount1++;
	          // Publishes the successes so far, the attempt number and the total. For example, the
	          // third of five records with one success so far sends (1, 3, 5).
	          publishProgress(new Integer[] { Integer.valueOf(successCount), Integer.valueOf(successCount1), Integer.valueOf(allData.length) });
	          try
	          {
	            // The list URL is passed as downloadFile's projectKey, so its scheme decides
	            // whether record URLs are upgraded to https.
	            if (retryDownload(downloadGetDataListUrl, data)) successCount++;
	          }
	          catch (SocketTimeoutException timeoutException) {
	            // A timeout or 404 on one record is skipped, unless it is the last record and none
	            // has succeeded. In that case it is rethrown and the outer catch returns ["2"].
	            if ((successCount1 == totalCount) && (successCount == 0)) {
	            	throw timeoutException;
	            }
	          }
	          if (isCancelled()) break;
	        }
	        records.add("1");
	        records.add(String.valueOf(successCount));
	        records.add(String.valueOf(totalCount));
	        records.add(this.records);

	        return records;
	      }
	      return records;
	    }
	    catch (OutOfMemoryError memoryError)
	    {
	    	memoryError.printStackTrace();
	    	records.add("4");
	    	return records;
	    }
	    catch (SocketException socketException)
	    {
	    	records.add("2");
	    	return records;
	    }
	    catch (SocketTimeoutException timeoutException)
	    {
	    	records.add("2");
	    	return records;
	    }
	    catch (UnknownHostException unknownHostException)
	    {
	    	unknownHostException.printStackTrace();
	    	records.add("0");
	    	return records;
	    }
	    catch (NullPointerException nullPointerException)
	    {
	    	nullPointerException.printStackTrace();
	    	records.add("8");
	    	return records;
	    }
	    catch (Exception exception)
	    {
	    	exception.printStackTrace();
	    	records.add("0");
	    	return records;
	    }
	    finally
	    {
	    	// Runs on every exit from download mode, including the error returns.
	    	if (this.logLevel == 1)
	          {
	            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendPairToString(new StringBuilder(), successCount, "", records);
	          }
	    }
	  }

	/**
	 * params holds, in order: projectkey, formkey, question, answer, question1, answer1, and
	 * optionally daterangetype, daterange, displayFields, restrictMobileDevice and
	 * retrieveDateQuestion. params[6] is read unconditionally when the test URL is built, so
	 * callers pass at least seven entries. The method returns the final HTTP status.
	 */
	public final int downloadGetDataList(String url, String... params) throws Exception {
		int responseCode;
		String mobilekey = AppUtils.instance.getMobileKey(activity);
		JSONStringer stringer = new JSONStringer();
		stringer.object().key("mobilekey").value(mobilekey).key("projectkey").value(params[0])
				.key("formkey").value(params[1]).key("question").value(params[2])
				.key("answer").value(params[3]).key("question1").value(params[4])
				.key("answer1").value(params[5]);
		if ((8 <= params.length) && (!params[6].equals(""))) {
			stringer.key("daterangetype").value(params[6]);
			// A daterange of "$" sends an empty range, an empty string leaves the key out, and any
			// other value is sent as given.
			if ("$".equals(params[7]))
				stringer.key("daterange").value("");
			else if (!params[7].equals(""))
				stringer.key("daterange").value(params[7]);
		}
		if ((9 <= params.length) && (!params[8].equals(""))) {
			stringer.key("displayFields").value(params[8]);
		}
		if (10 <= params.length)
			stringer.key("restrictMobileDevice").value(Boolean.valueOf(params[9]));
		if ((11 <= params.length) && (!StringUtils.isNullOrEmpty(params[10]))) {
			stringer.key("retrieveDateQuestion").value(params[10]);
		}
		// Continues paging from the Form and Position values that readSyncList stored on the
		// activity after an earlier reply.
		if (((GetDataListActivity) activity).offset > 0) {
			stringer.key("continueposition").value(((GetDataListActivity) activity).offset).key("continueform")
					.value(((GetDataListActivity) activity).formId);
		}
		stringer.endObject();
		Log.i("b", "downloadGetDataListN ".concat(url));
		Log.i("b", "downloadGetDataListN Params - " + stringer.toString());
		// This GET-style URL is only logged. The request itself goes to url.
		String dataUrl = AppUtils.getDataCenterUrl(activity);
		dataUrl = (new StringBuilder()).append(dataUrl).append("/").append("testGetDataRecordList?").toString();
		dataUrl = (new StringBuilder()).append(dataUrl).append("mobilekey=").append(mobilekey).append("&")
				.append("projectkey=").append(params[0]).append("&").append("formkey=")
				.append(params[1]).append("&").append("question=").append(params[2]).append("&")
				.append("answer=").append(params[3]).append("&").append("question1=")
				.append(params[4]).append("&").append("answer1=").append(params[5]).toString();
		if (!params[6].equals("")) {
			String dataDebugUrl =  dataUrl + "&daterangetype=" + params[6];
			dataDebugUrl = dataDebugUrl + "&daterange=" + params[7];
			dataUrl = dataDebugUrl;
		}
		android.device.StringHelpers.logDebug("downloadGetDataListN Test URL :", dataUrl, "b");
		int i = 1;
		url = AppUtils.upgradeLookupUrl(url);
		try {
			// A 401 refreshes the token and loops while i is below 3. The first 401 raises i to 2
			// and retries, and a second 401 raises it to 3 and stops, so at most two requests are
			// sent.
			do
			{
				String authHeader = AppUtils.instance.needsFirebaseToken(url) ? AppUtils.getFirebaseAuthentication(activity) : "";
				MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.POST, authHeader);
				request.writeRawBody(stringer.toString());
				request.execute();
				responseCode = request.responseCode;
				// A 200 reply with an empty body leaves any earlier getdata_synclist.xml
				// untouched.
				if ((responseCode == 200) && (!StringUtils.isNullOrEmpty(request.getResponseText()))) {
					FileUtils.ensureDirectory(StoragePaths.formlistDir);
					File file = new File(StoragePaths.formlistDir + "getdata_synclist.xml");
					BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
					String responseText = request.getResponseText();
					out.write(responseText);
					out.flush();
					out.close();
				}
				
				if (responseCode == 401) {
					Log.e("b", "downloadGetDataListN: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: " + i);
					AppUtils.refreshFirebaseToken(activity);
					i++;
				}
			} while (responseCode == 401 && (i < 3));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Throwable t) {
			throw t;
		}

		Log.e("b", "downloadGetDataListN - Response code:" + responseCode);
		return responseCode;
	}

	/**
	 * Returns null when no row has the key. Otherwise it loads the form_name and createdate
	 * columns and copies formName into extraInfo.
	 */
	public final FormInstance2 loadRecord(String smsKey) {
		FileDbAdapter fda = new FileDbAdapter(activity);
		fda.openReadOnly();
		try {
			synchronized (this) {
				FormInstance2 record = null;
				Cursor cco = fda.fetchFileBySmsKey(smsKey);
				try {
					if (cco.getCount() > 0) {
						record = new FormInstance2();
						String fields[] = {"form_name", "createdate"};
						record.loadFromCursor(cco, fields, true);
						record.extraInfo = record.formName;
					}
				} finally {
					cco.close();
				}
				return record;
			}
		}
		finally {
			fda.release();
		}
	}

	/**
	 * Parses getdata_synclist.xml into a Vector of three lists. Index 0 holds projectId/formId
	 * pairs for every record with both ids, index 1 holds records whose form is on the device and
	 * whose id is not yet stored, and index 2 holds records already stored. A missing or
	 * unparsable file gives three empty lists.
	 */
	public final Vector readSyncList() {
		Vector tasks = new Vector();
		ArrayList filesToDownload = new ArrayList();
		ArrayList smsKeys = new ArrayList();
		ArrayList result = new ArrayList();


		File laodFile = new File(StoragePaths.formlistDir + "getdata_synclist.xml");
		if (laodFile.exists()) {
			// get the factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			Document document = null;
			try {
				builder = dbf.newDocumentBuilder();
				document = builder.parse(laodFile);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (document != null) {
				Node child;
				// Form and Position store the paging point on the activity. An unparsable Position
				// resets the offset to 0.
				NodeList node2 = document.getElementsByTagName("Form");
				if (node2.getLength() != 0) {
					child = node2.item(0).getFirstChild();
					if (child != null) {
						((GetDataListActivity) activity).formId = child.getNodeValue();
					}

					NodeList node3 = document.getElementsByTagName("Position");
					if (node3.getLength() > 0) {
						child = node3.item(0).getFirstChild();
						if (child != null)
							try {
								((GetDataListActivity) activity).offset = Integer.parseInt(child.getNodeValue());
							} catch (NumberFormatException e) {
								((GetDataListActivity) activity).offset = 0;
							}
					}
					Log.d("b", String.format("Form:%1$s Position:%2$d", new Object[] {((GetDataListActivity) activity).formId, ((GetDataListActivity) activity).offset}));
				}

				NodeList nodeList = document.getElementsByTagName("record");
				int nodeListLength = nodeList.getLength();
				filesToDownload = new ArrayList();
				for (int i = 0; i < nodeListLength; i++) {

					try {
						Node node = nodeList.item(i);
						NamedNodeMap attributes = node.getAttributes();
						// A record without any of these required attributes throws
						// NullPointerException, which the per-record catch logs before moving on
						// to the next record.
						String url = attributes.getNamedItem("url").getNodeValue();
						String projectId = attributes.getNamedItem("projectId").getNodeValue();
						String projectName = attributes.getNamedItem("projectName").getNodeValue();
						String formId = attributes.getNamedItem("formId").getNodeValue();
						String sms_key = attributes.getNamedItem("recordName").getNodeValue();
						Node tz_node = attributes.getNamedItem("timezone");
						String stz = "";
						if (tz_node != null)
							stz = attributes.getNamedItem("timezone").getNodeValue();
						// The element's first child text, when present, replaces the recordName
						// attribute.
						int len = node.getChildNodes().getLength();
						if (len > 0)
							sms_key = node.getChildNodes().item(0).getNodeValue();
						Log.i("b", "getNewRecord recordName:" + sms_key + ", timezone:" + stz);
						String title = attributes.getNamedItem("formName").getNodeValue();
						if (sms_key==null || sms_key.equals("")) sms_key = title;
						//Refresh device settings
						Context appContext = this.activity.getApplicationContext();
						// Device settings are refreshed once for each record element.
						AppUtils.instance.refreshDeviceSettings(appContext);

						//Update display name
						String displayName = "";
						String displayFieldSeparator = "";
						// Joins every displayField_ attribute in the attribute map's order. For
						// example, values X and Y give "X | Y", and no such attributes fall back
						// to the record name.
						for (int m = 0; m < attributes.getLength(); m++){
							String nodeName = attributes.item(m).getNodeName();
							if (nodeName != null){
								if (nodeName.startsWith("displayField_")) {
									displayName = displayName + displayFieldSeparator + attributes.item(m).getNodeValue();
									displayFieldSeparator = " | ";//Update for next value
								}
							}
						}
						if (displayName == null || displayName.trim().equals("")) displayName = sms_key;

						String formKey = attributes.getNamedItem("formKey").getNodeValue();
						// The id attribute is the key used for the duplicate checks and the
						// database. The recordName value only feeds the display fallback and the
						// log.
						String smsKey = attributes.getNamedItem("id").getNodeValue();
						//Check valid file
						if ((projectId != null) && !projectId.equals("") && (formId != null) && !formId.equals("")){
							String fileExist[] = new String[2];
							fileExist[0] = projectId;
							fileExist[1] = formId;
							filesToDownload.add(fileExist);
							// A record that is already stored never enters the fetch list. A
							// stored record whose form is missing from the database still lands in
							// index 2.
							if (AppUtils.instance.existsInDatabase(projectId, formId, formKey) && !this.hasRecord(smsKey)) {
								String temp[] = { url, projectId, projectName, formId, displayName, formKey, smsKey, stz };
								smsKeys.add(temp);
							}
							if (this.hasRecord(smsKey)) {
								String tempHasRecord[] = { url, projectId, projectName, formId, displayName, formKey, smsKey, stz };
								result.add(tempHasRecord);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("b", "getNewRecord - Loading record error at " + i);
					}
				}
			}
		}
		tasks.add(0, filesToDownload);
		tasks.add(1, smsKeys);
		tasks.add(2, result);


		return tasks;
	}

	@Override
	public final Object doInBackground(Object[] params) {
		// The cast requires the array passed to execute to be a String[][].
		return downloadRecordList((String[][])params);
    }

	public final boolean retryDownload(String file, String formData[]) throws IOException
    {
		// Retry up to 3 times while the token is rejected
		int maxRetry = 3;
		// retryCount starts at 1 and must stay at or below 3 for the loop to continue, so
		// downloadFile is called at most three times. A retry only happens when the call returned
		// false and its status was 401.
		int retryCount = 1;
		boolean result;

		do {
			result = downloadFile(file, formData);
			if (!result && responseCode == 401) {
				String message = "downloadFileNew: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: " + retryCount;
				Log.e("b", message);
				AppUtils.instance.refreshFirebaseToken(activity);
				retryCount++;
			}
		} while (!result && responseCode == 401 && retryCount <= maxRetry);

		return result;
	}

	@Override
	public final boolean isDownloadCancelled() {
        if (isCancelled()) {
            return true;
        }
        return false;
    }

	public final void setListener(DataListCallback listener) {
		// Synchronized so a listener swap cannot interleave with a callback that is reading it.
		synchronized (this) {
			this.listener = listener;
		}
    }

	@Override
	public final void onCancelled() {
		Log.i("b", "onCancelled");
		synchronized (this) {
			if (listener != null) {
				final GetDataListActivity gdListener = (GetDataListActivity) listener;
				final ArrayList result = new ArrayList();
				result.add("100");
				result.add(String.valueOf(successCount));
				if (successCount == 0) {
				totalCount = 0;
				}
				result.add(String.valueOf(totalCount));
                result.add(records);
				gdListener.onDownloadComplete(result);
			}
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		// Forwards downloadRecordList's result list unchanged.
		final ArrayList gdResult = (ArrayList)result;
		synchronized (this) {
			if (listener != null) {
				((GetDataListActivity) listener).onDownloadComplete(gdResult);
			}
		}
	}

	@Override
	public final void onProgressUpdate(Object[] values) {
		// The three Integers published in downloadRecordList: successes, attempt number and total.
		final Integer[] progress = (Integer[]) values;
		synchronized (this) {
			if (listener != null) {

				((GetDataListActivity) listener).updateProgress(progress[0], progress[1], progress[2]);
			}
		}
    }

	@Override
	public final void setHeader(Map headers) {
      // nothing
   }

	@Override
	public final void setResponseCode(int code) {
      // nothing
   }


}
