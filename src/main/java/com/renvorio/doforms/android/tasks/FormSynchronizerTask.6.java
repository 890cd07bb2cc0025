package com.renvorio.doforms.android.tasks;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil$METHOD;
import com.renvorio.doforms.android.utilities.HttpRequest;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import paths.StoragePaths;
import com.renvorio.doforms.android.tasks.SyncCallback;
import sync.SyncListener;

/**
 * AsyncTask callbacks run on the UI thread and synchronize on this instance. Progress and results
 * go to listener cast to StartUpSignUpActivity.
 */
public final class FormSynchronizerTask extends AsyncTask implements SyncCallback {
    public static final int SENTINEL = -1;
	public SyncListener listener;
	public int addedCount = 0;
	public int failedCount = 0;
	public int progress;
	public String serverUrl;
	public ArrayList<String[]> newForms = null;
	public int counter = 0;
	public boolean checkProjectAccess = false;
	public Context context;
	public List formList = null;
	@SuppressWarnings({ "rawtypes" })
	public final Hashtable lookupCache = new Hashtable();
	public boolean finished = false;
	public boolean bContinue = false;
	public boolean cancelFlag = false;

	/**
	 * Downloads one page of lookup data as JSON.
	 * The request is repeated when the server answers 401, after refreshing the Firebase token.
	 * @param page - page number, used when no blob index and no next page is given
	 * @param continueBlobIndex - blob index to continue from, or -1
	 * @param nextPage - next page returned by the server, or -1
	 * @param url - the lookup URL
	 * @return the parsed response
	 */
	public final JSONObject downloadLookupFileByPage(int page, int continueBlobIndex, int nextPage, String url) throws JSONException {
		String downloadUrl = AppUtils.toDownloadUrl(url);
		Log.i("FormSynchronizerTask", "downloadLookupFileByPage: Page: " + page + " - downloadUrl: " + downloadUrl);
		Uri uri = Uri.parse(downloadUrl);
		// downloadUrl must contain "?", or substring(0, -1) throws. Only id and customerKey are
		// kept from the original query; the other parameters are fixed here.
		String baseUrl = downloadUrl.substring(0, downloadUrl.indexOf("?")) + "?kind=1"
				+ "&id=" + uri.getQueryParameter("id")
				+ "&cl=1"
				+ "&zipType=GZIP"
				+ "&customerKey=" + uri.getQueryParameter("customerKey")
				+ "&isLoadImmediately=true"
				+ "&mobileKey=" + AppUtils.getMobileKey(this.context);
		String pageUrl;
		// Precedence is the blob index, then the server's next page, then the caller's page. A
		// nextPage of 0 falls back to page.
		if (continueBlobIndex > -1) {
			pageUrl = baseUrl + "&cBlobIndex=" + continueBlobIndex;
		} else if (nextPage > 0) {
			pageUrl = baseUrl + "&page=" + nextPage;
		} else {
			pageUrl = baseUrl + "&page=" + page;
		}
		int attempt = 1;
		String response;
		do {
			Log.i("FormSynchronizerTask", "downloadLookupFileByPage:New URL: " + pageUrl);
			HttpRequest request = new HttpRequest(pageUrl, HttpConnUtil$METHOD.GET);
			if (AppUtils.needsAuth(pageUrl)) {	// authenticated access
				String authz = AppUtils.buildAuthHeader(this.context);
				request.connection.setRequestProperty("Authorization", authz);
			}
			request.readResponse(200);
			// progress holds the HTTP response code; downloadSequenceLookupFileNew reads it after
			// each call.
			this.progress = request.responseCode;
			response = request.getResponseText();
			if (this.progress == 401) {
				Log.e("FormSynchronizerTask",
						"downloadLookupFileByPage: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: "
						+ attempt);
				AppUtils.refreshFirebaseToken(this.context);
				attempt++;
			}
		} while (this.progress == 401 && attempt < 3);
		Log.i("FormSynchronizerTask", "downloadLookupFileByPage:ResponseCode: " + this.progress);
		return new JSONObject(response);
	}

