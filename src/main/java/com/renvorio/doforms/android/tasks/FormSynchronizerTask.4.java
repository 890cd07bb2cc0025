package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;
import download.DownloadListener;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.form.api.FormEntryPrompt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import storage.StoragePaths;

public final class FormSynchronizerTask extends AsyncTask implements
        DownloadListener {
	public Context context;
	// the server we are pulling from
	public String serverUrl;
	
	public int failedCount = 0;
	public ArrayList newForms = null;
	public int counter = 0;
	public boolean statusFlag = false;
	public List itemList = null;
	public boolean syncFlag = false;
	public boolean bContinue = false;
	public boolean cancelFlag = false;
	public final Hashtable lookupCache = new Hashtable<>();
	
	public final void downloadMediaFiles(String formXml, String formId, String defaultFormName, String formKey) {
		try {
			if (isCancelled()){
				Log.i("FormSynchronizerTask", "downloadMediaFiles cancelled");
				return;
			}
			NodeList bindNodes;
			NodeList textNodes;
			try{
				Document xformDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
						new ByteArrayInputStream(formXml.getBytes("UTF-8")));
				bindNodes = xformDoc.getElementsByTagName("bind");
				textNodes = xformDoc.getElementsByTagName("text");
			} catch (Exception e) {
				Log.i("FormSynchronizerTask", "downloadMediaFiles error: ");
				e.printStackTrace();
				return;
			}
			
			if(textNodes != null){			
				for (int j = 0; j < textNodes.getLength(); j++) {
					
					Element txtElement = (Element) textNodes.item(j);
					String aStr = txtElement.getAttribute("id");

					if (aStr.contains(":optionImage")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){ //for image URL
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.a.n(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
						}
						
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1)) {
							try{
								Log.i("FormSynchronizerTask", "downloadFiles bitmap link: "+downloadURL);
								
								if(!isCancelled()){
									String imgName = HintImageView.md5Hex(downloadURL);
									
									org.raltalor.collect.android.utilities.a.j(StoragePaths.hintImagePath);
									String filePath = StoragePaths.hintImagePath + imgName + ".jpg";
									
									downloadURL=downloadURL.contains("&fileName")?downloadURL.substring(0, downloadURL.indexOf("&fileName")):downloadURL;
									
									if(fetchFile(downloadURL, filePath)){
										StringUtils.saveOptionImage(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles bitmap link successfully: "
																						+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles bitmap link failed");
									}
									
								}else
									break;
							} catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link Error: ");
								localError.printStackTrace();
								continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles bitmap link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link Exception !");
								e.printStackTrace();
								 throw e;
							}
						}
					}
					else if (aStr.contains(":printerSettingFile")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.a.n(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
							
						}
						
						android.device.a.v("downloadFiles printerSettingFile link: ", downloadURL, "FormSynchronizerTask");
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1)) {
							try{
								if(!isCancelled()){
									String imgName = AppUtils.getFileNameFromUrl(downloadURL);
									
									String dirPath = StoragePaths.printerFilePath;
									org.raltalor.collect.android.utilities.a.j(dirPath);
									String filePath = dirPath + imgName + ".bin";
									
									if(fetchFile(downloadURL, filePath)){
										AppUtils.savePrinterSettingFile(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles printerSettingFile link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link failed");
									}
								}else{
									Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile cancelled");
									break;
								}
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link Error: ");
								localError.printStackTrace();
								 continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link Exception !");
								e.printStackTrace();
								 throw e;
							}
							
						}
					}
					else if (aStr.contains(":ptouchSettingFile")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.a.n(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
							
						}
						String values[]=downloadURL.split("\\|");
						downloadURL=values[FormEntryPrompt.PTouchTemplate.DOWNLOAD_LINK.ordinal()];
						String ext = downloadURL.substring(downloadURL.lastIndexOf("."));
						
						Log.i("FormSynchronizerTask", "downloadFiles ptouchSettingFile link: ".concat(downloadURL));
						
						if(downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1) {
							try{
								if(!isCancelled()){
									String imgName =AppUtils.getFileNameFromUrl(downloadURL);
									
									String dirPath = StoragePaths.printerFilePath;
									org.raltalor.collect.android.utilities.a.j(dirPath);
									String filePath = dirPath + imgName + ext;
									
									if(fetchFile(downloadURL, filePath)){
										AppUtils.savePrinterSettingFile(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles ptouchSettingFile link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link failed");
									}
								}else{
									Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile cancelled");
									break;
								}
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link Error: ");
								localError.printStackTrace();
								 continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link Exception !");
								e.printStackTrace();
								 throw e;
							}
						}
					}
					else if (aStr.contains(":actionParamValue")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.a.n(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
						}
						
						android.device.a.v("downloadFiles link: ", downloadURL, "FormSynchronizerTask");
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1))
						{
							try{
								String ext = AppUtils.getFileExtension(downloadURL);
								if(!AppUtils.isSupportedExtension(ext)){
									Log.i("FormSynchronizerTask", "downloadFiles unknown file extension: "+ext);
									continue;
								}
								if(!isCancelled()){
									org.raltalor.collect.android.database.b_2 dba = new org.raltalor.collect.android.database.b_2(context);
									dba.R1();
									String formName;
									try {
										Cursor form = dba.D0(formId);
										try {
											if (form.getCount() > 0) {
												formName = form.getString(form.getColumnIndex("form_name"));
											} else {
												formName = "";
											}
											Log.i("FormSynchronizerTask", "downloadFiles Form Name : "+formName);
										} finally {
											form.close();
										}
									} finally {
										dba.q();
									}
									
									// fall back to the given name when the form is not stored yet
									if(formName == null || formName.equals("")){
										formName = defaultFormName;
										Log.i("FormSynchronizerTask", "downloadFiles New Form Name : "+defaultFormName);
									}
									
									String imgName =AppUtils.getFileNameFromUrl(downloadURL);
									
									String dirPath = StoragePaths.actionFilesPath+formName+"/";
									org.raltalor.collect.android.utilities.a.j(dirPath);
									String filePath = dirPath + imgName + ext;
									
									downloadURL=downloadURL.contains("&fileName")?downloadURL.substring(0, downloadURL.indexOf("&fileName")):downloadURL;
									
									if(fetchFile(downloadURL, filePath)){
										AppUtils.saveActionParamFile(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles link failed");
									}
								}else
									break;
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles link Error: ");
								localError.printStackTrace();
								continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link FileNotFoundException !");
								continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link UnknownHostException !");
								continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link MalformedURLException !");
								continue;
							} catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles link NegativeArraySizeException !");
									continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link SocketTimeoutException !");
								throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link SocketException !");
								throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles link Exception !");
								e.printStackTrace();
								throw e;
							}
						}
					}
				}
			}
			
			boolean refreshFlag=false;
			if (bindNodes != null) {
				for (int i = 0; i < bindNodes.getLength(); i++) {
					
					try{
						if(!isCancelled()){
							Element e = (Element) bindNodes.item(i);
							if(!refreshFlag && "true()".equals(e.getAttribute("isRefreshOnRetrieve"))){
								Log.i("FormSynchronizerTask", "downloadFiles isRefreshOnRetrieve of name:"+e.getAttribute("nodeset"));
								refreshFlag = true;
							}
							
							String url = e.getAttribute("hintlink");
							if (url != null && !url.trim().equals("")) { //for hints
		        				Log.i("FormSynchronizerTask", "downloadMediaFiles download hint url:"+url);
		    					String localFileName = HintImageView.md5Hex(url);
		
		    					org.raltalor.collect.android.utilities.a.j(StoragePaths.hintImagePath);
		        				String filePath =  StoragePaths.hintImagePath + localFileName + ".jpg";
		        				
		        				if (fetchFile(url, filePath)) {
		        					HintImageView.setHintImage(context, filePath, localFileName);
		        					Log.i("FormSynchronizerTask", "downloadMediaFiles download hint successfully: "
		                                            + filePath);
		        				} else {
		        					Log.e("FormSynchronizerTask", "downloadMediaFiles download hint failed");
		        				}
		                	}
	                		url = e.getAttribute("defaultImage");
		            		if (url != null && !url.trim().equals("")) {
		            			Log.i("FormSynchronizerTask", "downloadMediaFiles download url:"+url);
		            			String localFileName = StringUtils.getImageFileName(url);

		    					org.raltalor.collect.android.utilities.a.j(StoragePaths.defaultImagePath);
		        				String filePath =  StoragePaths.defaultImagePath + localFileName + ".jpg";
		        				
		        				if (fetchFile(url, filePath)) {
		        					StringUtils.saveDefaultImage(context, url, filePath);
		        					Log.i("FormSynchronizerTask", "downloadMediaFiles download image successfully: " + filePath);
		        				} else {
		        					Log.e("FormSynchronizerTask", "downloadMediaFiles download image failed");
		        				}
		                	}
						}else
							break;
					}catch (Error localError) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles Error: ");
						localError.printStackTrace();
						continue;
					} catch (FileNotFoundException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles FileNotFoundException !");
						continue;
					} catch (UnknownHostException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles UnknownHostException !");
						continue;
					} catch (MalformedURLException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles MalformedURLException !");
						continue;
					} catch (NegativeArraySizeException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles NegativeArraySizeException !");
						continue;
					} catch (java.net.SocketTimeoutException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles SocketTimeoutException !");
						throw e;
					}catch (java.net.SocketException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles SocketException !");
						throw e;
					} catch (Exception e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles Exception !");
						e.printStackTrace();
						throw e;
					}
				}
				AppUtils.getInstance().setRefreshOnRetrieve(context, formKey, refreshFlag);
			}
		} catch (Throwable thrown) {
			// rethrows checked exceptions without declaring them
			throw sneakyRethrow(thrown);
		}
	}
	
	public final int downloadFormListPage(int currentPage, String url)  {
		String userID = AppUtils.instance.getUserId(context);
		
		// start=0 for the first page, start=1 for the following pages
		String str = android.device.a.B(android.device.a.p(url, "?id=").append(URLEncoder.encode(userID)).toString(),
				"&CarrierNetwork=", AppUtils.getCarrierNetwork(context)) + "&start=" + (currentPage > 0 ? 1 : currentPage);
		
		android.device.a.v("downloadFormListN url: ", str, "FormSynchronizerTask");
		boolean ret;
		try {
			org.raltalor.collect.android.utilities.a.j(StoragePaths.formlistDir);
			ret = fetchFile(str, StoragePaths.formlistDir+"formsynclist.xml");
		}catch (Exception e) {
			Log.e("FormSynchronizerTask", "downloadFormListN error :");
			e.printStackTrace();
			throw e;
		}catch (Throwable t) {
			throw t;
		}
		int returnCode = ret ? HttpURLConnection.HTTP_OK : -1;
		com.obvovan.ptouch.sdk.printdemo.a.n(returnCode, "downloadFormListN Response code:", "FormSynchronizerTask");
		return returnCode;
	}
	
	public final ArrayList collectNewForms(ArrayList values, boolean flag) {
		
		ArrayList<String[]> forms = new ArrayList<String[]>();
		newForms = new ArrayList<String[]>();
		int currentPage = 0;
		int returnCode = 0;
		
		while(true) {
			
			bContinue=false;
			 returnCode = downloadFormListPage(currentPage, serverUrl);
			com.obvovan.ptouch.sdk.printdemo.a.t("downloadFormlistAndCollectNewForms responseCode:", returnCode,
					currentPage, ", count:", "FormSynchronizerTask");
			
			if(returnCode==HttpURLConnection.HTTP_OK) {
				ArrayList tmpForms = parseNewForms(flag);
				failedCount+=tmpForms.size();
				for(int i=0; i<tmpForms.size(); i++)
					forms.add((String[])tmpForms.get(i));
				Log.i("FormSynchronizerTask", "downloadFormlistAndCollectNewForms updateCount:"+failedCount+", bContinue:"+bContinue);
			}
			
			if(returnCode==HttpURLConnection.HTTP_OK) {
				// download succeeded
			}
			else if(returnCode==HttpURLConnection.HTTP_NOT_FOUND) {
				values.add("2");
				return null;
			} else {
				values.add("0");
				return null;
			}
			
			if(isCancelled())
				return forms;
			
			currentPage++;
			if(!bContinue)
				break;
		}
		return forms;
	}
	
	@Override
	public final boolean isDownloadCancelled() {
		return isCancelled() || cancelFlag;
	}

}
