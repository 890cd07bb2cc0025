/*
 * Registers or verifies a mobile device against one or more server URLs off the UI thread and
 * returns a list of string codes or response values. doInBackground either loops over `urls` in
 * batch mode, wrapping each testAccount result in a JSON string with its URL, or calls testAccount
 * once for `url`. testAccount may first check a device account, then builds a JSON request from
 * positional params and posts it up to three times; on a 200 reply it parses the body and stores
 * settings through AppUtils, CustomLayoutUtils and shared preferences. `callback` must be set
 * before execution and must be an Activity implementing TaskCallback, since it is cast to Activity
 * and Context throughout; it receives attempt progress and the final list.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.TaskCallback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Takes positional Object params, reports progress as pairs of Integers, and produces an ArrayList
 * of Strings typed as Object.
 */
public final class TestAccountTask extends AsyncTask<Object, Integer, Object> {

	private static final String TAG = "TestAccountTask";
	private static final String PN_DEVICE_ID = "PN_DEVICE_ID";
	/**
	 * Cast to Activity and Context for every AppUtils call, so a non-Activity listener would fail
	 * with a ClassCastException inside the task.
	 */
	public TaskCallback callback;
	/**
	 * Target of each request; in batch mode doInBackground overwrites it with every entry of urls
	 * in turn.
	 */
	public String url;
	/**
	 * Raw list whose elements are cast to String one by one; when null or empty the task runs once
	 * against url.
	 */
	public List urls;
	/**
	 * Set only by doInBackground before testAccount reads it; when true, a MobileKey reply yields
	 * just the account and the raw JSON instead of applying settings.
	 */
	public boolean batchMode;

	public TestAccountTask() {
	}