	/**
	 * Needs at least seven elements. They are read before the try, so a shorter array throws to
	 * the caller.
	 */
	public final boolean downloadOneForm(String... form){
		String projectGuid = form[0];
		String projectName = form[1];
		String numUser = form[2];
		String formId = form[3];
		String formName = form[4];
		String previewImage = form[5];
		String date = form[6];
		
		boolean ret = false;
		Log.i("FormSynchronizerTask", "downloadOneForm formname: " + formName);
		// download a form and associated files
		addedCount = 0;

		this.serverUrl = AppUtils.getServerUrl(this.context) + "/formList2";
		Log.i("FormSynchronizerTask", "downloadOneForm url: " + this.serverUrl);
		try {
			if (this.serverUrl != null && 
					(this.serverUrl.endsWith("formList") || this.serverUrl.endsWith("/formList2"))) {
				ArrayList<String[]> projectForms = collectNewForms(new ArrayList<String[]>(), true);
				if (projectForms==null) {
					// no project found, download the form
					ret = AppUtils.INSTANCE.fetchForm(projectName, formId, previewImage);
					Log.i("FormSynchronizerTask", "downloadOneForm " + projectName +" "+ formId + ", " + previewImage + " ret:");
				}
				
				String[] ff = null;

				if (failedCount>0) {
					
					// failed downloading
					String fc[] = null;
					// for each new form element
					for (final String[] f : projectForms) {
						// Entries from collectNewForms hold the project name at index 1 and the
						// form id at index 3, but newForms entries hold them at 0 and 1. With
						// several matches the last one wins.
						if (projectName.equals(f[1]) && 
								formId.equals(f[3])) {
							fc = f.clone();
						}
					}
					for (final String[] f : newForms) {
						if (projectName.equals(f[0]) && 
								formId.equals(f[1])) {
							ff = f.clone();
						}
					}					
					// newForms is cut down to this one entry so downloadLookupFiles sees only this
					// form's lookups.
					if (ff!=null) {
						newForms.clear();
						newForms.add(ff);
						// download the lookup file
						downloadLookupFiles(false);
					}					
					
					// Tries the listed entry first, then fetchForm. If both fail, ret keeps the
					// value from the first attempt.
					if (fc!=null && downloadFile(fc)) {
						// download ok
						ret = true;
					} 
					else if (AppUtils.INSTANCE.fetchForm(projectName, formId, previewImage)) {
						ret = true;
					} 
					// otherwise keep the result of the first download attempt
				} 
				else {
					boolean res = AppUtils.INSTANCE.fetchForm(projectName, formId, previewImage);
					Log.i("FormSynchronizerTask", "downloadOneForm 2 " + projectName +" "+ formId + ", " + previewImage + " ret: " + res);
					ret = res;
					
					// for each new form element
					for (final String[] f : newForms) {
						if (projectName.equals(f[0]) && 
								formId.equals(f[1])) {
							// get project and form
							ff = f.clone();
						}
					}
					if (ff!=null) {
						newForms.clear();
						newForms.add(ff);
						// download the lookup file
						downloadLookupFiles(false);
					}					
				}
			}
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			ret = false;
		} catch (Exception e){
			e.printStackTrace();
			ret = false;
		}
		Log.i("FormSynchronizerTask", "downloadOneForm ret: " + ret);
		return ret;
	}

