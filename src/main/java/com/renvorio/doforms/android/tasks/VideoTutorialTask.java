/*
 * Fetches video tutorial link text from url with up to three GET attempts on a background thread
 * and passes a one-element list to the listener. url and listener are set through public fields
 * before execute. The entry is the response text on success, "2" for not found or timeout, "3" for
 * a server error or other exception, or "" when there is no link. The list is cleared at each
 * attempt, so only the last attempt's entry remains.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.VideoTutorialListener;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.activities.VideoTutorialActivity;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class VideoTutorialTask extends AsyncTask<String, Integer, ArrayList> {
    
	public VideoTutorialListener listener = null;
	public String url;
	
    public VideoTutorialTask() {

    }

    @Override
    public void onPostExecute(ArrayList results) {
    	synchronized(this){
		
    		if (listener != null) 
    			listener.loadComplete(results);
    	
    	}
    }
    
    @Override
    public void onProgressUpdate(Integer... progress) {
    	synchronized(this){		
    		if (listener != null) {
    			// progress is not passed on to the listener
    		}
    	}
    }
    
    @Override
    public ArrayList doInBackground(String... params){
    	int chances = 3;
    	ArrayList output = new ArrayList();
    	for (int i=0; i < chances; i++) {
    		output.clear();
    		try {
    			// Carries the attempt number 1 to 3 and a fixed 0, which the listener never
    			// receives.
    			publishProgress((i+1), (0));
    			MultipartRequest req = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
    			req.execute();
    			int responseCode = req.responseCode;
    			Log.i("VideoTutorialTask", "Response code:" + responseCode);
    			// 404 and 500 are retried; for example attempts answering 404, 404, 500 end with
    			// ["3"].
    			if (responseCode != HttpURLConnection.HTTP_OK) {
    				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
    					output.add("2");
    					continue;
    				} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
    					output.add("3");
    					continue;
    				}
    				// Code 900 and any other unlisted code give "" and stop retrying at once.
    				if (responseCode == 900) {
    					output.add("");   					
    					break;
    				}
    				output.add("");
    				break;
    			}
    			// An empty 200 body is retried. If it happens on the last attempt, the list holds
    			// "" (no link).
    			if (StringUtils.isNullOrEmpty(req.getResponseText())) {
    				output.add("");
    				continue;
    			} 
    			output.add(req.getResponseText());
    			break;
    		} catch (SocketTimeoutException e) {
    			// Timeouts and other exceptions leave no break, so the loop moves on to the next
    			// attempt.
    			output.add("2");
			} catch (Exception e) {
    			e.printStackTrace();
    			output.add("3");
    		}    	
    	}
    	return output;
    }
}