	/**
	 * Expects at least 15 params by position: 0 mobile number, 1 PIN, 2 nickname, 3 OS, 4 app, 5
	 * account, 6 industry, 7 email, 8 password, 9 first name, 10 last name, 11 mobile email, 12
	 * phone, 13 work group, 14 a SignupProcessModel. Fewer makes the array access throw, which the
	 * outer catch turns into "3".
	 */
	public ArrayList testAccount(Object... params) {
		Log.i(TAG, "testAccount: " + url);

		ArrayList test_result_array = new ArrayList<String>();
		JSONStringer request = new JSONStringer();
		JSONObject testAccountResponse = null;
		String ret = null;
		String retType = null;

		try {
			// Treated as not logged in when there is no stored mobile key or the logout flag is
			// set.
			boolean notLoggedIn = false;
			String mobileKey = AppUtils.getInstance()
					.getMobileKey((Activity) callback);
			if (mobileKey == null || AppUtils.isLogout((Activity) callback))
				notLoggedIn = true;

			// For device-account apps that are not logged in, the account is checked before any
			// request is built; a non-200 result returns a one-element list at once.
			if (notLoggedIn && AppUtils.isDeviceAccountApp((Activity) callback)) {
				int httpResultCode = AppUtils.getInstance()
						.checkDeviceAccount((Activity) callback,
								String.valueOf(params[0]));
				if (httpResultCode == 200) {
					AppUtils.getInstance().updateClientAutoLogout(
							(Activity) callback);

				} else {
					// Example: checkDeviceAccount returns 1004, so the list is ["24"] and the
					// server at url is never contacted.
					if (httpResultCode == 0) {
						test_result_array.add("23");
					} else if (httpResultCode == 1004) {
						test_result_array
								.add("24");
					} else if (httpResultCode == 1007) {
						test_result_array
								.add("25");
					} else if (httpResultCode == 400) {
						test_result_array
								.add("31");
					} else if (httpResultCode == 404) {
						test_result_array
								.add("32");
					} else {
						test_result_array
								.add("22");
					}
					return test_result_array;
				}
			}

			// JSONStringer needs every key written between object() and endObject(), so all
			// optional keys below must be added before endObject is called.
			request = request.object();
			// real_timezone is the zone offset in minutes: ZONE_OFFSET is milliseconds, so an
			// offset of 19800000 ms becomes "330". It ignores daylight saving, which is a separate
			// field.
			request.key("encrypt_mobile")
					.value(true)
					.key("mobilePin")
					.value(FormEncryption.encryptDefault(params[1].toString()))
					.key("mobileNickname").value(params[2])
					.key("mobileOs").value(params[3])
					.key("mobileApp").value(params[4])
					.key("mdtaccount").value(params[5])
					.key("deviceModel").value(Build.MODEL)
					.key("mobileOsName").value("ANDROID")
					.key("real_timezone")
					.value(String.valueOf(Calendar.getInstance().get(Calendar.ZONE_OFFSET)/60000))
					.key("deviceId")
					.value(AppUtils.getInstance().getDeviceID(
							(Context) callback)).key(PN_DEVICE_ID)
					.value(GCMUtils.getFirebaseToken());

			// Optional fields are added only when present; apart from industry they must also be
			// non-empty strings.
			if (params[6] != null) {
				request.key("industry").value(params[6]);
			}
			// Email and password go together: "a@b" with an empty password sends neither key.
			if (params[7] != null && params[8] != null) {
				if (params[7].toString().length() > 0
						&& params[8].toString().length() > 0) {
					request.key("emailAddress").value(params[7])
							.key("password").value(params[8]);
				}
			}
			if (params[9] != null && params[9].toString().length() > 0) {
				request.key("firstName").value(params[9]);
			}
			if (params[10] != null && params[10].toString().length() > 0) {
				request.key("lastName").value(params[10]);
			}
			if (params[11] != null && params[11].toString().length() > 0) {
				request.key("mobileEmail").value(params[11]);
			}
			if (params[12] != null && params[12].toString().length() > 0) {
				request.key("phoneNumber").value(params[12]);
			}
			if (params[13] != null && params[13].toString().length() > 0) {
				request.key("workGroup").value(params[13]);
			}
			// A null slot fails instanceof, so no store number is sent without a
			// SignupProcessModel.
			if ((params[14]) instanceof SignupProcessModel) {
				SignupProcessModel spm = (SignupProcessModel) params[14];
				request.key("businessUnitStoreNumber").value(
						spm.getPartnerStoreNumber());
			}
			// Reaching this with the condition true means the device-account check above returned
			// 200; otherwise the encrypted params[0] is sent as the number.
			if (notLoggedIn && AppUtils.isDeviceAccountApp((Activity) callback)) {
				// device account apps register with a fixed mobile number
				request.key("fnId").value("NES");
				request.key("mobileNumber").value(
						FormEncryption.encryptDefault("5555550100"));
			} else
				request.key("mobileNumber").value(
						FormEncryption.encryptDefault(params[0].toString()));

			request.endObject();

			// keep the password out of the log
			JSONObject loggedParams = new JSONObject(request.toString());
			// The copy is re-parsed from the request string, so removing the key here leaves the
			// body that is sent untouched.
			loggedParams.remove("password");
			Log.i(TAG, "Params: " + loggedParams.toString());

			// Up to three attempts. The list is cleared each time, so only the last attempt's
			// entries survive. Codes without a break (960, 958, 941, 918, 904, 406, 405, 500,
			// 404), timeouts and other exceptions retry. Example: 500, 500, 200 reports progress
			// 1, 2, 3 and returns the 200 result.
			for (int i = 0; i < 3; i++) {
				// clear arraylist result
				test_result_array.clear();

				try {
					// Sends the attempt number (1 to 3) with a fixed 0, which onProgressUpdate
					// passes to the callback on the UI thread.
					publishProgress(i + 1, 0);
					MultipartRequest httpRequest = new MultipartRequest(url);

					// Every retry posts the same finished request body.
					httpRequest.writeRawBody(request.toString());
					httpRequest.execute();
					int testAccountResponseCode = httpRequest.getResponseCode();
					Log.i(TAG, "Response code:" + testAccountResponseCode);
					if (testAccountResponseCode == 200) {
						ret = httpRequest.getResponseText();
						Log.i(TAG, "Ret received");

						// A 200 with an empty body yields a single "" entry and still ends the
						// retries.
						if (!StringUtils.isNullOrEmpty(ret)) {
							testAccountResponse = new JSONObject(ret);

							// check if it's valid response
							if (testAccountResponse.has("deviceId")
									&& testAccountResponse.has("signature")) {

								// The returned key and signature are checked against this device's
								// ID; a mismatch adds "34" and stores nothing.
								String deviceID = AppUtils.getInstance()
										.getDeviceID((Context) callback);

								String mobileKeyVariable = testAccountResponse
										.getString("deviceId");
								String signature = testAccountResponse
										.getString("signature");
								boolean validateSignature = AppUtils
										.getInstance().isSignatureValid(
												mobileKeyVariable,
												signature, deviceID);
								if (!validateSignature) {
									Log.i(TAG,
											"testAccount validateSignature: false");
									test_result_array
											.add("34");
								} else {
									// Outside batch mode the list becomes [MobileKey,
									// isPaidAccount, accountFlavors, MobileNumber, Pin, Nickname],
									// with "" for each missing field so positions stay fixed.
									if (testAccountResponse.has("MobileKey")) {
										Log.i(TAG, "testAccount: "
												+ "MOBILE_KEY");
										test_result_array
												.add(testAccountResponse
														.getString("MobileKey"));
										if (!batchMode) {
											if (testAccountResponse
													.has("isPaidAccount")) {
												test_result_array
														.add(testAccountResponse
																.getString("isPaidAccount"));
											} else {
												test_result_array.add("");
											}
											if (testAccountResponse
													.has("DemoPaidStatus")) {
												Log.i(TAG,
														"setDemoPaidStatus: "
																+ testAccountResponse.getString("DemoPaidStatus"));
												AppUtils.getInstance().setDemoPaidStatus((Context) callback,
														testAccountResponse.getString("DemoPaidStatus"));
											}

											if (testAccountResponse
													.has("accountFlavors")) {
												Log.i(TAG,
														"testAccount: ACCOUNT_FLAVORS:"
																+ testAccountResponse
																		.getString("accountFlavors"));
												test_result_array
														.add(testAccountResponse
																.getString("accountFlavors"));

												// a dispatch plan turns on both dispatch buttons
												if (testAccountResponse.getString("accountFlavors").equals("dispatch")) {
													// Both buttons are forced on here, but the
													// show_dispatch_btn and show_get_data_btn values
													// applied further down replace them when the reply
													// carries them.
													AppUtils.getInstance().setShowDispatchButton((Activity) callback, "true");
													AppUtils.getInstance().setShowGetDataButton((Activity) callback, "true");
												}
											} else {
												test_result_array.add("");
											}

											if (testAccountResponse.has("MobileNumber")) {
												test_result_array.add(testAccountResponse.getString("MobileNumber"));
											} else {
												test_result_array
														.add("");
											}
											if (testAccountResponse.has("Pin")) {
												test_result_array.add(testAccountResponse.getString("Pin"));
											} else {
												test_result_array
														.add("");
											}
											if (testAccountResponse.has("Nickname")) {
												test_result_array.add(testAccountResponse.getString("Nickname"));
											} else {
												test_result_array
														.add("");
											}

											// Applied after the flavor check, so an explicit flag
											// in the reply decides the final button state.
											if (testAccountResponse.has("show_dispatch_btn")) {
												Log.i(TAG, "setShowingDispatchButton: " + testAccountResponse.getString("show_dispatch_btn"));
												AppUtils.getInstance().setShowDispatchButton((Activity)callback,testAccountResponse.getString("show_dispatch_btn"));
											}
											if (testAccountResponse.has("show_get_data_btn")) {
												Log.i(TAG, "setShowingGetDataButton: " + testAccountResponse.getString("show_get_data_btn"));
												AppUtils.getInstance().setShowGetDataButton((Activity)callback,testAccountResponse.getString("show_get_data_btn"));
											}

											AppUtils.getInstance().updateBrandingOptions(
													(Activity) callback,
													testAccountResponse);
											// Compares the returned key with the one already
											// stored; a different key clears all custom layout
											// items before the new settings are applied.
											if (!testAccountResponse
													.getString("MobileKey")
													.equals(AppUtils
															.getInstance()
															.getMobileKey(
																	(Context) callback))) {
												CustomLayoutUtils.getInstance().clearAllCustomItems((Activity) callback);
											}

											// Only a TestAccountActivity can report a mobile
											// update; in that case the settings are stored but not
											// applied here.
											boolean mNewMobile = callback instanceof TestAccountActivity ? ((TestAccountActivity) callback).mobileUpdate : false;
											Log.i(TAG, "doInBackground mNewMobile: " + mNewMobile);
											if(mNewMobile){
												CustomLayoutUtils.getInstance().settingsJson = testAccountResponse;
											}else {
												CustomLayoutUtils.getInstance().settingsJson = testAccountResponse;
												CustomLayoutUtils.getInstance().applyJsonSettings((Activity) callback);
											}

											if (testAccountResponse.has("Account")) {
												AppUtils.getInstance().setMdtAccount((Context) callback,
														testAccountResponse.getString("Account"));
											}

											// remember the e-mail address used for verification
											if (testAccountResponse.has("mb_mmb_email")) {
												// The address is kept in its own preferences file
												// named like its key; commit writes synchronously,
												// which is acceptable on this background thread.
												SharedPreferences.Editor editor = ((Context) callback)
														.getSharedPreferences("mb_mmb_email", Context.MODE_PRIVATE).edit();
												editor.putString("mb_mmb_email",
														testAccountResponse.getString("mb_mmb_email"));
												editor.commit();
											}

											if(testAccountResponse.has("mobileRetrieveIsReadOnly")){

												AppUtils.getInstance().setMobileRetrieveIsReadOnly((Context) callback,
														testAccountResponse.getString("mobileRetrieveIsReadOnly"));

											}

											// clear saved or submitted entries after a logout
											if(AppUtils.getInstance().isLogout((Context) callback)){
												// Runs while the logout flag is still set, clearing
												// the saved and submitted log for the account just
												// signed in.
												AppUtils.getInstance().clearSavedOrSubmissionLog((Context)callback);
											}

										} else {
											// Batch mode returns [Account, full JSON]. getString
											// throws if Account is missing, which the inner catch
											// turns into "3" and another attempt.
											String mdtAccount = testAccountResponse
													.getString("Account");
											Log.i(TAG,
													"testAccount setMdtAccount: "
															+ mdtAccount);
											test_result_array.add(mdtAccount);
											test_result_array
													.add(testAccountResponse
															.toString());
										}
										// Any reply carrying a MobileKey, batch or not, clears the
										// license lock that a 992 response sets.
										AppUtils.getInstance().setLicenseLocked(
												(Context) callback, false);
									} else if (testAccountResponse
											.has("partnerMobile")) {
										// No key but a partner marker: ["accountpartner", full
										// JSON] is left for the caller to handle.
										Log.i(TAG, "testAccount: partnerMobile");
										test_result_array.add("accountpartner");
										test_result_array.add(testAccountResponse
												.toString());
									} else {
										Log.i(TAG, "testAccount: Account List");
										// Neither marker is present, so the reply is handed back
										// as ["accountlist", full JSON] for the caller to show.
										test_result_array.add("accountlist");
										test_result_array.add(testAccountResponse
												.toString());
									}
								}
							} else {
								// Replies without deviceId and signature get the same handling
								// with no signature check.
								if (testAccountResponse.has("MobileKey")) {
									Log.i(TAG, "testAccount: " + "MOBILE_KEY");
									test_result_array.add(testAccountResponse
											.getString("MobileKey"));
									if (!batchMode) {
										if (testAccountResponse
												.has("isPaidAccount")) {
											test_result_array
													.add(testAccountResponse
															.getString("isPaidAccount"));
										} else {
											test_result_array.add("");
										}
										if (testAccountResponse
												.has("DemoPaidStatus")) {
											Log.i(TAG,
													"setDemoPaidStatus: "
															+ testAccountResponse.getString("DemoPaidStatus"));
											AppUtils.getInstance().setDemoPaidStatus((Context) callback,
													testAccountResponse.getString("DemoPaidStatus"));
										}

										if (testAccountResponse
												.has("accountFlavors")) {
											Log.i(TAG,
													"testAccount: ACCOUNT_FLAVORS:"
															+ testAccountResponse
																	.getString("accountFlavors"));
											test_result_array
													.add(testAccountResponse
															.getString("accountFlavors"));
											// a dispatch plan turns on both dispatch buttons
											if (testAccountResponse.getString("accountFlavors").equals("dispatch")) {
												AppUtils.getInstance().setShowDispatchButton((Activity) callback, "true");
												AppUtils.getInstance().setShowGetDataButton((Activity) callback, "true");
											}
										} else {
											test_result_array.add("");
										}
										if (testAccountResponse.has("MobileNumber")) {
											test_result_array.add(testAccountResponse.getString("MobileNumber"));
										} else {
											test_result_array
													.add("");
										}
										if (testAccountResponse.has("Pin")) {
											test_result_array.add(testAccountResponse.getString("Pin"));
										} else {
											test_result_array
													.add("");
										}
										if (testAccountResponse.has("Nickname")) {
											test_result_array.add(testAccountResponse.getString("Nickname"));
										} else {
											test_result_array
													.add("");
										}

										if (testAccountResponse.has("show_dispatch_btn")) {
											Log.i(TAG, "setShowingDispatchButton: " + testAccountResponse.getString("show_dispatch_btn"));
											AppUtils.getInstance().setShowDispatchButton((Activity)callback,testAccountResponse.getString("show_dispatch_btn"));
										}
										if (testAccountResponse.has("show_get_data_btn")) {
											Log.i(TAG, "setShowingGetDataButton: " + testAccountResponse.getString("show_get_data_btn"));
											AppUtils.getInstance().setShowGetDataButton((Activity)callback,testAccountResponse.getString("show_get_data_btn"));
										}

										AppUtils.getInstance().updateBrandingOptions(
												(Activity) callback,
												testAccountResponse);
										if (!testAccountResponse
												.getString("MobileKey")
												.equals(AppUtils
														.getInstance()
														.getMobileKey(
																(Context) callback))) {
											CustomLayoutUtils.getInstance().clearAllCustomItems((Activity) callback);
										}

										boolean mNewMobile = callback instanceof TestAccountActivity ? ((TestAccountActivity) callback).mobileUpdate : false;
										Log.i(TAG, "doInBackground mNewMobile: " + mNewMobile);
										if(mNewMobile){
											CustomLayoutUtils.getInstance().settingsJson = testAccountResponse;
										}else {
											CustomLayoutUtils.getInstance().settingsJson = testAccountResponse;
											CustomLayoutUtils.getInstance().applyJsonSettings((Activity) callback);
										}

										if (testAccountResponse.has("Account")) {
											AppUtils.getInstance().setMdtAccount((Context) callback,
													testAccountResponse.getString("Account"));
										}

										// remember the e-mail address used for verification
										if (testAccountResponse.has("mb_mmb_email")) {
											SharedPreferences.Editor editor = ((Context) callback)
													.getSharedPreferences("mb_mmb_email", Context.MODE_PRIVATE).edit();
											editor.putString("mb_mmb_email",
													testAccountResponse.getString("mb_mmb_email"));
											editor.commit();
										}

										if(testAccountResponse.has("mobileRetrieveIsReadOnly")){

											AppUtils.getInstance().setMobileRetrieveIsReadOnly((Context) callback,
													testAccountResponse.getString("mobileRetrieveIsReadOnly"));

										}

										// clear saved or submitted entries after a logout
										if(AppUtils.getInstance().isLogout((Context) callback)){
											AppUtils.getInstance().clearSavedOrSubmissionLog((Context)callback);
										}

									} else {
										String mdtAccount = testAccountResponse
												.getString("Account");
										Log.i(TAG, "testAccount setMdtAccount: "
												+ mdtAccount);
										test_result_array.add(mdtAccount);
										test_result_array
												.add(testAccountResponse
														.toString());
									}
									AppUtils.getInstance().setLicenseLocked(
											(Context) callback, false);
								} else if (testAccountResponse
										.has("partnerMobile")) {
									Log.i(TAG, "testAccount: partnerMobile");
									test_result_array.add("accountpartner");
									test_result_array.add(testAccountResponse
											.toString());
								} else {
									Log.i(TAG, "testAccount: Account List");
									test_result_array.add("accountlist");
									test_result_array.add(testAccountResponse
											.toString());
								}
							}
						} else {
							test_result_array.add("");
						}
						// Any 200 ends the attempts, whatever the body held.
						break;
					} else if (testAccountResponseCode == 992) {
						retType = "30";
						test_result_array.add(retType);
						// 992 also marks the license as locked, which a later successful MobileKey
						// reply undoes.
						AppUtils.getInstance().setLicenseLocked((Context) callback,
								true);
						break;
					} else if (testAccountResponseCode == 991) {
						retType = "29";
						test_result_array.add(retType);
						break;
					} else if (testAccountResponseCode == 984) {
						retType = "28";
						test_result_array.add(retType);
						break;
					} else if (testAccountResponseCode == 981) {
						retType = "27";
						test_result_array.add(retType);
						break;
					} else if (testAccountResponseCode == 971) {
						retType = "26";
						test_result_array.add(retType);
						break;
					} else if (testAccountResponseCode == 960) {
						// From here through 404, except 900, there is no break, so the code is
						// recorded and the request is sent again.
						retType = "20";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 958) {
						retType = "19";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 941) {
						retType = "18";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 918) {
						retType = "17";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 904) {
						retType = "16";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 406) {
						retType = "15";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 405) {
						retType = "14";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 900) {
						retType = "6";
						test_result_array.add(retType);
						break;
					} else if (testAccountResponseCode == 500) {
						retType = "3";
						test_result_array.add(retType);
					} else if (testAccountResponseCode == 404) {
						retType = "2";
						test_result_array.add(retType);
					} else {
						// Unlisted codes add "" and stop retrying.
						retType = "";
						test_result_array.add(retType);
						break;
					}
				} catch (SocketTimeoutException e) {
					// A timeout adds "2" and, with no break, tries again.
					retType = "2";
					test_result_array.add(retType);
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure, including JSON parse errors, adds "3" and tries again.
					retType = "3";
					test_result_array.add(retType);
				} finally {
					// Runs after every attempt, including those that break out of the loop.
					AppUtils.clearJsonObject(testAccountResponse);
				}
			}

			// After three failed attempts this holds only the last attempt's code.
			return test_result_array;
		} catch (Exception e) {
			e.printStackTrace();
			// Covers failures outside the retry loop, such as the device-account check or a short
			// params array; "3" is appended to whatever the list already holds.
			retType = "3";
			test_result_array.add(retType);
		} finally {
			AppUtils.clearJsonObject(testAccountResponse);
		}
		return test_result_array;
	}

