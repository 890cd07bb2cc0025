package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import config.StoragePaths;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import listeners.DownloadListener;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import org.raltalor.collect.android.utilities.FileUtils;

public final class FormSynchronizerTask extends AsyncTask<String, Void, ArrayList<String>> implements DownloadListener {
	public int progress;

	public int addedCount = 0;
	public int failedCount = 0;
	public ArrayList<String> newForms = null;
	public int counter = 0;
	
	public List formList = null;

	
	public Context context;
	public String serverUrl;

	public boolean finished = false;
	public boolean cancelFlag = false;
	public boolean checkProjectAccess = false;



	@Override
	public final ArrayList<String> doInBackground(String... values)
	{
		
		return syncForms();
	}
	
	/**
	 * params holds ten strings in a fixed order: URL, project id, form name, form id, file name,
	 * key, new-version flag, version, MD5, custom sequence number.
	 */
	public final boolean downloadFile(String[] params) {
		String urlString = params[0];
		String projectID = params[1];
		String nameForm = params[2];
		String idForm = params[3];
		String formFileName = params[4];
		String keyForm = params[5];
		String newFormVersion = params[6];
		String version = params[7];
		String md5Hash = params[8];
		String customSeqNo = params[9];
		boolean downloadResult = false;
		if((serverUrl.contains("https")) && !(urlString.contains("https")))
			urlString = urlString.replace("http", "https");
		
		Log.d("FormSynchronizerTask", "downloadFileN url: "+urlString);
		
		
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.open();
		try {
			FileUtils.ensureDirectory(StoragePaths.formsDir);
			String name = FileUtils.sanitizeFileName(formFileName);
			// The 200-character cap applies before ".xml" and any number suffix are added.
			if (name.length() > 200) {
				name = name.substring(0, 200);
			}
			String pathForm = StoragePaths.formsDir + name + ".xml";
			File f = new File(pathForm);
			// Never overwrites an existing file: "Survey.xml" becomes "Survey 2.xml", then "Survey
			// 3.xml".
			int i = 2;
			while (f.exists()) {
				f = new File(StoragePaths.formsDir + name + " " + i + ".xml");
				i++;
			}
			// A non-empty newFormVersion means an update. formFileName is then the existing form's
			// path, and it is checked before anything is downloaded.
			if (!newFormVersion.equals(""))
			{
				if (!isInsideFormsDir(formFileName)) {
					Log.e("FormSynchronizerTask", "downloadFileN form file outside forms directory: " + formFileName);
					return false;
				}
				// a new version is downloaded beside the existing form file, which it replaces later
				f = new File(formFileName + "_newversion");
				pathForm = formFileName;
			}
			
			if (fetchFile(urlString, f.getAbsolutePath()))
			{
				byte[] formFilesBytes = FileUtils.readFileBytes(f);
				
				// Decodes with the platform default charset.
				String formContent = new String(formFilesBytes);
				downloadFormMedia(formContent, keyForm, formFileName, pathForm);
				
				// Serializes the database and file changes of concurrent downloads that report to
				// this task.
				synchronized(this)
				{
					File f1 = null;
					if (newFormVersion.equals(""))
					{
						Cursor cursor = fda.fetchFileByFormKey(projectID, idForm, keyForm);
						try {
							if(context instanceof Activity)
							{
								((Activity)context).startManagingCursor(cursor);
							}
							// Inserts only when no record exists for this project, form id and key
							// and the task is not cancelled.
							if(cursor.getCount() == 0 && (!isCancelled()))
							{	
								downloadResult = true;
								fda.insertFormFile(f.getAbsolutePath(), idForm, formFileName, projectID, nameForm, keyForm, version, md5Hash);
								fda.updateBulkSignatureStatus(f.getAbsolutePath(),AppUtils.getInstance().computeSignature(new File(f.getAbsolutePath())));
								fda.updateCustomSeqNo(pathForm, customSeqNo);
								fda.deletePendingFormRecord(projectID, idForm);

								// Bare file name without extension, e.g. "/sdcard/forms/Survey
								// 2.xml" gives "Survey 2". The cached formdef, rmb and ini files
								// are named after it.
								int lastSlashFormNameOrg = f.getAbsolutePath().lastIndexOf("/")+1;
								int lastDotFormNameOrg = f.getAbsolutePath().lastIndexOf(".");
								String nameFileOrgOrg = f.getAbsolutePath().substring(lastSlashFormNameOrg, lastDotFormNameOrg);
								Log.i("FormSynchronizerTask", "downloadFileN NEW delete formdef/rmb/ini file for "+nameFileOrgOrg);
								// delete formdef file
								f1 = new File(StoragePaths.cacheDir + nameFileOrgOrg + ".formdef");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.i("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
									}
								}
								// delete formdef_rmb file
								f1 = new File(StoragePaths.cacheDir + nameFileOrgOrg + ".formdef_rmb");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.e("FormSynchronizerTask", "downloadFileN cannot delete fRmb: "+f1.getAbsolutePath());
									}
								}
								// delete ini file
								f1 = new File(StoragePaths.cacheDir + nameFileOrgOrg + ".inixml");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.e("FormSynchronizerTask", "downloadFileN cannot delete fini: "+f1.getAbsolutePath());
									}
								}
								Log.i("FormSynchronizerTask", "downloadFileN Added form : formid: " + idForm + ",projectid: " + projectID
										+ ",formkey: " + keyForm + ", version: " + version);
							}
							else
							{
								downloadResult = false;
								if(cursor.getCount() > 0)
								{
									Log.e("FormSynchronizerTask", "downloadFileN Not add form due to duplicated form" + idForm + ",projectid: "
										+ projectID + ",formkey: " + keyForm + ", version: " + version);
								}
								else {
									Log.e("FormSynchronizerTask", "downloadFileN Not add form due to cancelled form" + idForm + ",projectid: "
											+ projectID + ",formkey: " + keyForm + ", version: " + version);
								}
								
							}
							if(context instanceof Activity)
							{
								((Activity)context).stopManagingCursor(cursor);
							}
						}
						finally
						{
							cursor.close();
						}
					}
					else
					{
						if(!isCancelled())
						{
							File formOld = new File(pathForm);
							// The old file must be gone before renameTo can put the new version at
							// its path; if either step fails the result is false.
							if(formOld.delete())
							{
								File file = f;
								boolean isRenamed = file.renameTo(new File(pathForm));
								if (isRenamed)
								{
									downloadResult = true;

									int lastSlashFormNameOrg = pathForm.lastIndexOf("/")+1;
									int lastDotFormNameOrg = pathForm.lastIndexOf(".");
									String nameFileOrgOrg = pathForm.substring(lastSlashFormNameOrg, lastDotFormNameOrg);
									// delete formdef file
									f1 = new File(StoragePaths.cacheDir + nameFileOrgOrg + ".formdef");
									if (f1.exists()) {
										boolean isDeleted = f1.delete();
										if (!isDeleted) {
											Log.i("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
										}
									}
									if (ServerSettingsApplier.shouldResetRememberValues(context)) {
										// delete formdef_rmb file
										f1 = new File(f1.getAbsoluteFile() + "_rmb");
										if (f1.exists()) {
											boolean isDeleted = f1.delete();
											if (!isDeleted) {
												Log.e("FormSynchronizerTask", "downloadFileN cannot delete fRmb: "+f1.getAbsolutePath());
											}
										}

									}
									Log.i("FormSynchronizerTask", "downloadFileN UPDATE delete formdef/rmb/ini file for "+pathForm);
									// delete ini file
									f1 = new File(StoragePaths.cacheDir + nameFileOrgOrg + ".inixml");
									if (f1.exists()) {
										boolean isDeleted = f1.delete();
										if (!isDeleted) {
											Log.e("FormSynchronizerTask", "downloadFileN cannot delete fini: "+f1.getAbsolutePath());
										}
									}
									// The ini file is deleted a second time and the form is
									// registered only in release builds.
									if (AppConstants.isRelease) {
										String iniFile = StoragePaths.cacheDir + nameFileOrgOrg + ".inixml";
										if (!FileUtils.deleteFile(iniFile)) {
											Log.i("FormSynchronizerTask", "clearRememberCurrentAnswerNew deleteFile error: "+iniFile);
										}
										AppUtils.getInstance().registerFile(context, pathForm);
									}
									String oldBulkSignature = fda.getBulkSignature(projectID, idForm, keyForm);
									String newBulkSignature = AppUtils.getInstance().computeSignature(new File(pathForm));
									Log.i("FormSynchronizerTask", "downloadFileN oldBulk:["+oldBulkSignature+"], newBulk:["+newBulkSignature+"]");
									// With no stored signature the new one is always written;
									// otherwise only a changed signature is written, and only then
									// are instance signatures rebuilt.
									boolean setNewBulkSignature = true;
									if (oldBulkSignature != null) {
										setNewBulkSignature = !oldBulkSignature.equals(newBulkSignature);
									}
									if (setNewBulkSignature) {
										fda.updateBulkSignatureStatus(pathForm, newBulkSignature);
									}
									fda.updateCustomSeqNo(pathForm, customSeqNo);

									int count = 0;
									// Zero updated rows fails the whole update and leaves
									// instances on their old version, even though the form file
									// was already replaced.
									count = fda.updateFormVersion(projectID, idForm, keyForm, version, pathForm);
									if (count > 0)
									{
										Log.i("FormSynchronizerTask", "downloadFileN update version form: " + formFileName + ", version: " + version);
										// move the instances of this form to the new version
										Cursor c = fda.fetchInstancesByProjectFormKey(projectID, idForm, keyForm);
										try {
											// The cursor is not moved before the first read, so it
											// must already be on its first row.
											while (!c.isAfterLast()) {
												c.getString(c.getColumnIndex("project_id"));
												c.getString(c.getColumnIndex("form_id"));
												c.getString(c.getColumnIndex("form_key"));
												String instanceName = c.getString(c.getColumnIndex("path"));
												int lastDotIdx = instanceName.lastIndexOf(".");
												// Each instance keeps a ".xmlorg" copy of its form,
												// e.g. "/i/a.xml" uses "/i/a.xmlorg". The instance
												// is moved to the new version only if the old copy
												// deletes and the new form copies, so an instance
												// without a ".xmlorg" is skipped.
												File instanceOrg = new File(instanceName.substring(0, lastDotIdx) + ".xmlorg");
												boolean isDeleted = instanceOrg.delete();
												if(isDeleted && FileUtils.copyFile(new File(pathForm), instanceOrg))
												{
													// delete formdef file
													f1 = new File(instanceName.substring(0, lastDotIdx) + ".formdef");
													if (f1.exists()) {
														boolean isDeleted1 = f1.delete();
														if (!isDeleted1) {
															Log.e("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
														}
													}

													String instanceId = c.getString(c.getColumnIndex("_id"));
													String oldVersion = c.getString(c.getColumnIndex("form_version"));
													int countInstance = fda.updateFormVersionById(instanceId, version, instanceName);
													if(countInstance > 0)
													{
														Log.i("FormSynchronizerTask", "downloadFileN update version instance: " + instanceName + ", old version: "
																+ oldVersion + ", new version: " + version);
													}
													else
													{
														Log.e("FormSynchronizerTask", "downloadFileN FAILED update version instance: " + instanceName + ", version: " + version);
													}
													if (setNewBulkSignature) {
														// Instance signatures are derived from the new bulk
														// signature, so it must be stored first.
														fda.updateBulkSignatureStatus(instanceName, AppUtils.getInstance().rebuildSignature(new File(instanceName), newBulkSignature));
													}
													fda.updateCustomSeqNo(pathForm, customSeqNo);

													File fTrigg = new File(instanceName.substring(0, lastDotIdx) + "_triggerables.formdef");
													Log.i("FormSynchronizerTask", "downloadFileN UPDATE delete _triggerables.formdef file for "+fTrigg);
													if(fTrigg.exists())
													{
														boolean isDeleteFTrigg = fTrigg.delete();
														if (!isDeleteFTrigg)
														{
															Log.e("FormSynchronizerTask", "downloadFileN cannot delete ftrigg: "+fTrigg.getAbsolutePath());
														}
													}
												}
												else
												{
													Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename instance: " + instanceName + ", version: " + version);
												}
												c.moveToNext();
											}
										} finally {
											if (c != null && !c.isClosed()) {
												c.close();
											}
										}
									}
									else {
										downloadResult = false;
										Log.e("FormSynchronizerTask", "downloadFileN FAILED update version form: " + formFileName + ", version: " + version);
									}
								}
								else
								{
									downloadResult = false;
									Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename form: " + formFileName + ", version: "
											+ version);
								}
							}
							else
							{
								downloadResult = false;
								Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename form: " + formFileName + ", version: "
										+ version);
							}		
						}
						else
						{
							downloadResult = false;
							Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to cancelled form" + idForm + ",projectid: "
									+ projectID + ",formkey: " + keyForm + ", version: " + version);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Logs and rethrows; the finally block still closes the adapter.
			Log.e("FormSynchronizerTask", "downloadFileN error:");
			e.printStackTrace();
			throw e;
		}
		finally
		{
			fda.close();
		}
		
		Log.i("FormSynchronizerTask", "downloadFileN " + downloadResult);
		return downloadResult;
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling such as "forms_x" from matching "forms". An IOException counts as outside.
	 */
	private static boolean isInsideFormsDir(String path) {
		try {
			String base = new File(StoragePaths.formsDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the shared helper's context before every fetch. This task receives the download
	 * callbacks, and 60000 is passed as the limit.
	 */
	public final boolean fetchFile(String url, String path) {
		AppUtils shared = AppUtils.shared;
		shared.context = context;
		return shared.fetch(url, path, this, 60000);
	}
}
