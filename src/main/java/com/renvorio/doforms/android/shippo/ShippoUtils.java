/*
 * Wraps the Shippo client library and the app's own servlet for creating shipping labels, quoting
 * rates, turning a free-text address into a Shippo Address, and getting the access code the calls
 * depend on. Address and parcel fields are copied into plain maps and sent as shipment or
 * transaction requests with async false, so each call returns the finished result. The access code
 * is shared through the private "shippo_ref" preferences under "authorization_code", always
 * written encrypted by updateAuthorizationCode and decrypted by getAuthorizationCode. The label
 * and rate methods return Object, so callers must check its type: a result object on success,
 * otherwise messages or error text.
 */
package com.renvorio.doforms.android.shippo;

import session.ShippoSession;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ShippoAuthorizingActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.shippo.model.Address;
import com.shippo.model.Parcel;
import com.shippo.model.Rate;
import com.shippo.model.Shipment;
import com.shippo.model.Transaction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShippoUtils {

	/**
	 * Adding one to this gives the single geocoder result that parseAddress asks for.
	 */
	public static final int NO_RESULT = 0;

	/** Creates a label for the shipment with the given carrier account and service level
	 *@return the Transaction on success, else its messages or the error message*/
	public static Object createLabel(Address fromAddress, Address toAddress, Parcel parcel, String carrierAccountId, String servicelevelToken, String labelFileType) {
		Transaction transaction;
		Object retResult;
		try {

			// The destination map carries no metadata; only the sender map below does.
			HashMap<String, Object> to = new HashMap<String, Object>();
		    to.put("name", toAddress.getName());
		    to.put("company", toAddress.getCompany());
		    to.put("street1", toAddress.getStreet1());
		    to.put("city", toAddress.getCity());
		    to.put("state", toAddress.getState());
		    to.put("zip", toAddress.getZip());
		    to.put("country", toAddress.getCountry());
		    to.put("phone", toAddress.getPhone());
		    to.put("email", toAddress.getEmail());
	    
		    HashMap<String, Object> from = new HashMap<String, Object>();
		    from.put("name", fromAddress.getName());
		    from.put("company", fromAddress.getCompany());
		    from.put("street1", fromAddress.getStreet1());
		    from.put("city", fromAddress.getCity());
		    from.put("state", fromAddress.getState());
		    from.put("zip", fromAddress.getZip());
		    from.put("country", fromAddress.getCountry());
		    from.put("phone", fromAddress.getPhone());
		    from.put("email", fromAddress.getEmail());
		    from.put("metadata", fromAddress.getMetadata());
	    	
		    HashMap<String, Object> parcelTemp = new HashMap<String, Object>();
		    parcelTemp.put("length", parcel.getLength());
		    parcelTemp.put("width", parcel.getWidth());
		    parcelTemp.put("height", parcel.getHeight());
		    parcelTemp.put("distance_unit", parcel.getDistanceUnit());
		    parcelTemp.put("weight", parcel.getWeight());
		    parcelTemp.put("mass_unit", parcel.getMassUnit());
		    parcelTemp.put("template", parcel.getTemplate());

		    HashMap<String, Object> shipment = new HashMap<String, Object>();
		    shipment.put("address_to", to);
		    shipment.put("address_from", from);
		    // A single parcel map is sent rather than a list of parcels.
		    shipment.put("parcels", parcelTemp);
		    // With async false, the request returns after the label is finished, so the status
		    // check below sees its final state.
		    shipment.put("async", false);
			    
		    HashMap<String, Object> txnMap = new HashMap<String, Object>();
		    txnMap.put("shipment", shipment);
		    txnMap.put("servicelevel_token", servicelevelToken);
		    txnMap.put("carrier_account", carrierAccountId);
		    txnMap.put("label_file_type", labelFileType);       	

		    // The shipment is nested in the transaction, so one request both creates the shipment
		    // and buys the label for the given carrier account and service level.
		    transaction = Transaction.create(txnMap);
		    // If the status is null, this line throws and the catch returns the exception message.
		    if (transaction.getStatus().equals("SUCCESS")) {
		    	Log.i("a", String.format("createLabel url : %s", transaction.getLabelUrl()));
		    	// The rate comes back as a Gson map, so amount and currency are read by key.
		    	Log.i("a", String.format("createLabel tracking#: %1$s, %2$s, %3$s, %4$s, %5$s", transaction.getTrackingNumber(),  transaction.getTrackingUrlProvider(), transaction.getLabelUrl(), ((LinkedTreeMap) transaction.getRate()).get("amount"), ((LinkedTreeMap) transaction.getRate()).get("currency")));
		    	retResult = transaction;
		    } else {
		   	 	Log.i("a", "An Error has occured while generating your label. Messages : " + transaction.getMessages());
		   	 	retResult = transaction.getMessages();
		    }
	    } catch (Exception e) {
	    	// Any failure, including network errors from the library, becomes a String result,
	    	// which callers tell apart from a Transaction by its type.
	    	retResult = e.getMessage();
	    	e.printStackTrace();
	    }
	    return retResult;
	}
	
	/**
	 * Buys a label for a rate already quoted, for example one from getRates, using only the rate's
	 * object id. It returns the Transaction on SUCCESS, the transaction messages on any other
	 * status, or the exception message.
	 */
	public static Object createLabelFromRate(Rate rate, String labelFileType) {
		Transaction transaction = null;
		Object retResult = null;
		try{
			//BELOW CREATES A LABEL TRANSACTION FROM THE object_id of rate
			HashMap<String, Object> transactionDict = new HashMap<String,Object>();
			transactionDict.put("rate", rate.getObjectId());
			transactionDict.put("async", false);
			transactionDict.put("label_file_type", labelFileType);
	
			transaction = Transaction.create(transactionDict);
			Log.i("a", "createLabelFromRate getStatus "+ transaction.getStatus());
			// Comparing from the literal means a null status falls into the error branch and does
			// not throw.
			if ("SUCCESS".equals(transaction.getStatus()) ) {
				Log.i("a", String.format("createLabelFromRate label: %s", transaction.getLabelUrl()));
				Log.i("a", String.format("createLabelFromRate %s, %s, %s",transaction.getTrackingNumber(), transaction.getTrackingUrlProvider(),transaction.getInstanceURL()));
				retResult = transaction;
			} else{	    	
				Log.i("a", "createLabelFromRate An Error has occured while generating your label. Messages : " + transaction.getMessages());
				retResult = transaction.getMessages();
			}
		} catch (Exception e) {
			retResult = e.getMessage();
	    	e.printStackTrace();
	    }
	    return retResult;
	}
	
	/**
	 * Returns the stored code if one exists; otherwise it fetches a token from the data center
	 * servlet using the customer key and stores it. The request runs synchronously on the calling
	 * thread. If the device is offline, the reply is not 200, or the request fails, nothing new is
	 * stored and an empty code goes on to decryption.
	 */
	public static String getAuthorizationCode(Context context){
	    	Log.i("a", "getAuthorizationCode");
	 		String authorizationCode = context.getSharedPreferences("shippo_ref", Context.MODE_PRIVATE).getString("authorization_code", "");
	 		if(StringUtils.isNullOrEmpty(authorizationCode)){
	 			if (!AppUtils.isNetworkAvailable(context)) {
	        		// The dialog only informs the user, and the method carries on with the empty
	        		// code.
	        		ShippoUtils.showMessageDialog(context, R.string.shippo_no_internet_msg);
	        	} else {
	 				Log.i("a", "getAuthorizationCode: requesting Shippo AuthorizationCode from server");
	 				CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.INSTANCE;
	 				String customerKey = customLayoutUtils.getCustomText(context, "CustomerKey", "");
	 				    		  
	 				String getAccessTokenUrl = AppUtils.getDataCenterUrl(context) 
	 							     		 + "/InitializeShippoMobileServlet?fId=get-access-token&mobileKey=" 
	 							     		 + customerKey;	
	 				    		   
	 				try {
	 					MultipartRequest httpRequest = new MultipartRequest(getAccessTokenUrl, HttpConnUtil.METHOD.GET);
	 					httpRequest.execute();
	 					int httpResponseCode = httpRequest.responseCode;
	 					Log.i("a", "getAuthorizationCode: requesting Shippo AuthorizationCode from server - responseCode :"+ httpResponseCode);
	 					if(httpResponseCode == HttpURLConnection.HTTP_OK){
	 						String outputStr = httpRequest.getResponseText();
	 						Log.i("a", "getAuthorizationCode: requesting Shippo AuthorizationCode from server - OutputStr received");						
	 						JSONObject shippoAccessTokenResptJSON = new JSONObject(outputStr);
	 						if(shippoAccessTokenResptJSON.has("shippoAccessToken")){
	 							authorizationCode = shippoAccessTokenResptJSON.getString("shippoAccessToken");
	 							Log.i("a", "getAuthorizationCode: requesting Shippo AuthorizationCode from server - authCode :***");
	 							// The token is stored encrypted and then read back, so the decrypt
	 							// below always receives ciphertext. Passing the plain token
	 							// straight on would decrypt text that was never encrypted.
	 							ShippoUtils.updateAuthorizationCode(context, authorizationCode);
	 							authorizationCode = context.getSharedPreferences("shippo_ref", Context.MODE_PRIVATE).getString("authorization_code", "");
	 						} else{
	 							// A 200 reply without the key stores an encrypted empty string,
	 							// and the local variable stays empty.
	 							ShippoUtils.updateAuthorizationCode(context, "");
	 						}
	 					}
	    			} catch (IOException | JSONException e) {
	    				e.printStackTrace();
	    			}
	 			}
	 		}		
	 		// the code is kept encrypted in the preferences
	 		authorizationCode =  KeyStoreCrypto.instance.decrypt(authorizationCode);
	 		Log.i("a", "getAuthorizationCode - authCode: ***");
			return authorizationCode;
	 	}
	   
		/**
		 * Stores the decrypted code in the static ShippoSession fields. cached is set to true even
		 * when the code is empty.
		 */
		public static void cacheAuthorizationCode(Context context){
			ShippoSession.authorizationCode = getAuthorizationCode(context);
			ShippoSession.cached = true;
		}
    	
	/**
	 * Creates a shipment so that Shippo quotes rates for the addresses and parcel. It returns the
	 * List of Rate when at least one is found, a localized "carrier not supported" string when
	 * none are, or the exception message on failure.
	 */
	public static Object getRates(Context context, Address fromAddress, Address toAddress, Parcel parcel) {
		List<Rate> rates = null;
		Object retResult = null;
		try{
			 //START----STEP:1 CREATE SHIPMENT FOR ADDRESSES AND PARCEL ---START
			
			HashMap<String, Object> to = new HashMap<String, Object>();
			to.put("name", toAddress.getName());
			to.put("company", toAddress.getCompany());
			to.put("street1", toAddress.getStreet1());
			to.put("city", toAddress.getCity());
			to.put("state", toAddress.getState());
			to.put("zip", toAddress.getZip());
			to.put("country", toAddress.getCountry());
			to.put("phone", toAddress.getPhone());
			to.put("email", toAddress.getEmail());
		    
			HashMap<String, Object> from = new HashMap<String, Object>();
			from.put("name", fromAddress.getName());
			from.put("company", fromAddress.getCompany());
			from.put("street1", fromAddress.getStreet1());
			from.put("city", fromAddress.getCity());
			from.put("state", fromAddress.getState());
			from.put("zip", fromAddress.getZip());
			from.put("country", fromAddress.getCountry());
			from.put("phone", fromAddress.getPhone());
			from.put("email", fromAddress.getEmail());
			from.put("metadata", fromAddress.getMetadata());
		    	
			HashMap<String, Object> parcelTemp = new HashMap<String, Object>();
			parcelTemp.put("length", parcel.getLength());
			parcelTemp.put("width", parcel.getWidth());
			parcelTemp.put("height", parcel.getHeight());
			parcelTemp.put("distance_unit", parcel.getDistanceUnit());
			parcelTemp.put("weight", parcel.getWeight());
			parcelTemp.put("mass_unit", parcel.getMassUnit());
			parcelTemp.put("template", parcel.getTemplate());

			HashMap<String, Object> shipmentDict = new HashMap<String, Object>();
			shipmentDict.put("address_to", to);
			shipmentDict.put("address_from", from);
			shipmentDict.put("parcels", parcelTemp);
			shipmentDict.put("async", false);
		    
			Shipment shipment = Shipment.create(shipmentDict);
			rates = shipment.getRates();	    
			
			Log.i("a", "getRates shipment getObjectId:"+ shipment.getObjectId());
			for (Rate rateIter : rates) {
				// Service level is a Gson map here too, so its token is read by key.
				Log.i("a", String.format("rate :%s, %s, %s, %s, %s, %s %s", rateIter.getObjectId(), rateIter.getProvider(), ((LinkedTreeMap) rateIter.getServicelevel()).get("token"), rateIter.getEstimateDays(), rateIter.getCarrierAccount(), rateIter.getAmount(), rateIter.getCurrency() ));
			}
			Log.i("a", "getRates rates.size():"+ rates.size());
			//START----STEP:1 CREATE SHIPMENT FOR ADDRESSES AND PARCEL---END
			if (rates.size() == 0) {
				Log.i("a", "getRates message: "+ shipment.getMessages()+","+context.getResources().getString(R.string.selected_carrier_not_supported));
		    	retResult = context.getResources().getString(R.string.selected_carrier_not_supported);
			} else{
				retResult = rates;
			}
		} catch (Exception e) {
			retResult = e.getMessage();
	    	e.printStackTrace();
	    }

	   return retResult;
	 }

	/**
	 * Geocodes free text into a Shippo Address with street, city, state, zip and country code. If
	 * the lookup finds nothing or fails, every field stays unset and an empty Address is returned
	 * rather than null.
	 */
	public static Address parseAddress(Context ctx, String addressStr) {
		List<android.location.Address> list;
		int maxResults = NO_RESULT +1;
		new Address();
		Address shippoAddress = new Address();
		try {
			// Asks for at most one match, so the loop below runs at most once.
			list= (new Geocoder(ctx)).getFromLocationName(addressStr, maxResults);
			for(android.location.Address addr: list){
				if(addr != null){
					if(addr.getFeatureName() != null && !addr.getFeatureName().equals("")){
						// The feature name is joined to the thoroughfare, so feature "221" and
						// thoroughfare "Main St" give "221 Main St"; with no thoroughfare, the
						// feature name is used alone.
						shippoAddress.setStreet1(addr.getThoroughfare() != null ? addr.getFeatureName() +" "+ addr.getThoroughfare() : addr.getFeatureName());
					}else{
						shippoAddress.setStreet1(addr.getThoroughfare());
					}
					if(addr.getLocality()!= null && !addr.getLocality().equals("")){
						shippoAddress.setCity(addr.getLocality());
					}else{
						// When there is no locality, the admin area fills in as city, so city and
						// state can end up the same.
						shippoAddress.setCity(addr.getAdminArea());
					}
					shippoAddress.setState(addr.getAdminArea());
					shippoAddress.setZip(addr.getPostalCode());
					// Country is set from the two-letter country code, not the display name.
					shippoAddress.setCountry(addr.getCountryCode());
				}
			}
		} catch (Error  | Exception e) {
			e.printStackTrace();
		}
		Log.i("a", "parseAddress "+addressStr+" -> "+ shippoAddress.toString());
		return shippoAddress;
	}
	
	// Opens the Shippo authorization page; the result comes back to the calling activity
	public static void requestAuthCode(Context context){
		Log.i("a", "requestAuthCode");
		// The check happens before any URL is built, so offline users see the dialog and no
		// activity starts.
		if (!AppUtils.isNetworkAvailable(context)) {
    		ShippoUtils.showMessageDialog(context, R.string.shippo_no_internet_msg);
    	} else {
			String userEmail = "";
			try { 
			// If the mobile key cannot be read, the URL is sent with an empty key.
			userEmail =  AppUtils.getMobileKey(context);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			String authCodeReqUrl =  AppUtils.getDataCenterUrl(context) + "/InitializeShippoMobileServlet?fId=permission_form&mobileKey="
	        					   + userEmail;
			Intent browserIntentActivity = new Intent(context, ShippoAuthorizingActivity.class);
			browserIntentActivity.putExtra("shippoAuthorizationURL",authCodeReqUrl);
			((Activity) context).startActivityForResult(browserIntentActivity, 23);
    	}
	}
	
   /**
    * errMessage is a string resource id. The dialog cannot be cancelled, so only the OK button
    * closes it, and the empty handler just lets it close. Failures to show it, such as a context
    * that cannot host a window, are printed and ignored.
    */
   public static void showMessageDialog(final Context activityCtx, int errMessage){		
   	   try {
   		   new AlertDialog.Builder(activityCtx)
   		   				  .setMessage(activityCtx.getResources().getString(errMessage))
   		   				  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   			   								public void onClick(DialogInterface dialog, int whichButton) {}
   		 					})
   		 					.setCancelable(false).create().show();
	   		}catch (Exception e){
	   			e.printStackTrace();
	   		}	
	   }
	
    /**
     * Stores the encrypted code synchronously through commit. If encryption throws, nothing is
     * committed and the earlier stored value stays in place.
     */
    public static void updateAuthorizationCode(Context context, String authorizationCode) {
    	try{
    		Log.i("a", "updateAuthorizationCode: authCode = ***");
    		SharedPreferences shippoRefSharePreference = context.getSharedPreferences("shippo_ref", context.MODE_PRIVATE);
    		SharedPreferences.Editor shippoRefEditor = shippoRefSharePreference.edit();
    		shippoRefEditor.remove("authorization_code");
    		// Even an empty code is encrypted, so getAuthorizationCode can decrypt whatever it
    		// reads back.
    		shippoRefEditor.putString("authorization_code", KeyStoreCrypto.instance.encrypt(authorizationCode));
    		shippoRefEditor.commit();

    	}catch (Exception e){	
    		e.printStackTrace();
    	}
    	Log.i("a", "updateAuthorizationCode: END");
    }

}
