/*
 * Runs one of three server calls on a background thread and reports the outcome to a listener on
 * the UI thread. The constructor's mode picks the call: mode 0 posts a JSON signup body, mode 1
 * checks a website name with a GET, and any other value downloads settings with a GET. The same
 * mode later decides how onProgressUpdate and onPostExecute cast the listener. Each call tries up
 * to three times, publishes [attempt, 0] before each try, and returns an ArrayList<String> whose
 * entries are status codes and server text.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.HelpCallback;
import com.renvorio.doforms.android.listeners.TaskCallback;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONStringer;

public final class ServerCallTask extends AsyncTask {
   /**
    * Set once in the constructor. 0 selects signup, 1 selects the name check and any other value
    * selects the settings download, so the listener's type has to match the mode chosen here.
    */
   public final int mode;
   /**
    * Must be a TaskCallback for modes 0 and 1 and a HelpActivity (through HelpCallback) otherwise;
    * it is read under the task's lock, and when it is null progress and results are dropped.
    */
   public Object listener;
   /**
    * Endpoint prefix: the signup posts to it as is, while the other two modes append a query
    * string or path to it.
    */
   public String baseUrl;

   public ServerCallTask(int mode) {
      this.mode = mode;
   }

   @Override
   public final Object doInBackground(Object[] arg0) {
      switch(this.mode) {
         case 0:
            return this.signupFreeAccount(arg0);
         case 1:
            return this.checkWebSiteName(arg0);
         default:
            return this.downloadSettingInfo(arg0);
      }
   }

   @Override
   public final void onProgressUpdate(Object[] values) {
      switch(this.mode) {
         case 0:
            // values is the [attempt, 0] pair published by the retry loops; modes 0 and 1 forward
            // both numbers unchanged.
            Integer[] args = (Integer[])values;
            synchronized(this) {
               TaskCallback callback = (TaskCallback)this.listener;
               if (callback != null) {
                  callback.progressUpdate(args[0], args[1]);
               }
               break;
            }
         case 1:
            Integer[] args2 = (Integer[])values;
            synchronized(this) {
               TaskCallback callback2 = (TaskCallback)this.listener;
               if (callback2 != null) {
                  callback2.progressUpdate(args2[0], args2[1]);
               }
               break;
            }
         default:
            Integer[] values2 = (Integer[])values;
            synchronized(this) {
               HelpCallback callback = (HelpCallback)this.listener;
               if (callback != null) {
                  int step = values2[0];
                  // The listener for this mode is cast straight to HelpActivity to reach its
                  // progress dialog, so it has to be a HelpActivity and not just any HelpCallback.
                  HelpActivity activity = (HelpActivity)callback;
                  // Attempts 0 and 2 show the wait message and attempt 1 the retry message; e.g.
                  // after a first timeout attempt becomes 1, so the second try shows trying_again.
                  if (step == 0) {
                     activity.progressDialog.setMessage(activity.getString(R.string.please_wait));
                  } else if (step == 1) {
                     activity.progressDialog.setMessage(activity.getString(R.string.trying_again));
                  } else if (step == 2) {
                     activity.progressDialog.setMessage(activity.getString(R.string.please_wait));
                  }
               }
               break;
            }
      }
   }

   @Override
   public final void onPostExecute(Object result) {
      switch(this.mode) {
         case 0:
            // The list normally starts with a code string from the worker methods, e.g. ["1",
            // mobileKey, websiteName] for a successful signup.
            ArrayList<String> args = (ArrayList)result;
            synchronized(this) {
               TaskCallback callback = (TaskCallback)this.listener;
               if (callback != null) {
                  callback.onTestComplete(args);
               }
               break;
            }
         case 1:
            ArrayList<String> args2 = (ArrayList)result;
            synchronized(this) {
               TaskCallback callback2 = (TaskCallback)this.listener;
               if (callback2 != null) {
                  callback2.onTestComplete(args2);
               }
               break;
            }
         default:
            // For the settings download the list is ["1", body] on success or a single code
            // otherwise.
            ArrayList<String> values2 = (ArrayList)result;
            synchronized(this) {
               HelpCallback callback = (HelpCallback)this.listener;
               if (callback != null) {
                  ((HelpActivity)callback).onSettingInfoLoaded(values2);
               }
               break;
            }
      }
   }

   /**
    * Builds the signup JSON from params[0..14] as values and an optional SignupProcessModel in
    * params[15], then posts it. A mobileKey answer gives ["1", key, optional website name]; other
    * outcomes give the code of the last attempt.
    */
   private Object signupFreeAccount(Object[] params) {
      /**
       1. FirstName, 2. LastName, 3. Email, 4. Password,
       5. (unused), 6. Industry, 7. Cellphone, 8. PIN, 9. CampaignList,
       10. MobileOS, 11. MobileApp, 12. BillingCountry 13. BillingState
       **/
      ArrayList<String> returnList = new ArrayList();
      JSONStringer comma = new JSONStringer();

      try {
         SignupProcessModel object =  null;
         // Anything else at index 15, null included, skips the extra profile keys; an array
         // shorter than 16 throws into the catch below and returns ["3"] without sending.
         if (params[15] instanceof SignupProcessModel) object = (SignupProcessModel) params[15];

         // The body is built once here and sent unchanged on every retry; params[4] is not
         // written.
         comma.object()
             .key("action").value("MOBILEADD")
             .key("firstName").value(params[0])
             .key("lastName").value(params[1])
             .key("emailAddress").value(params[2])
             .key("password").value(params[3])
             .key("industry").value(params[5])
             .key("mobileNumber").value(params[6])
             .key("pin").value(params[7])
             .key("campaignList").value(params[8])
             .key("mobileOs").value(params[9])
             .key("mobileApp").value(params[10])
             .key("billingCountry").value(params[11])
             .key("billingState").value(params[12])
             .key("phoneNumber").value(params[13])
             .key("mobileID").value(params[14]);
            if (object != null) {
               Class c = object.getClass();
               // Copy the other billing/place string properties through their getters
               for (Field field : c.getDeclaredFields()) {
                  if (field.getType().equals(String.class)) {
                     String tmp = field.getName();
                     // billingCountry and billingState are excluded because they were already
                     // written from params[11] and params[12].
                     if ((tmp.startsWith("billing") || tmp.startsWith("place")) && !tmp.equals("billingCountry") && !tmp.equals("billingState")) {
                        // The getter name is derived from the field name, e.g. a field billingCity
                        // maps to getBillingCity. Only IllegalArgumentException and
                        // IllegalAccessException are handled locally, so a missing getter or a
                        // getter that throws reaches the outer catch, and the signup returns
                        // ["3"].
                        tmp = "get" + tmp.substring(0, 1).toUpperCase() + tmp.substring(1);
                        try {
                           Object fieldValue = c.getMethod(tmp).invoke(object);
                           // A null value leaves its key out of the body.
                           if (fieldValue != null) comma.key(field.getName()).value(fieldValue);
                        } catch (IllegalArgumentException e) {
                           e.printStackTrace();
                        } catch (IllegalAccessException e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
               comma.key("jobFunction").value(object.getJobFunction())
                   .key("companyName").value(object.getCompanyName())
                   .key("CAT_Custom_353740_118996").value(object.getCompanySize())
                   .key("CampaignList_10142").value(object.isSubscribe());
            }
            comma.endObject();
         Log.i("SignupFreeAccountTask", "Params prepared");
      } catch (Exception e) {
         e.printStackTrace();
         returnList.add("3");
         return returnList;
      }

      // Up to three attempts. Each one clears returnList, so after the loop the list holds only
      // the last attempt's code; e.g. a timeout, then a 500, then a 404 gives ["2"].
      int attempt = 0;

      // The outer loop never repeats; once the inner loop runs out of attempts the method returns.
      while(true) {
         while(attempt < 3) {
            returnList.clear();

            int responseCode;
            MultipartRequest request;
            try {
               // Publishes [attempt, 0] before each try, which drives the dialog message in
               // onProgressUpdate.
               publishProgress(new Integer[] { Integer.valueOf(attempt), Integer.valueOf(0) });
               request = new MultipartRequest(this.baseUrl);
               request.writeRawBody(comma.toString());
               request.execute();
               responseCode = request.responseCode;
               Log.i("SignupFreeAccountTask", "Response code:" + responseCode);
            } catch (SocketTimeoutException e) {
               e.printStackTrace();
               returnList.add("2");
               ++attempt;
               continue;
            } catch (Exception e) {
               e.printStackTrace();
               returnList.add("3");
               ++attempt;
               continue;
            }

            try {
               JSONObject ex;
               // A 200 ends the retries whatever the body holds. A mobileKey gives ["1", key] plus
               // WebsiteName if present, other JSON gives ["0", json], and an empty body gives
               // ["0"]; a body that is not JSON throws and is retried as "3".
               if (responseCode == 200) {
                  if (!StringUtils.isNullOrEmpty(request.getResponseText())) {
                     String ret = request.getResponseText();
                     Log.i("SignupFreeAccountTask", "ret: " + ret);
                     ex = new JSONObject(ret);
                     if (ex.has("mobileKey")) {
                        returnList.add("1");
                        returnList.add(ex.getString("mobileKey"));
                        if (ex.has("WebsiteName")) returnList.add(ex.getString("WebsiteName"));
                     } else {
                        returnList.add("0");
                        returnList.add(ex.toString());
                     }
                  } else {
                     Log.i("SignupFreeAccountTask", "RESULT_FAILED resEntityGet: null");
                     returnList.add("0");
                  }

                  return returnList;
               }

               // 404 and 500 map to "2" and "3" and are retried.
               if (responseCode == 404) {
                  Log.i("SignupFreeAccountTask", "RESPONSE_CODE_404");
                  returnList.add("2");
                  ++attempt;
                  continue;
               }

               if (responseCode == 500) {
                  Log.i("SignupFreeAccountTask", "RESPONSE_CODE_500");
                  returnList.add("3");
                  ++attempt;
                  continue;
               }

               // 900 is final and returns ["0"] at once.
               if (responseCode == 900) {
                  Log.i("SignupFreeAccountTask", "RESPONSE_CODE_900");
                  returnList.add("0");
                  return returnList;
               }

               // 405, 406, 904, 918 and 941 map to 14 through 18, 958 to 21 and 960 to 20. All of
               // them are retried, so a steady 405 ends as ["14"] after three tries.
               if (responseCode == 405) {
                  returnList.add("14");
                  ++attempt;
                  continue;
               }

               if (responseCode == 406) {
                  returnList.add("15");
                  ++attempt;
                  continue;
               }

               if (responseCode == 904) {
                  returnList.add("16");
                  ++attempt;
                  continue;
               }

               if (responseCode == 918) {
                  returnList.add("17");
                  ++attempt;
                  continue;
               }

               if (responseCode == 941) {
                  returnList.add("18");
                  ++attempt;
                  continue;
               }

               if (responseCode == 958) {
                  returnList.add("21");
                  ++attempt;
                  continue;
               }

               if (responseCode == 960) {
                  returnList.add("20");
                  ++attempt;
                  continue;
               }

               // Any other code is final. A JSON body with message gives ["0", message], other
               // JSON gives the JSON text followed by "0", and no body gives ["0"].
               Log.i("SignupFreeAccountTask", "RESULT_FAILED at responseCode: " + responseCode);
               if (!StringUtils.isNullOrEmpty(request.getResponseText())) {
                  ex = new JSONObject(request.getResponseText());
                  Log.i("SignupFreeAccountTask", ex.toString());
                  if (ex.has("message")) {
                     returnList.add("0");
                     returnList.add(ex.getString("message"));
                     return returnList;
                  }

                  returnList.add(ex.toString());
                  returnList.add("0");
                  return returnList;
               }

               returnList.add("0");
               return returnList;
            } catch (Exception e) {
               e.printStackTrace();
               returnList.add("3");
               ++attempt;
               continue;
            }
         }

         return returnList;
      }
   }

   /**
    * Asks the server whether a website name is free. It returns ["1"] when free, ["5"] when taken,
    * ["0"] for other final answers, and "2" or "3" when three tries all fail.
    */
   private Object checkWebSiteName(Object[] params) {
      ArrayList<String> returnList = new ArrayList();

      String url;
      try {
         // The name is URL-encoded as UTF-8 so spaces or & cannot break the query, e.g. "my site"
         // becomes my+site. An encoding failure returns ["3"] before any request.
         url = "?FID=CHK&WebsiteName=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8");
         Log.i("TestWebSiteNameTask", this.baseUrl + url);
      } catch (Exception e) {
         e.printStackTrace();
         returnList.add("3");
         return returnList;
      }

      try {
      int attempt = 0;

      while (true) {
         while(attempt < 3) {
            returnList.clear();

            int responseCode;
            try {
               publishProgress(new Integer[] { Integer.valueOf(attempt), Integer.valueOf(0) });
               MultipartRequest request = new MultipartRequest(this.baseUrl + url, HttpConnUtil.METHOD.GET);
               request.execute();
               responseCode = request.responseCode;
               Log.i("TestWebSiteNameTask", "Response code:" + responseCode);

               // A 200 is final. A JSON body with an error key means the name is taken ("5"), any
               // other JSON means it is free ("1"), and an empty body gives "0"; a non-JSON body
               // throws and is retried as "3".
               if (responseCode == 200) {
                  if (!StringUtils.isNullOrEmpty(request.getResponseText())) {
                     JSONObject ex = new JSONObject(request.getResponseText());
                     Log.i("TestWebSiteNameTask", ex.toString());
                     if (ex.has("error")) {
                        returnList.add("5");
                        return returnList;
                     } else {
                        returnList.add("1");
                        return returnList;
                     }
                  } else {
                     Log.i("TestWebSiteNameTask", "RESULT_FAILED resEntityGet: null");
                     returnList.add("0");
                     return returnList;
                  }
               }

               // 409 is also read as a taken name and returned at once.
               if (responseCode == 409) {
                  returnList.add("5");
                  return returnList;
               } else if (responseCode == 404) {
                  Log.i("TestWebSiteNameTask", "RESPONSE_CODE_404");
                  returnList.add("2");
               } else if (responseCode == 500) {
                  Log.i("TestWebSiteNameTask", "RESPONSE_CODE_500");
                  returnList.add("3");
               } else {
                  if (responseCode == 900) {
                     Log.i("TestWebSiteNameTask", "RESPONSE_CODE_900");
                     returnList.add("0");
                     return returnList;
                  }

                  // Like 900, any unlisted code ends the loop with ["0"] instead of retrying.
                  Log.i("TestWebSiteNameTask", "RESULT_FAILED at responseCode: " + responseCode);
                  returnList.add("0");
                  return returnList;
               }
            } catch (SocketTimeoutException e) {
               e.printStackTrace();
               returnList.add("2");
               ++attempt;
               continue;
            } catch (Exception e) {
               e.printStackTrace();
               returnList.add("3");
               ++attempt;
               continue;
            }
            
            // Reached only after a 404 or 500, the two codes retried here besides exceptions.
            ++attempt;
         }
         
         return returnList;
      }
      } catch (Exception e) {
         e.printStackTrace();
         returnList.add("3");
         return returnList;
      }
   }

   /**
    * GETs baseUrl + params[0]. A non-empty 200 gives ["1", body], an empty 200, a 900 or any
    * unlisted code gives ["0"], and three failed tries leave the last of "2" or "3".
    */
   private Object downloadSettingInfo(Object[] params) {
      ArrayList<String> returnList = new ArrayList();

      int attempt;
      try {
         attempt = 0;
         // params[0] must be a String; anything else throws into the outer catch and returns
         // ["3"].
         String ex = (String) params[0];
         Log.i("DownloadSettingInfoTask", this.baseUrl + ex);

         while(true) {
            while(attempt < 3) {
               returnList.clear();

               int responseCode;
               String result;
               try {
                  publishProgress(new Integer[] { Integer.valueOf(attempt), Integer.valueOf(0) });
                  MultipartRequest request = new MultipartRequest(this.baseUrl + ex, HttpConnUtil.METHOD.GET);
                  request.execute();
                  responseCode = request.responseCode;

                  Log.i("DownloadSettingInfoTask", "Response code:" + responseCode);
                  // The body is read inside the request try, so a failure while reading counts as
                  // a transport error and is retried.
                  result = request.getResponseText();
               } catch (SocketTimeoutException e) {
                  e.printStackTrace();
                  returnList.add("2");
                  ++attempt;
                  continue;
               } catch (Exception e) {
                  e.printStackTrace();
                  returnList.add("3");
                  ++attempt;
                  continue;
               }

               try {
                  if (responseCode == 200) {
                     if (!StringUtils.isNullOrEmpty(result)) {
                        returnList.add("1");
                        returnList.add(result);
                     } else {
                        Log.i("DownloadSettingInfoTask", "RESULT_FAILED resEntityGet: null");
                        returnList.add("0");
                     }

                     return returnList;
                  }

                  if (responseCode == 404) {
                     Log.i("DownloadSettingInfoTask", "RESPONSE_CODE_404");
                     returnList.add("2");
                  } else if (responseCode == 500) {
                     Log.i("DownloadSettingInfoTask", "RESPONSE_CODE_500");
                     returnList.add("3");
                  } else if (responseCode == 900) {
                     Log.i("DownloadSettingInfoTask", "RESPONSE_CODE_900");
                     returnList.add("0");
                     return returnList;
                  } else {
                     Log.i("DownloadSettingInfoTask", "RESULT_FAILED at responseCode: " + responseCode);
                     returnList.add("0");
                     return returnList;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  returnList.add("3");
                  ++attempt;
                  continue;
               }

               // Only 404 and 500 get here; each uses up an attempt and loops.
               ++attempt;
            }
            
            return returnList;
         }
      } catch (Exception e) {
         e.printStackTrace();
         returnList.add("3");
         return returnList;
      }
   }

}
