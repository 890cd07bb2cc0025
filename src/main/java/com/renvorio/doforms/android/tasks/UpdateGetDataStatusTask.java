/*
 * Reports each given record id to the data center's status endpoint on a background thread and
 * hands back one result row per processed id. doInBackground walks the ids in order. It skips ids
 * with a retrieve prefix, sends records whose stored path lies in the dispatch directory through
 * updateDispatchStatus, and sends the rest as a plain GET. The listener set through
 * setUpdateStatusListener is shared by every step and is cast to Context for URLs, the mobile key
 * and database access, so it must be a Context and should be set before execute. Progress and the
 * final list go back to it on the UI thread.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.ProgressListener;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;

/**
 * Makes an http call to the data center to update the status of the given records.
 */
public class UpdateGetDataStatusTask extends AsyncTask<String, Integer, ArrayList<String[]>> {
    /**
     * Rows have the form {id, action, message}: empty action and message mean updated or skipped,
     * while a failure row carries ACTION_UPDATA_STATUS_FAILDED plus the exception message.
     * onCancelled also reads this list to report the rows made before cancellation.
     */
    ArrayList<String[]> uploadedIntances;
    private ProgressListener mStateListener;
    private String mUrl;
    /**
     * Only this exact body counts as success; any other non-empty body with code 200 becomes a
     * failure row whose message is "Failed : " followed by the body.
     */
    private String FLAG_SUCCESSFUL = "Successful";

    public static String ACTION_UPDATA_STATUS_FAILDED = "update_status_failed";
    public static String ACTION_UPDATA_STATUS_CANCELLED = "update_status_cancelled";

    private String mCurrentValue = "";
    private int mResponseCode = -1;
    private int mResponseCodeMedia  = -1;
	public boolean isCancellable = true;
    private static String TAG = "UpdateGetDataStatusTask";
    /**
     * Passed to captureLocation when a dispatch record's status is sent.
     */
    public static int CAPTURE_LOCATION_TIMEOUT = 10;
    public static int CAPTURE_LOCATION_MAX_ERROR = 100;