	/**
	 * Download a lookup, given its lookup ID.
	 * Loads the project's form list pages first, to find the lookup URL.
	 * @param lookupIds - the lookup ID is the first element
	 * @return true when the lookup URL was found and the lookup download was started
	 */
	public final boolean downloadOneLookup(String... lookupIds) {
		String lookupId = lookupIds[0];
		boolean ret = false;
		Log.i("FormSynchronizerTask", "downloadOneLookup lookupId: " + lookupId);
		this.addedCount = 0;

		this.serverUrl = AppUtils.getServerUrl(this.context) + "/formList2";
		Log.i("FormSynchronizerTask", "downloadOneLookup url: " + this.serverUrl);
		try {
			int n = 0, resp;
			do {
				// Reset before each page; getLookupUrl sets it again when that page's forms
				// element has continue="true". A non-200 page ends the search with false.
				bContinue = false;
				resp = downloadFormListPage(n, this.serverUrl);	// get the form list page n
				Log.i("FormSynchronizerTask", "downloadOneLookup downloadFormListN ResponseCode:" + resp + ", count:" + n);
				if(resp != 200){
					return false;
				}
				String lookupUrl = getLookupUrl(lookupId);
				if(lookupUrl!=null && !lookupUrl.isEmpty()) { // got lookup URL
					this.newForms = new ArrayList<String []>();
					// The lookup URL goes at index 2 and the first two entries are left empty.
					this.newForms.add(new String[] { "", "", lookupUrl });
					this.downloadLookupFiles(false);
					ret = true;
					break;
				}
				n++;
			} while(bContinue);	// next page if continue flag set
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			ret = false;
		} catch (Exception e){
			e.printStackTrace();
			ret = false;
		}
		Log.i("FormSynchronizerTask", "downloadOneLookup ret: " + ret);
		return ret;
	}