	/**
	 * Runs on the worker thread and returns either the plain list from one testAccount call or one
	 * JSON string per URL.
	 */
	@Override
	public Object doInBackground(Object... params) {

		Log.i(TAG, "doInBackground");

		ArrayList listOfResult = new ArrayList<String>();
		if (urls != null && urls.size() > 0) {
			// Set before each testAccount call reads it, so batch replies skip applying settings
			// and return the raw JSON.
			batchMode = true;
			for (int i = 0; i < urls.size(); i++) {
				try {
					url = (String) urls.get(i);
					// The same params are sent to every URL; only url changes between calls.
					ArrayList<String> resultList = testAccount(params);

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("url", url);

					JSONArray jsonArray = new JSONArray();
					for (String resultz : resultList) {
						jsonArray.put(resultz);
					}

					jsonObject.put("result", jsonArray);
					// Each entry looks like {"url": <entry>, "result": ["acct", "{...}"]}, keeping
					// the results in the order of urls.
					listOfResult.add(jsonObject.toString());

					AppUtils.nullifyJsonArray(jsonArray);
					AppUtils.clearJsonObject(jsonObject);
				} catch (Exception e) {
					// A URL whose result cannot be wrapped is skipped and leaves no entry in the
					// list.
					e.printStackTrace();
				}

			}
		} else {
			batchMode = false;
			// Single mode returns testAccount's list directly, so its entries are codes or values,
			// not JSON strings.
			listOfResult = testAccount(params);

		}

		return listOfResult;
	}

	/**
	 * Runs on the UI thread; nothing is delivered when callback is null, and the result is cast
	 * back to the list built in doInBackground.
	 */
	@Override
	public void onPostExecute(Object result) {

		synchronized (this) {
			if (callback != null) {
				ArrayList retType = (ArrayList<String>) result;
				callback.onTestComplete(retType);
			}
		}
	}

	/**
	 * values[0] is the attempt number and values[1] is the 0 sent with it by publishProgress.
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (callback != null)
				callback.progressUpdate(values[0], values[1]);
		}
	}
}