    @Override
    protected ArrayList<String[]> doInBackground(String... values) {
        int count = values.length;
        uploadedIntances = new ArrayList<String[]>();

        String url = AppUtils.getDataCenterUrl((Context) mStateListener) + "/UpdateGetDataStatus";

        for (int i = 0; i < count; i++) {
        	// Progress is published before the cancel check. With three ids the listener sees
        	// (1,3), (2,3), (3,3), and a cancel noticed at the second id still reports (2,3) but
        	// returns only the first row.
        	publishProgress(i + 1, count);
            if (isCancelled()) {
            	Log.e(TAG ,"update cancel");
                return uploadedIntances;
            }

            String value = values[i];
            try {
                // Ids with the retrieve prefix are never sent; they get a success-shaped row so
                // the caller treats them like updated records.
                if (AppUtils.getInstance().containsRetrievePrefix(value)) {
                    uploadedIntances.add(new String[] { values[i], "", "" });

                    Log.i(TAG, "doInBackground not update status due to [retrieve as new]:" + value);
                } else {
                    // The single-argument URLEncoder.encode uses the platform default charset.
                    String link = url + "?id=" + URLEncoder.encode(value)
                            + "&status=";

                    if (mStateListener != null) {
                        link += "&mobileKey=" + AppUtils.getInstance().getMobileKey((Context) mStateListener);
                    }

                    Log.i(TAG, "Url ::" + link);

                    HttpConnUtil htc;
                    int responseCode;
                    try {
                        // Dispatch records go to a different endpoint with a fixed Rejected
                        // status, so the link built above is not sent for them.
                        if (isDispatchRecord(value)) {
                            htc = updateDispatchStatus(value);
                            responseCode = htc.getReponseCode();
                        } else {
                            htc = new HttpConnUtil(link, HttpConnUtil.METHOD.GET);
                            htc.excecute();
                            responseCode = htc.getReponseCode();
                        }

                        Log.i(TAG, "Response code:" + responseCode);

                        // Only a 200 whose body equals FLAG_SUCCESSFUL gives a success row. 404,
                        // 500 and 901 map to fixed messages; a 901 reply, for example, yields {id,
                        // ACTION_UPDATA_STATUS_FAILDED, "Record has been deleted in server"}. Any
                        // other code reports the number itself.
                        if (responseCode == 200) {
                            if (StringUtils.isNullOrEmpty(htc.getOuputStr())) {
                            	throw new Exception("Response data failed");
                            } else {
                                String responseBody = htc.getOuputStr();
                                if (responseBody.equals(FLAG_SUCCESSFUL))
                                	uploadedIntances.add(new String[]{values[i], "", ""});
                                else
                                	throw new Exception("Failed : " + responseBody);
                            }
                        } else {
                            // response code != 200
                            if (responseCode == 404) {
                            	throw new Exception("Server being temporarily unavailable");
                            } else if (responseCode == 500) {
                            	throw new Exception("Update status failed");
                            } else if (responseCode == 901) {
                                throw new Exception("Record has been deleted in server");
                            } else {
                            	throw new Exception("error at response code: " + responseCode);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                    	// A timeout gets the same message as a 404, so the caller sees both as the
                    	// server being unavailable.
                    	throw new Exception("Server being temporarily unavailable");
                    } catch (Exception e) {
						throw e;
					} 
                }
            } catch (Exception e) {
                // Every failure for one id, including errors on the dispatch path, becomes a
                // failed row here, so the loop goes on with the next id and each processed id gets
                // exactly one row.
                e.printStackTrace();
                uploadedIntances.add(new String[]{values[i], ACTION_UPDATA_STATUS_FAILDED, e.getMessage()});
            }
        }
        return uploadedIntances;
    }

    /**
     * Looks up the stored instance by the given key and returns true when its path column contains
     * StoragePaths.dispatchDir. No match, or any error while reading, yields false. The cursor and
     * adapter are closed in finally, so each call releases the database even when reading throws.
     */
    boolean isDispatchRecord(String smsKey) {
        FileDbAdapter fda = new FileDbAdapter((Context)mStateListener);
        fda.open();
        boolean bRet = false;
        Cursor cursor = fda.fetchInstanceBySmsKey(smsKey);
        try {
            if(cursor.getCount() > 0) {
                bRet = cursor.getString(cursor.getColumnIndex("path")).contains(StoragePaths.dispatchDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            fda.close2();
        }
        Log.i(TAG, "isDispatchRecord ret:" + bRet);
        return bRet;
    }

    /**
     * Captures a location, then sends a GET to updateDispatchStatus with status Rejected, the
     * mobile key and the location string appended. Errors are only logged, so the returned
     * connection is null if the failure came before it was created; the caller reads the response
     * code and body from it.
     */
    HttpConnUtil updateDispatchStatus(String smsKey) {
        int responseCode = 0;
        String link = "";
        String dispatchUrl = AppUtils.getDataCenterUrl((Context)mStateListener) + "/updateDispatchStatus";
        HttpConnUtil htc = null;
        try
        {
            // update status dispatch
            Location loc = AppUtils.getInstance().captureLocation(CAPTURE_LOCATION_TIMEOUT, CAPTURE_LOCATION_MAX_ERROR);
            link = dispatchUrl
                    + "?id=" + URLEncoder.encode(smsKey)
                    + "&status=Rejected"
                    + "&mobileKey=" + AppUtils.getInstance()
                    .getMobileKey((Context)mStateListener)
                    + AppUtils.getInstance().getLocationString(loc);

            htc = new HttpConnUtil(link, HttpConnUtil.METHOD.GET);
            htc.excecute();
            responseCode = htc.getReponseCode();

        }
        catch (Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "updateDispatchStatus link:" + link + ", responseCode " + responseCode);
        return htc;
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            try{
            Log.i(TAG,"onCancelled");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mStateListener.updateStatusComplete(uploadedIntances);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String[]> result) {
        synchronized (this) {
            try{
                Log.i(TAG, "onPostExecute");
                } catch (Exception e) {
                e.printStackTrace() ;
            }
            if (mStateListener != null)
                mStateListener.updateStatusComplete(result);
        }
    }
    @Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (mStateListener != null) {
				// update progress and total
				mStateListener.progressUpdate(values[0], values[1]);
			}
		}
	}
    /**
     * set up status listener for GetData
     */
    public void setUpdateStatusListener(ProgressListener sl) {
        // Synchronized on the task, like the callbacks that read the listener.
        synchronized (this) {
            mStateListener = sl;
        }
    }
}