	/**
	 * Downloads a lookup page by page into a temporary file,
	 * then renames the temporary file to the lookup csv file.
	 *
	 * @param url - the lookup URL
	 * @param id - the lookup ID (file name)
	 * @return response code
	 * @throws InterruptedException
	 */
	public final int downloadSequenceLookupFileNew(String url, String id) throws InterruptedException, JSONException {
		int resp = 200;
		boolean moreRecord = false;
		JSONObject result = null;
		int continueIndex = -1;// set -1 when first load
		int continueBlobIndex = -1; // set -1 when first load
		int nextPage = -1; // set -1 when first load
        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START - url: "+url);
        String mainFilePath = StoragePaths.lookupDir + id + ".csv";
        String tempFileLk = StoragePaths.lookupDir+id+".tmp";

        // Deleted first so this download starts from an empty temp file.
        File fileTmp = new File(tempFileLk);
        if(fileTmp.exists())
            if(!fileTmp.delete())  Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew file not exist or delete error :"+fileTmp.getAbsolutePath());
		int pageNum = 0;
		boolean mustCreateNewCache = false;

		try{
            // create the lookup folder if it does not exist
            org.raltalor.collect.android.utilities.a.j(StoragePaths.lookupDir);

            // Up to four attempts are made. A non-200 from createLookupCache retries. A
            // mustCreateNewCache reply also retries, and every later createLookupCache call asks
            // for a new cache. An exception on the fourth attempt is passed on to the outer catch.
            for(int i=0;i<4;i++){
                try{
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew Create Cache For Download : "+(i+1)+" time(s)");
                    resp = createLookupCache(url, mustCreateNewCache);
                    if (resp != 200) continue;

                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START STEP 2 :");
                    result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                    resp = progress;
                    if(result.has("mustCreateNewCache"))
                        if(result.getBoolean("mustCreateNewCache")) {
                            // the cache has to be created again, retry
                            mustCreateNewCache=true;
                            continue;
                        }
                    break;
                }
                catch (Exception ex){
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew exception with resp:" + progress+", retry:"+(i));
                    if(i == 3) throw ex;
                }
            }


            if (resp == 200 && result != null){
				Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START STEP 2 :");
			    if(result.has("MoreRecord")){ moreRecord = result.getBoolean("MoreRecord"); } // get 1st moreRecord flag
                Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew moreRecord :"+moreRecord);
                // Continuation values are overwritten only when present, so a value from an
                // earlier page is reused when a later page omits it.
                while (moreRecord  ) {
					if(result.has("ContinueIndex")){
                        continueIndex = result.getInt("ContinueIndex");
                    }
                    if(result.has("ContinueBlobIndex")){
                        continueBlobIndex = result.getInt("ContinueBlobIndex");
                    }
                    if(result.has("nextPage")){
                        nextPage = result.getInt("nextPage");
                    }
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"continueIndex = "+continueIndex +" continueBlobIndex = "+continueBlobIndex+" nextPage = "+nextPage);

                    ArrayList<byte[]> dataList = parseLookupData(result);
                    if(dataList.isEmpty()) {
                        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"Date is Empty");
                        // An empty page is requested again after 10 seconds from the same
                        // position, and pageNum is not advanced.
                        Thread.sleep(10000);
                        result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                        resp = progress;
                    }else{
                        int dataSize= dataList.size();
                        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"dataSize " + dataSize);

                        for(int i=0; i<dataSize; i++){
                            // resp keeps only the last write's code and is then replaced by the
                            // next page's HTTP code.
                            resp = unzipAndSaveData(dataList.get(i), tempFileLk, id, url.contains("podNum"));
                        }
                        pageNum++;
                        result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                        resp = progress;
                    }
                    if(result.has("MoreRecord")) moreRecord = result.getBoolean("MoreRecord");
                    else moreRecord = false;
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew moreRecord (while loop) :"+moreRecord);
                }
				// When the loop ends, result holds the final page, whose MoreRecord is false and
				// which has not been written yet, so it is saved here. When the first reply has no
				// MoreRecord at all, this saves the only page.
				ArrayList<byte[]> dataList = parseLookupData(result);
				if(dataList.isEmpty()) {
					Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew Data is Null finish download");
				}else{
					for(int i=0; i<dataList.size(); i++){
						resp = unzipAndSaveData(dataList.get(i), tempFileLk, id, url.contains("podNum"));
					}
				}

            }
            // On cancel the temp file is left as it is and the csv is untouched. An empty temp
            // file gives -1 and keeps the old csv; the csv is replaced only by a successful
            // rename.
            if (!cancelFlag){
                fileTmp = new File(tempFileLk);
                if (fileTmp.length()<=0){
                    resp = -1;
                    Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew file empty !");
                }else{
                    // rename to normal lookup file
                    File newName = new File(mainFilePath);
                    if (fileTmp.renameTo(newName)==false){
                        Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew rename file error");
                        throw new Exception("downloadSequenceLookupFileNew rename file error !");
                    }
                }
            }
		} catch (Exception e){
			Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew error :");
			e.printStackTrace();
			// Only a resp of 2001 lets an exception end the method normally, returning 2001; any
			// other code ends in a throw.
			if (resp!= 2001 ) throw rethrow(e);
		}

        com.obvovan.ptouch.sdk.printdemo.a.n(resp, "downloadSequenceLookupFileNew END Response code:", "FormSynchronizerTask");
		return resp;
	}

	@Override
	public final void onCancelled() {
		synchronized (this) {
			sendDeviceCancelUpdate();
			if (this.listener != null) {
				ArrayList<String> result = new ArrayList<String>();
				result.add("-1");	// cancel marker
				((StartUpSignUpActivity)this.listener).onFormListResult(result);
			}
		}
	}
	
	@Override
	public final void onPostExecute(Object resultObject) {
		ArrayList result = (ArrayList) resultObject;
		synchronized (this) {
			if (this.listener != null){
				// The cancel update goes out before the result is delivered.
				if (isCancelled() || cancelFlag) 
					sendDeviceCancelUpdate();
				((StartUpSignUpActivity)this.listener).onFormListResult(result);
			}
		}
	}

	@Override
	public final void onProgressUpdate(Object[] progressParam) {
		synchronized (this) {
			if (this.listener != null) {
				Integer[] progress = (Integer[]) progressParam;
				// The array length picks the target: 2 for forms, 4 using elements 2 and 3, 1 to
				// show progress. Any other length reads elements 4 and 5, so it needs at least
				// six.
				if(progress.length == 2) {	// update forms count and progress
					((StartUpSignUpActivity) this.listener).updateFormProgress(progress[0], progress[1]);
				} 
				else if(progress.length == 4){	// update data cache count and progress
					((StartUpSignUpActivity) this.listener).updateRecordProgress(progress[2], progress[3]);
				} 
				else if(progress.length == 1){
					// Only this branch checks the type; the other branches cast directly, so
					// listener must be a StartUpSignUpActivity.
					if (this.listener instanceof StartUpSignUpActivity)
						((StartUpSignUpActivity) this.listener).showUpdateProgress();
				} 
				else {
					((StartUpSignUpActivity) this.listener).updateLookupProgress(progress[4], progress[5]);
				}
			}
		}
	}
	
	/**
	 * Get the lookup data URL, given a lookup ID. Scans from top to bottom
	 * @param lookupId - the lookup ID (filename)
	 * @return the URL for download, or empty string
	 */
	public final String getLookupUrl(String lookupId) {
		String lookupUrl = "";
		Log.i("FormSynchronizerTask", "getLookupUrl lookupId:" + lookupId);

		File formList = new File(StoragePaths.formlistDir + "formsynclist.xml");	// local formList file
		if (formList.exists()) {
			Document doc = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(formList);
			} catch (Exception e) {
				e.printStackTrace();
				doc = null;
			}
			
			if (doc != null) {
				
				NodeList listElements = doc.getElementsByTagName("forms");
				// - Read the <forms continue="true" parts
				NamedNodeMap nm = listElements.item(0).getAttributes();
				if (nm.getNamedItem("continue")!=null) {
					String cont = nm.getNamedItem("continue").getNodeValue();
					if ("true".equals(cont)) {
						this.bContinue = true;
					}
					com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("getLookupUrl bContinue:"), this.bContinue, "FormSynchronizerTask");
				}

				// the NodeList for <form
				NodeList listElementsForm = doc.getElementsByTagName("form");
				int len = listElementsForm.getLength();
				for (int i = 0;  i < len; i++) {
					// An error in one form is logged and scanning goes on with the next form. A
					// URL parameter without "=" skips the rest of that form's URLs.
					try {
						// Get the attributes of a <form>
						NamedNodeMap attrs = listElementsForm.item(i).getAttributes();
						// - Read the lookupUrls attribute
						String lookupUrls = "";	// array of lookup URLs
						if (attrs.getNamedItem("lookupUrls")!=null) {
							lookupUrls = attrs.getNamedItem("lookupUrls").getNodeValue();
						}
	
						if (lookupUrls != null && lookupUrls.isEmpty() == false) {
							String x[] = lookupUrls.split(",");	// comma separated list of lookup urls
							// Reassigning x inside the loop does not change this iteration, which
							// keeps the original comma-split array. Only the value of the first
							// query parameter is compared, whatever its key: for
							// "…?id=abc&customerKey=k" the value checked is "abc".
							for (String u : x) {
								String p[] = u.split(Pattern.quote("?"));	// first part before ? is the url
								// Only URLs with exactly one "?" are checked.
								if (p.length == 2) {	// there are params
									String u2 = p[1];	// the url parameters
									x = u2.split("&");	// each param separated with &
									x = x[0].split("=");	// key and value separated with =
									if (x[1].trim().equals(lookupId)) {	// desired lookupId found
										lookupUrl = u.trim();	// save full lookup url
										Log.i("FormSynchronizerTask", "getLookupUrl lookupUrl:" + lookupUrl);
										return lookupUrl;	// full lookup url found
									}
								}
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("FormSynchronizerTask", "getLookupUrl error at " + i);
					}
				}	// end for
			}
		}
		android.device.a.v("getLookupUrl lookupUrl:", lookupUrl, "FormSynchronizerTask");
		return lookupUrl;
	}
}
