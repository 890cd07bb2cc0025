/*
 * Updates the server-side status of a batch of record ids on a background thread, one GET per id,
 * and collects one result row per id for the listener. Ids containing "_SUBMIT_AS_NEW_" are
 * skipped and counted as success, ids whose stored file sits under the dispatch directory are
 * reported as "Rejected", and all others go to UpdateGetDataStatus with an empty status. The
 * listener must be set before execute and must also be a Context, because it is cast for the data
 * center URL, mobile key and file database. Progress, completion and cancellation are forwarded to
 * the listener under the task's lock.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.ProgressListener;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import paths.StoragePaths;

public final class UpdateStatusTask extends AsyncTask<String, Integer, ArrayList> {
	/**
	 * Doubles as the Context for every helper call; a listener that is not a Context fails with
	 * ClassCastException.
	 */
	public ProgressListener listener;
	/**
	 * Each row is String[3] {id, error code, message}, with two empty strings on success; kept as
	 * a field so onCancelled can deliver the rows gathered so far.
	 */
	public ArrayList results;
    
    public void setListener(final ProgressListener l) {
    	synchronized (this) {
    		listener = l;
    	}
    }

    @Override
    public void onPostExecute(ArrayList result) {
    	synchronized (this) {
    		try {
    			Log.i("m", "onPostExecute");
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		if (listener != null) {
    			listener.updateStatusComplete(result);
    		}   	
    	}
    }
    
    @Override
    public void onProgressUpdate(Integer... progress) {
    	synchronized (this) {
    		if (listener != null) {
    			// progress[0] is the 1-based position of the current id and progress[1] the total,
    			// e.g. 2 and 5 while the second of five ids is handled.
    			listener.progressUpdate(progress[0], progress[1]);
    		}
    	}
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void onCancelled() {        
        synchronized (this) {
            try {
            	Log.i("m", "onCancelled");
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		listener.updateStatusComplete(results);
        }
    }

    /**
     * Marks that no response code was received; it stays in the log when the request threw before
     * completing.
     */
    public static final int UNSET = 0;

    /**
     * A 200 body must equal this exactly; the check is case-sensitive, so "successful" or a
     * trailing newline counts as failure.
     */
    public final String successMessage = "Successful";
	public final boolean useSuccessCheck = true;
	
	// Checks whether the record with this key was stored as a dispatch
	public boolean isDispatched(String smsKey) {
		// A fresh adapter is opened and closed on every call, so each id costs one database
		// lookup.
		FileDbAdapter fileDbAdapter = new FileDbAdapter((Context) listener);
		fileDbAdapter.open();
    	Cursor fileCursor = fileDbAdapter.fetchFileBySmsKey(smsKey);
    	boolean isDispatchRecord = false;
		try {
	    	// A record counts as a dispatch only when its stored path contains the dispatch
	    	// directory; no row or any exception leaves the answer false.
	    	if (fileCursor.getCount() > 0) {
	    		String path = fileCursor.getString(fileCursor.getColumnIndex("path"));  		
	    		isDispatchRecord =  path.contains(StoragePaths.dispatchDir);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileCursor != null && !fileCursor.isClosed()) fileCursor.close();
			fileDbAdapter.close2();
		}
		android.device.StringHelpers.logInfoValueLast("isDispatchRecord ret:", "m", isDispatchRecord);
		return isDispatchRecord;
	}
	
	// Reports the dispatch as rejected to the server
	public MultipartRequest rejectDispatch(String smsKey) {	
		String url = AppUtils.getDataCenterUrl((Context) listener) + "/updateDispatchStatus";
		String urlGet = "";
		int responseCode = UNSET;
		MultipartRequest request = null;
		try {
			Location location = AppUtils.instance.getLastLocation();
				// Builds ?id=<encoded key>&status=Rejected&mobileKey=<key> followed directly by
				// the location string.
				urlGet = url + "?id=" + URLEncoder.encode(smsKey)+  "&status=" + "Rejected" + "&mobileKey=" + AppUtils.getMobileKey((Context) listener) + AppUtils.getLocationString(location);			
			request = new MultipartRequest(urlGet, HttpConnUtil.METHOD.GET);
			request.execute();
			responseCode = request.responseCode;		
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("m", "updateDispatchStatus link:" + urlGet + ", responseCode "+responseCode);
		// Returns null when the request could not be created, and the log then shows responseCode
		// 0.
		return request;
	}

    @Override
    public ArrayList doInBackground(String... ids) {
    	results = new ArrayList();
    
		String url = AppUtils.getDataCenterUrl((Context) listener) + "/UpdateGetDataStatus";
		
    	int responseCode = UNSET;
    	
    	for (int i = 0; i < ids.length; i++) {
    		// Progress is published before the cancellation check, so the listener sees the index
    		// of an id that is then abandoned; a request already sent is not interrupted.
    		publishProgress(i + 1, ids.length);
    		if (isCancelled()) {
                Log.e("m", "update cancel");
                return results;
            }
    		String id = ids[i];
    		String urlGet = "";
    		
    		try {
    			if(id.contains("_SUBMIT_AS_NEW_")){
    				results.add(new String[] { ids[i], "", "" });
    				Log.i("m", "doInBackground not update status due to [retrieve as new]:" + id);
    			} else {
				// Regular ids send an empty status value.
				urlGet = url + "?id=" + URLEncoder.encode(id) + "&status=";

				if (listener != null) {
					urlGet += "&mobileKey=" + AppUtils.getMobileKey((Context) listener);
    			}

    			Log.i("m", "Url ::" + urlGet);
    			
    			responseCode = UNSET;
				String unhandledError = null;
    			try {
						
					MultipartRequest request = null;
					// Dispatch records go to the reject endpoint instead, and the URL built above
					// is then only logged.
					if(isDispatched(id)){
						request = rejectDispatch(id);
						responseCode = request.responseCode;
					} else {
						request =  new MultipartRequest(urlGet, HttpConnUtil.METHOD.GET);
						request.execute();
						responseCode = request.responseCode;
					}
   					
    				Log.i("m", "Response code:" + responseCode);
    				// 200 with body "Successful" means success; an empty 200 body, 404, 500, 901
    				// and any other code each set a failure message.
    				switch (responseCode) {
    				case HttpURLConnection.HTTP_OK:
    					if (StringUtils.isNullOrEmpty(request.getResponseText())) {
    						unhandledError = "Response data failed";
    						break;
    					}
    					if(useSuccessCheck) {
    						String output = request.getResponseText();
							if (!output.equals(successMessage)) {
								unhandledError = "Failed" + " : " +output;
							}
					 	}
        				break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						unhandledError = "Server being temporarily unavailable";
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						unhandledError = "Update status failed";
						break;
    				case 901:
    					unhandledError = "Record has been deleted in server";
    					break;
    				default:
    					unhandledError = "error at response code: " + responseCode;					
    				}
    			} catch (SocketTimeoutException e) {
    				// A timeout is reported like a 404, while other exceptions are rethrown to the
    				// outer catch.
    				unhandledError = "Server being temporarily unavailable";
				} catch (Exception e) {
					throw e;
				}

				// Turning the message into an exception lets the outer catch record it, e.g. a 500
				// gives {id, "update_status_failed", "Update status failed"}.
				if (unhandledError != null) {
					// unhandled server status code or exception
					throw new Exception(unhandledError);
				}
				
				results.add(new String[] { ids[i], "", "" });
    			}
			}catch (Exception e) {
				e.printStackTrace();
				results.add(new String[] { ids[i], "update_status_failed", e.getMessage() });
			}
    	}

    	return results;
    }
}
