/*
 * Asks the server once for notices meant for this device and passes the outcome to a
 * NoticeCallback on the UI thread. doInBackground sends a GET to serverUrl with fnId=2 and the
 * URL-encoded device ID from AppUtils. onPostExecute then hands the list to mListener under the
 * task's lock. There is no retry loop.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.NoticeCallback;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ServerNoticeTask extends AsyncTask {
   /**
    * Must be set before execute, because doInBackground reads the device ID from it.
    */
   public Activity context;
   public String serverUrl;
   public NoticeCallback mListener;

   /**
    * Takes the same lock as onPostExecute, so a listener swapped during the call is seen
    * consistently.
    */
   public final void setListener(NoticeCallback listener) {
      synchronized(this) {
         this.mListener = listener;
      }
   }

   @Override
   public final Object doInBackground(Object[] arg0) {
      String[] c = (String[])arg0;
      ArrayList<String> returnList = new ArrayList();
      String deviceId = AppUtils.getDeviceID(this.context);

      int responseCode;
      JSONObject jsonRes;
      try {
         jsonRes = null;
         String fid = URLEncoder.encode(deviceId);
         String url = this.serverUrl + "?fnId=2&id=" + fid;
         MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
         request.execute();
         responseCode = request.responseCode;
         // The body is parsed only on a 200; a body that is not JSON throws and is reported as
         // ["0"].
         if (responseCode == 200 && !StringUtils.isNullOrEmpty(request.getResponseText())) {
            jsonRes = new JSONObject(request.getResponseText());
         }
      } catch (SocketTimeoutException e) {
         e.printStackTrace();
         returnList.add("2");
         return returnList;
      } catch (Exception e) {
         e.printStackTrace();
         returnList.add("0");
         return returnList;
      }

      Log.e("ServerNoticeTask", "Response code:" + responseCode);
      // 404 gives ["2"], 200 gives ["1", json] or ["1", ""] when the body was empty, and any other
      // code gives ["0"].
      if (responseCode == 404) {
         returnList.add("2");
      } else if (responseCode == 200) {
         returnList.add("1");
         if (jsonRes != null) {
            returnList.add(jsonRes.toString());
         } else {
            returnList.add("");
         }
      } else {
         returnList.add("0");
      }

      return returnList;
   }

   @Override
   public final void onPostExecute(Object result) {
      ArrayList<String> result2 = (ArrayList)result;

      synchronized(this) {
         NoticeCallback callback = this.mListener;
         if (callback != null) {
            callback.onNoticeResult(result2);
         }
      }
   }
}
