/*
 * Handles Firebase push messages for the app's data center and turns them into local work.
 * onMessageReceived drops messages whose sender does not match the data center Firebase app, then
 * branches on the payload: an empty payload triggers a dispatch download, a Stripe checkout update
 * is saved and may raise a notification, a reqID fetches dispatch status and deletes records the
 * server marks "NG", and a "kind" field pulls pending notifications through getNotifyApp. Stripe
 * database work is serialized on STRIPE_LOCK, and repeat notifications are filtered through
 * markStripeNotified, which uses the session's database row when there is one and an in-memory set
 * otherwise.
 */
package com.renvorio.doforms.android.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

public class MyFirebaseMessageService extends FirebaseMessagingService {
  private static final String TAG = MyFirebaseMessageService.class.getSimpleName();
  public static String BROADCAST_NOTIFICATION_MESSAGES = "BROADCAST_NOTIFICATION_MESSAGES";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());
    FirebaseApp firebaseApp = GCMUtils.getDataCenterFirebaseApp(this);
    // Only messages from the data center Firebase app's sender ID are handled; with no such app
    // configured every message is dropped.
    if (firebaseApp == null || !firebaseApp.getOptions().getGcmSenderId().equals(remoteMessage.getFrom())) {
      Log.d(
          TAG,
          "onMessageReceived return due to not in app: "
              + (firebaseApp == null ? "null" : firebaseApp.getName()));
      return;
    }

    Log.d(TAG, "onMessageReceived found app: " + firebaseApp.getName());
    if (remoteMessage.getNotification() != null) {
      Log.d(TAG, "onMessageReceived Notification Body: " + remoteMessage.getNotification().getBody());
    }

    Log.d(TAG, "onMessageReceived data payload: " + remoteMessage.getData());

    // A message with no data fields is a plain signal to fetch dispatch data, which needs a device
    // ID; nothing else is done with it.
    if (remoteMessage.getData().size() <= 0) {
      if (!StringUtils.isNullOrEmpty(AppUtils.instance.getDeviceID(this))) {
        GCMUtils.downloadDispatchData(MyFirebaseMessageService.this);
      }
      return;
    }

    Map<String, String> data = remoteMessage.getData();

    // Stripe updates end processing here, so a reqID or kind in the same payload is not acted on.
    if ("stripe.checkout.updated".equals(data.getOrDefault("type", null))) {
      Log.i(
          TAG,
          "onMessageReceived Stripe session "
              + data.getOrDefault("sessionId", null)
              + " checkoutStatus: "
              + data.getOrDefault("checkoutStatus", null)
              + " paymentStatus: "
              + data.getOrDefault("paymentStatus", null));
      // Saving runs before the notification step, which reads the same session row back through
      // markStripeNotified and storedStripeCurrency.
      saveStripeStatus(
          data.getOrDefault("sessionId", null),
          data.getOrDefault("checkoutStatus", null),
          data.getOrDefault("paymentStatus", null),
          data);
      showStripeStatusNotification(
          data.getOrDefault("sessionId", null),
          data.getOrDefault("checkoutStatus", null),
          data.getOrDefault("paymentStatus", null),
          data.getOrDefault("total", null),
          data.getOrDefault("currency", null));
      return;
    }

    String reqID = data.getOrDefault("reqID", null);
    if (!StringUtils.isNullOrEmpty(reqID)) {
      AppUtils appUtils = AppUtils.instance;
      if ("".equals(reqID)) {
        Log.i("CommonUtils", "getDispatchStatusresult return due to no reqID");
      } else {
        try {
          // Asks the server for the result of the dispatch status request named by reqID.
          String statusUrl =
              AppUtils.getDataCenterUrl(appUtils.appContext)
                  + "/updateDispatchsStatus?fnID=getResult&reqID="
                  + reqID;
          Log.i("CommonUtils", "getDispatchStatusResult Url ::" + statusUrl);
          try {
            MultipartRequest statusRequest = new MultipartRequest(statusUrl);
            statusRequest.execute();
            int statusCode = statusRequest.getResponseCode();
            Log.i("CommonUtils", "getDispatchStatusResult Response code:" + statusCode);
            if (statusCode == 200) {
              String statusBody = statusRequest.getResponseText();
              if (!StringUtils.isNullOrEmpty(statusBody)) {
                Log.i("CommonUtils", "getDispatchStatusResult responseBody:" + statusBody);
                JSONObject statusJson = new JSONObject(statusBody);
                Iterator<String> keys = statusJson.keys();
                boolean changed = false;
                while (keys.hasNext()) {
                  String key = keys.next();
                  // Only string values are examined, and each such key is passed to
                  // deleteDispatchRecordDownloaded.
                  if (statusJson.get(key) instanceof String) {
                    String value = (String) statusJson.get(key);
                    Log.i("CommonUtils", "getDispatchStatusResult key:" + key + " = " + value);
                    // Only "NG" removes the local record; changed becomes true if any deletion
                    // reports success.
                    if ("NG".equals(value)) {
                      changed |= appUtils.deleteDispatchRecordDownloaded(key);
                    }
                  }
                }
                if (changed) {
                  // One broadcast with a count of 1 tells BROADCAST_ACTION listeners to refresh,
                  // however many records were deleted.
                  Intent intent = new Intent(DispatchDataService.BROADCAST_ACTION);
                  intent.putExtra(DispatchDataService.KEY_COUNT, 1);
                  appUtils.appContext.sendBroadcast(intent);
                }
              }
            } else if (statusCode == 404) {
              Log.e("CommonUtils", "Server being temporarily unavailable");
            } else if (statusCode == 500) {
              Log.e("CommonUtils", "Update status failed");
            } else if (statusCode == 901) {
              Log.e("CommonUtils", "Record has been deleted in server");
            }
          } catch (SocketTimeoutException e) {
            Log.e("CommonUtils", "SocketTimeoutException");
          } catch (Exception e) {
            e.printStackTrace();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Runs after the reqID branch, so one message can trigger both a status fetch and a
    // notification fetch.
    if (!StringUtils.isNullOrEmpty(data.getOrDefault("kind", null))) {
      getNotifyApp(this);
      final Intent intent0 = new Intent(BROADCAST_NOTIFICATION_MESSAGES);
      sendBroadcast(intent0);
    }
  }

  /**
   * Fallback duplicate filter for sessions with no database row; entries are
   * "sessionId:checkoutStatus" and last only as long as the process.
   */
  private static final Set<String> sStripeNotified = Collections.synchronizedSet(new HashSet<>());

  /**
   * Serializes every Stripe FileDbAdapter use in this class, together with updates to the fallback
   * set.
   */
  private static final Object STRIPE_LOCK = new Object();

  /**
   * Returns true when the status should be notified. With a stored row for the session, the
   * database update's result decides; with no row, or after a database error, adding to
   * sStripeNotified decides, so a repeated session and status pair returns false. The finally
   * block closes the cursor and database even on the early return.
   */
  private boolean markStripeNotified(String sessionId, String checkoutStatus) {
    synchronized (STRIPE_LOCK) {
      FileDbAdapter mDbAdapter = new FileDbAdapter(this);
      Cursor cursor = null;
      try {
        mDbAdapter.open();
        mDbAdapter.createStripeCheckoutTable();
        cursor = mDbAdapter.getStripeCheckoutBySession(sessionId);
        if (cursor == null) {
          Log.i(TAG, "markStripeNotified unknown: " + sessionId);
        } else {
          return mDbAdapter.updateStripeCheckoutStatus(
              System.currentTimeMillis(), sessionId, checkoutStatus);
        }
      } catch (Exception e) {
        Log.e(TAG, "markStripeNotified: " + e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
        mDbAdapter.close2();
      }
      return sStripeNotified.add(sessionId + ":" + checkoutStatus);
    }
  }

  private void saveStripeStatus(
      String sessionId, String checkoutStatus, String paymentStatus, Map<String, String> data) {
    synchronized (STRIPE_LOCK) {
      FileDbAdapter mDbAdapter = new FileDbAdapter(this);
      try {
        mDbAdapter.open();
        mDbAdapter.createStripeCheckoutTable();
        boolean updated =
            mDbAdapter.updatePaymentStatus(
                sessionId,
                checkoutStatus,
                paymentStatus,
                new JSONObject(data).toString(),
                System.currentTimeMillis());
        Log.i(TAG, "saveStripeStatus " + sessionId + " " + checkoutStatus + "/" + paymentStatus + ": " + updated);
        // The sync is posted to the main thread, and only when a row actually changed.
        if (updated) {
          new Handler(android.os.Looper.getMainLooper())
              .post(MyFirebaseMessageService::syncStripeStatus);
        }
      } catch (Exception e) {
        Log.e(TAG, "saveStripeStatus: " + e);
      } finally {
        mDbAdapter.close2();
      }
    }
  }

  private static void syncStripeStatus() {
    // Nothing is started when no current activity is tracked.
    Activity activity = ActivityTracker.instance == null ? null : ActivityTracker.instance.getCurrentActivity();
    if (activity != null) {
      StripeStatusSyncActivity.maybeStart(activity);
    }
  }

  private void showStripeNotification(String sessionId, String text) {
    try {
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel whose ID already exists does not duplicate it, so doing it per
      // notification keeps the channel present.
      String channelId = getPackageName() + "ChannelId";
      NotificationChannel notificationChannel =
          new NotificationChannel(channelId, getPackageName() + "ChannelName", NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(notificationChannel);

      NotificationCompat.Builder notification =
          new NotificationCompat.Builder(this, channelId)
              .setSmallIcon(R.drawable.notification_icon)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(text)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setDefaults(-1)
              .setShowWhen(true)
              .setAutoCancel(true);
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launchIntent != null) {
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping opens the app's launcher activity; with no launch intent the notification has no
        // tap action. Recent Android versions require an explicit mutability flag on a
        // PendingIntent.
        notification.setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      // The ID comes from the session ID, so a later notification for the same session replaces
      // the earlier one.
      notificationManager.notify(sessionId.hashCode(), notification.build());
      Log.i(
          TAG,
          "showStripeNotification "
              + sessionId
              + ": "
              + text
              + ", enabled: "
              + NotificationManagerCompat.from(this).areNotificationsEnabled());
    } catch (Exception e) {
      Log.e(TAG, "showStripeNotification: " + e);
    }
  }

  private void showStripeStatusNotification(
      String sessionId,
      String checkoutStatus,
      String paymentStatus,
      String amount,
      String currency) {
    int messageRes;
    // Only a complete checkout with a completed payment, or an expired checkout, notifies; any
    // other combination is logged and dropped before the duplicate check.
    if ("complete".equals(checkoutStatus) && StripePaymentUtils.isPaymentComplete(paymentStatus)) {
      messageRes = R.string.stripe_payment_completed;
    } else if ("expired".equals(checkoutStatus)) {
      messageRes = R.string.stripe_payment_expired;
    } else {
      Log.i(
          TAG,
          "showStripeStatusNotification ignored status: "
              + checkoutStatus
              + ", paymentStatus: "
              + paymentStatus);
      return;
    }

    // The duplicate check runs only for statuses that would notify, so ignored statuses are never
    // recorded.
    if (!markStripeNotified(sessionId, checkoutStatus)) {
      Log.i(TAG, "showStripeStatusNotification duplicate: " + sessionId + " " + checkoutStatus);
      return;
    }

    String currencyValue = storedStripeCurrency(sessionId);
    // The payload currency wins if getAmountScale recognizes it, else the stored currency, else
    // null, which leaves the amount empty.
    String stripeCurrency = StripePaymentUtils.getAmountScale(currency) != null ? currency.trim()
        : StripePaymentUtils.getAmountScale(currencyValue) != null ? currencyValue.trim() : null;
    String stripeAmount = "";
    try {
      Integer amountScale = StripePaymentUtils.getAmountScale(stripeCurrency);
      if (amountScale != null) {
        // The amount arrives in minor units and is divided by the scale: with a scale of 100,
        // "1999" becomes 19.99, while a scale of 1 keeps whole units with no decimals. A null or
        // non-numeric amount, or a division that doesn't terminate, throws and leaves stripeAmount
        // empty.
        stripeAmount =
            new BigDecimal(amount.trim())
                .divide(BigDecimal.valueOf(amountScale))
                .setScale(amountScale == 1 ? 0 : 2, RoundingMode.HALF_UP)
                .toPlainString();
      }
    } catch (Exception ignored) {
    }
    // Without an amount, the matching no-amount message is used in place of the formatted one.
    String text =
        stripeAmount.length() > 0
            ? getString(messageRes, stripeAmount)
            : getString(
                messageRes == R.string.stripe_payment_completed
                    ? R.string.stripe_payment_completed_no_amount
                    : R.string.stripe_payment_expired_no_amount);
    showStripeNotification(sessionId, text);
  }

  /**
   * Reads the currency stored for the session; null when there is no row or the lookup fails.
   */
  private String storedStripeCurrency(String sessionId) {
    synchronized (STRIPE_LOCK) {
      FileDbAdapter mDbAdapter = new FileDbAdapter(this);
      Cursor cursor = null;
      try {
        mDbAdapter.open();
        mDbAdapter.createStripeCheckoutTable();
        cursor = mDbAdapter.getStripeCheckoutBySession(sessionId);
        if (cursor != null) {
          return cursor.getString(cursor.getColumnIndexOrThrow("currency"));
        }
      } catch (Exception e) {
        Log.e(TAG, "storedStripeCurrency: " + e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
        mDbAdapter.close2();
      }
    }
    return null;
  }

  @Override
  public void onNewToken(String s) {
    Log.d(TAG, "onNewToken token: " + s);
    GCMUtils.fetchFirebaseToken(MyFirebaseMessageService.this, true);
  }

  /**
   * Fetches pending app notifications for this device, stores each in the notification table and
   * acknowledges them to the server. Returns true when the fetch returns 200 with nothing to
   * acknowledge, or when the acknowledgement returns 200; any other code or an exception gives
   * false. Once opened, the database is closed in the finally block.
   */
  @SuppressLint("NewApi")
  public static boolean getNotifyApp( Context context ) {
    try {
        FileDbAdapter mDbAdapter;
        MultipartRequest multipartRequest;
        String linkMessage =
                AppUtils.getDataCenterUrl(context)
                        + "/client/notifyApp?fnId=get&id="
                        + AppUtils.instance.getDeviceID(context);
        Log.i(TAG, "getNotifyApp get link:" + linkMessage);
        mDbAdapter = new FileDbAdapter(context);
        mDbAdapter.open();
        try {
            multipartRequest = new MultipartRequest(linkMessage, HttpConnUtil.METHOD.GET);
            multipartRequest.execute();

            int responseCode = multipartRequest.getResponseCode();
            Log.i(TAG, "getNotifyApp Response code:" + responseCode);
            // The table is created on demand so the inserts below succeed on a database that lacks
            // it.
            if (!mDbAdapter.isTableExists("notification")) {
                mDbAdapter.database.execSQL(
                        "create table notification (_id integer primary key autoincrement, recordKey not null, key text , body text , dismissed int );");
            }
            JSONArray keyDelivered = new JSONArray();

            if (responseCode == 200) {
                String recordKey;
                String bodyMessage;
                String deviceId = AppUtils.instance.getDeviceID(context);
                String responseBody = multipartRequest.getResponseText();
                if (!StringUtils.isNullOrEmpty(responseBody)) {

                    Log.i(TAG, "getNotifyApp responseBody:" + responseBody);
                    JSONArray messageArr = new JSONArray(responseBody);
                    for (int i = 0; i < messageArr.length(); i++) {
                        JSONObject jObj = messageArr.getJSONObject(i);
                        // A key or body that is present but not a string throws
                        // ClassCastException, which ends the loop and returns false while keeping
                        // rows already inserted.
                        recordKey =
                                (jObj.has("key"))
                                        ? (String) jObj.get("key")
                                        : "";
                        bodyMessage =
                                (jObj.has("body"))
                                        ? (String) jObj.get("body")
                                        : "";
                        // Entries missing either field are neither stored nor acknowledged as
                        // delivered.
                        if (!(StringUtils.isNullOrEmpty(recordKey) || StringUtils.isNullOrEmpty(bodyMessage))) {
                            Log.i(TAG, "getNotifyApp, messageKey: "+recordKey+", messageBody: "+bodyMessage);
                            mDbAdapter.insertNotification(deviceId,recordKey ,bodyMessage);
                            keyDelivered.put(recordKey);
                        }
                    }
                }
                // Acknowledges only the keys stored in this call, as
                // {"fnId":"delivered","data":[keys]}; for example, two stored entries send both
                // keys in one POST.
                if(keyDelivered.length()>0){
                    String linkDelivered =
                            AppUtils.getDataCenterUrl(context)
                                    + "/client/notifyApp";
                    JSONObject json = new JSONObject();
                    json.put("fnId", "delivered");
                    json.put("data", keyDelivered);
                    Log.i(TAG, "getNotifyApp json: " + json);
                    multipartRequest = new MultipartRequest(linkDelivered, HttpConnUtil.METHOD.POST, 0);
                    Log.i(TAG, "getNotifyApp delivered link:" + linkDelivered);
                    multipartRequest.writeRawBody(json.toString());
                    multipartRequest.execute();

                    responseCode = multipartRequest.getResponseCode();
                    Log.i(TAG, "getNotifyApp Response code:" + responseCode);
                    if (responseCode == 200) {
                        return true;
                    }
                }else{
                    // A 200 whose list was empty or fully skipped counts as success with nothing
                    // to acknowledge.
                    return true;
                }

            }
        } catch (SocketTimeoutException se) {
            Log.e(TAG, "SocketTimeoutException");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            mDbAdapter.close2();
        }
    }catch(Exception e){e.printStackTrace();}

    return false;
  }

}
