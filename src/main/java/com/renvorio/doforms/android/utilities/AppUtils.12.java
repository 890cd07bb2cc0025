package com.renvorio.doforms.android.utilities;

import paths.StoragePaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import app.config.DataCenterConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public final class AppUtils {
	public static final AppUtils INSTANCE = new AppUtils();

	public static final String DEVICE_ID;

	public static boolean initialized;
	public static final String LOGON_CONFIRM;

	public Context appContext;

	public int count;
	public float lastAccuracy;

	public CommonUtils$DownloadDispatchEntriesTask downloadTask;

	public final int downloadRecallDispatchData() {
		int successCount = 0;
		try {
			if ( downloadRecallDispatchList() == 200) {
				File recallListFile = new File(StoragePaths.formlistDir + "dispatch_recall_list.xml");
				if ( recallListFile.exists() ) {
					Document doc = null;
					FileDbAdapter dbAdapter = new FileDbAdapter(appContext);
					dbAdapter.openReadOnly();
					Cursor cursor = null;
					try {
						try {
							doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(recallListFile);
						} catch (SAXParseException se) {
							Log.i("CommonUtils", "downloadRecallDispatchData empty list" );
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ( doc != null ) {
							NodeList nodes = doc.getElementsByTagName("record");
							int count = nodes.getLength();
							Log.i("CommonUtils", "downloadRecallDispatchData count:" + count);
							String mSmsKey = getMobileKey(appContext);
							for (int i = 0; i < count; i++) {
								try {
									Node n = nodes.item(i);
									NamedNodeMap map = n.getAttributes();
									String recordId = map.getNamedItem("id").getNodeValue();
									final boolean recallExist = getDispatchRecallRecord(appContext, recordId) != null;
									if (!recallExist) {
										String formName = map.getNamedItem("projectId").getNodeValue();
										String formId = map.getNamedItem("formId").getNodeValue();

										cursor = dbAdapter.queryFilesBySmsKey(recordId);

										if ( cursor.getCount() > 0 ) {
											String keyId = cursor.getString(cursor.getColumnIndex("_id"));
											String filePath = cursor.getString(cursor.getColumnIndex("path"));
											createDispatchRecallRecord(appContext, map);
											CommonUtils$DispatchRecallRecord record = getDispatchRecallRecord(appContext, recordId);
											record.setMobileKey(mSmsKey);
											record.setKeyID(keyId);
											record.setFilePath(filePath);
											saveDispatchRecallRecord(appContext, record);
											successCount++;
										} else {
											Log.i("CommonUtils", "downloadRecallDispatchData record data not download yet:" + map.getNamedItem("recordName").getNodeValue());
										}
									} else {
										Log.i("CommonUtils", "downloadRecallDispatchData item existed:" + map.getNamedItem("recordName").getNodeValue());
									}

								} catch (Exception e) {
									e.printStackTrace();
									Log.e("CommonUtils", "downloadRecallDispatchData - Loading record error at " + i);
								}
							}
						}
					} finally {
						dbAdapter.release();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("CommonUtils", e.getClass() + " - " + e.getMessage());
		}
		com.obvovan.ptouch.sdk.printdemo.a.n(successCount,"downloadRecallDispatchData successCount: ","CommonUtils");
		SharedPreferences settings = appContext.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
		Hashtable<String, CommonUtils$DispatchRecallRecord> recordCache = new Hashtable<String, CommonUtils$DispatchRecallRecord>();
		Iterator<?> i = settings.getAll().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry m = (Map.Entry) i.next();
			if (m.getKey() != null)
				recordCache.put((String) m.getKey(), getDispatchRecallRecord(appContext,(String) m.getKey()));
		}
		if (recordCache.size() > 0) {
			Iterator<String> j = recordCache.keySet().iterator();
			while (j.hasNext()) {
				CommonUtils$DispatchRecallRecord r = recordCache.get(j.next());
				Log.i("CommonUtils", "downloadRecallDispatchData rec: " + r );
			}
		}

		return successCount;
	}

	public final int downloadRecallDispatchList() {
		int response_code = -1;

		String DESTINATION_URL = getDataCenterUrl(appContext);
		DESTINATION_URL += "/recordList2?type=recalled";
		DESTINATION_URL += "&id=";
		String mSmsKey = getMobileKey(appContext);
		DESTINATION_URL += URLEncoder.encode(mSmsKey);

		android.device.a.v("downloadRecallDispatchList url: ", DESTINATION_URL, "CommonUtils");
		boolean b = false;
		try {
			FileUtils.ensureDirectory(StoragePaths.formlistDir);
			b = downloadFileToTemp(DESTINATION_URL, StoragePaths.formlistDir + "dispatch_recall_list.xml",null,60*1000);
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadRecallDispatchList error :");
			e.printStackTrace();
			throw e;
		}

		if( b )
			response_code = 200;

		com.obvovan.ptouch.sdk.printdemo.a.n(response_code, "downloadRecallDispatchList Response code:", "CommonUtils");
		return response_code;
	}

    // Download the entries of dispatches that are in "Received" status
    public final void downloadReceivedDispatch() {
		ArrayList<String> existedKeyID = new ArrayList<String>();
		if( isImmediatelyDownloadDispatch(appContext) ) {
			FileDbAdapter dbAdapter = new FileDbAdapter(appContext);
			dbAdapter.openReadOnly();
			Cursor cursor = null;
			try {
				cursor = dbAdapter.queryFilesByTypeAndStatus("dispatch", null, "_id ASC");
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					String status = cursor.getString(cursor.getColumnIndex("status"));
					if (status.equals("Received")) {
						existedKeyID.add(id);
						Log.i("CommonUtils", "downloadReceivedDispatch add existed id: " + id);
					}
					cursor.moveToNext();
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} finally {
				dbAdapter.release();
			}

			// download entries of the received dispatches
			if ( existedKeyID.size() > 0 ) {
				if (downloadTask == null) {
					downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this, existedKeyID);
				}
				Log.i("CommonUtils", "downloadReceivedDispatch status: " + downloadTask.getStatus());
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this, existedKeyID);
					downloadTask.execute();
				} else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
					downloadTask.execute();
				}
			}
		}

		Log.i("CommonUtils", "downloadReceivedDispatch END size: " + existedKeyID.size() );
    }

	// download dispatch content for a single dispatch
	public final synchronized void downloadSingleDispatchEntries(String keyId){
			Log.i("CommonUtils", "downloadSingleDispatchEntries START id:" + keyId);
			if (DataCenterConfig.activeFlags[0] ) {
				if (downloadTask == null) {
					downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this);
				}

				downloadTask.addToQueue(keyId,true);
				Log.i("CommonUtils", "downloadSingleDispatchEntries status: " + downloadTask.getStatus());
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this);
					downloadTask.addToQueue(keyId, true);
					downloadTask.execute();
				} else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
					downloadTask.execute();
				}
			}
		Log.i("CommonUtils", "downloadSingleDispatchEntries END id:" + keyId);
	}

	public final int downloadTabletBrandingGraphic(Context mContext) {
		int response_code = -1;

		String DESTINATION_URL = getDataCenterUrl(mContext);
		String fileName = getTabletBrandingGraphic(mContext);
		DESTINATION_URL += fileName;

		android.device.a.v("downloadTabletBrandingGraphic url: ", DESTINATION_URL, "CommonUtils");

		try {
			FileUtils.ensureDirectory(StoragePaths.appPath);
			FileUtils.ensureDirectory(StoragePaths.formlistDir);
			FileUtils.ensureDirectory(StoragePaths.brandingDir);
			String fileTemp = StoragePaths.brandingDir + "tablet_graphic.jpg.tmp";
			if( new File(fileTemp).exists() ) {
				new File(fileTemp).delete();
				Log.i("CommonUtils", "downloadTabletBrandingGraphic delete file: " + fileTemp);
			}

			if( downloadFileToTemp(DESTINATION_URL, fileTemp,null,60*1000) )
			{
				response_code = 200;
				// store the downloaded graphic, scaled down to 320x72 when it is too wide
				try {
					Bitmap source = loadBitmapFromFile(fileTemp);
					if( source != null ) {
						FileOutputStream out = new FileOutputStream(StoragePaths.brandingDir + "tablet_graphic.jpg");

						Log.i("CommonUtils", "downloadTabletBrandingGraphic Graphic size: w=" + source.getWidth() + ", h=" + source.getHeight() );
						if ( source.getWidth() > 640 ) {
							// wider than 640: resize to 320x72
							Log.i("CommonUtils", "downloadTabletBrandingGraphic rescale graphic to 320x72");
							final Bitmap bitmap = resizeBitmap(source, 320, 72);
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
							bitmap.recycle();
							source.recycle();
							out.flush();
							out.close();
						} else {
							//keep original size
							Log.i("CommonUtils", "downloadTabletBrandingGraphic rename graphic");
							source.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							source.recycle();
						}
					} else {
						Log.i("CommonUtils", "downloadTabletBrandingGraphic bitmap:null" );
					}
				} catch (Exception e) {
					Log.e("CommonUtils", "downloadTabletBrandingGraphic: ");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadTabletBrandingGraphic error :");
			e.printStackTrace();
		}

		com.obvovan.ptouch.sdk.printdemo.a.n(response_code, "downloadTabletBrandingGraphic Response code:", "CommonUtils");
		return response_code;
	}

	public final void setTabletBrandingGraphic(Context mContext,String graphic) {
		SharedPreferences settings = mContext.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
		String oldGraphic = getTabletBrandingGraphic(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("TabletBrandingGraphic", graphic);
		editor.commit();

		Log.i("CommonUtils", "setTabletBrandingGraphic " + graphic );
		if (oldGraphic != null && !oldGraphic.equals(graphic)) {
			if( downloadTabletBrandingGraphic(mContext) == 200) {
				Log.i("CommonUtils", "setTabletBrandingGraphic re-download banner image successfully !");
			}
		}
	}
}
