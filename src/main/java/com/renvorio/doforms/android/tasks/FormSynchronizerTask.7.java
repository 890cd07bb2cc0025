package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FormSynchronizerTask extends AsyncTask
        implements SyncService.SyncCallback {
    public static final int SYNC_STATUS;
    public Context context;
    public boolean checkProjectAccess = false;
    public ArrayList newForms = null;
    public int progress;
    public List formItems = null;

    public final boolean hasEncryptionKey(String key) {
        return this.lookupCache.get(key) != null;
    }

    @Override
    public final void setHeader(Map header) {
        String[] encryptions = null;
        String lookupKey = "";
        String key;
        String valueStr;
        List<String> vList;
        Iterator iter = header.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            key = (String) entry.getKey();
            vList = (List) entry.getValue();
            valueStr = "";
            for (Iterator iterator = vList.iterator(); iterator.hasNext(); ) {
                String v = (String) iterator.next();
                valueStr = android.device.a.f(valueStr, v);
            }

            if ("Encryptions".equals(key)) {
                Log.d("FormSynchronizerTask", "setHeader Encryptions:" + valueStr);
                encryptions = valueStr.split(",");
            } else if ("Content-Disposition".equals(key)) {
                int s = valueStr.indexOf("\"") + 1;
                int e = valueStr.indexOf(".");
                lookupKey = valueStr.substring(s, e);

                android.device.a.D("setHeader Content-Disposition:", lookupKey, "FormSynchronizerTask");
            }
            if (!lookupKey.equals("") && encryptions != null) {
                this.lookupCache.put(lookupKey, Arrays.asList(encryptions));
                // persist the encrypted columns of this lookup
                List list = Arrays.asList(encryptions);
                SharedPreferences.Editor editor = this.context
                        .getSharedPreferences("LookupEncryptedColumnsPref", 0).edit();
                String jsonText = new JSONArray(list).toString();
                android.device.a.w("saveEncryptedColumns lookupKey:", lookupKey, ", jsonText:", jsonText, "CommonUtils");
                if (jsonText != null && (!jsonText.equals("") && !jsonText.equals("[\"\"]"))) {
                    editor.putString(lookupKey, jsonText);
                    editor.commit();
                }
                break;
            }
        }
    }

    @Override
    public final void setResponseCode(int code) {
        this.progress = code;
    }

    public int failedCount = 0;
    public final ArrayList<String[]> parseNewForms(boolean isDownloadOneForm) {
        ArrayList<String[]> formList = new ArrayList<>();
        Log.i("FormSynchronizerTask", "getNewForm isDownloadOneForm:" + isDownloadOneForm);
        File formSyncFile = new File(android.device.a.k(new StringBuilder(), AppPaths.StoragePaths.formlistDir, "formsynclist.xml"));
        if (formSyncFile.exists()) {
            FileDbAdapter fda = new FileDbAdapter(context);
            fda.open();
            try {
                Document doc = null;

                try {
                    DocumentBuilderFactory docFac = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder docBuilder = docFac
                            .newDocumentBuilder();
                    doc = docBuilder.parse(formSyncFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (doc != null) {
                    NamedNodeMap mAttributes = doc.getElementsByTagName("forms").item(0).getAttributes();
                    if (mAttributes.getNamedItem("continue") != null) {
                        if ("true".equals(mAttributes.getNamedItem("continue").getNodeValue())) {
                            bContinue = true;
                        }

                        Log.i("FormSynchronizerTask", "getNewForm bContinue:" + bContinue);
                    }

                    final NodeList roots = doc.getElementsByTagName("form");

                    int formCount = roots.getLength();
                    Log.i("FormSynchronizerTask", "getNewForm formCount:" + formCount);
                    // first delete all files of type form_pending
                    fda.mainDb.delete("files", "type='form_pending'", null);

                    for (int i = 0; i < formCount; i++) {
                        try {
                            NamedNodeMap formAttributes = roots.item(i).getAttributes();

                            String formServerURL = formAttributes.getNamedItem("url").getNodeValue();
                            String projectId = formAttributes.getNamedItem("projectId").getNodeValue();
                            String projectName = formAttributes.getNamedItem("projectName").getNodeValue();

                            String formId = formAttributes.getNamedItem("formId").getNodeValue();
                            String formKey = formAttributes.getNamedItem("formKey").getNodeValue();

                            // custom layout
                            if (formAttributes.getNamedItem("formIconUrl") != null && formAttributes.getNamedItem("formIconText") != null) {
                                String formIconUrl = formAttributes.getNamedItem("formIconUrl").getNodeValue();
                                String iconText = formAttributes.getNamedItem("formIconText").getNodeValue();

                                String iconColor = "";
                                if (formAttributes.getNamedItem("formIconColor") != null) {
                                    iconColor = formAttributes.getNamedItem("formIconColor").getNodeValue();
                                }
                                if (formKey != null && !formKey.equals("") && formIconUrl != null && iconColor != null && iconText != null) {
                                    CustomLayoutUtils.getInstance().addIconLayout(formKey, iconText, formIconUrl, iconColor);
                                }
                            }

                            String lookupURL = "";
                            String podURL = "";
                            String isShadedheadings = "";
                            String textColor = "";
                            String headingColor = "";
                            String isShadedRow = "";
                            String rowTextColor = "";
                            String rowColor = "";
                            String isBorderAroundHeading = "";
                            String isRemoveBorderAroundAnswer = "";

                            String isButtonShades = "";
                            String buttonShadesColor = "";
                            String buttonTextColor = "";
                            String activeButtonTextColor = "";
                            String labelShading = "";
                            String labelLineColor = "";
                            String labelHeadingColor = "";
                            String labelTextColor = "";
                            String answerColor = "";
                            String answerBGColor = "";
                            String activeBoxColor = "";

                            if (formAttributes.getNamedItem("isShadedheadings") != null)
                                isShadedheadings = formAttributes.getNamedItem("isShadedheadings").getNodeValue();
                            if (formAttributes.getNamedItem("textColor") != null)
                                textColor = formAttributes.getNamedItem("textColor").getNodeValue();
                            if (formAttributes.getNamedItem("headingColor") != null)
                                headingColor = formAttributes.getNamedItem("headingColor").getNodeValue();
                            if (formAttributes.getNamedItem("isShadedRow") != null)
                                isShadedRow = formAttributes.getNamedItem("isShadedRow").getNodeValue();
                            if (formAttributes.getNamedItem("rowTextColor") != null)
                                rowTextColor = formAttributes.getNamedItem("rowTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("rowColor") != null)
                                rowColor = formAttributes.getNamedItem("rowColor").getNodeValue();
                            if (formAttributes.getNamedItem("isBorderAroundHeading") != null)
                                isBorderAroundHeading = formAttributes.getNamedItem("isBorderAroundHeading").getNodeValue();
                            if (formAttributes.getNamedItem("isRemoveBorderAroundAnswer") != null) {
                                String strRemove = formAttributes.getNamedItem("isRemoveBorderAroundAnswer").getNodeValue();
                                if (strRemove != null && strRemove.equals("true")) {
                                    strRemove = "false";
                                } else {
                                    strRemove = "true";
                                }

                                isRemoveBorderAroundAnswer = strRemove;
                            }

                            if (formAttributes.getNamedItem("isButtonShades") != null)
                                isButtonShades = formAttributes.getNamedItem("isButtonShades").getNodeValue();
                            if (formAttributes.getNamedItem("buttonShadesColor") != null)
                                buttonShadesColor = formAttributes.getNamedItem("buttonShadesColor").getNodeValue();
                            if (formAttributes.getNamedItem("buttonTextColor") != null)
                                buttonTextColor = formAttributes.getNamedItem("buttonTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("activeButtonTextColor") != null)
                                activeButtonTextColor = formAttributes.getNamedItem("activeButtonTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelShading") != null)
                                labelShading = formAttributes.getNamedItem("labelShading").getNodeValue();
                            if (formAttributes.getNamedItem("labelLineColor") != null)
                                labelLineColor = formAttributes.getNamedItem("labelLineColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelHeadingColor") != null)
                                labelHeadingColor = formAttributes.getNamedItem("labelHeadingColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelTextColor") != null)
                                labelTextColor = formAttributes.getNamedItem("labelTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("answerColor") != null)
                                answerColor = formAttributes.getNamedItem("answerColor").getNodeValue();
                            if (formAttributes.getNamedItem("answerBGColor") != null)
                                answerBGColor = formAttributes.getNamedItem("answerBGColor").getNodeValue();
                            if (formAttributes.getNamedItem("activeBoxColor") != null)
                                activeBoxColor = formAttributes.getNamedItem("activeBoxColor").getNodeValue();

                            if (formAttributes.getNamedItem("activeTextColor") != null) {
                                String activeTextColor = formAttributes.getNamedItem("activeTextColor").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomColor(context, formKey + "_activeTextColor", activeTextColor);
                            }

                            if (formAttributes.getNamedItem("buttonBorderColor") != null) {
                                String buttonBorderColor = formAttributes.getNamedItem("buttonBorderColor").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomColor(context, formKey + "_buttonBorderColor", buttonBorderColor);
                            }

                            if (formAttributes.getNamedItem("btnRoundedCorners") != null) {
                                String btnRoundedCorners = formAttributes.getNamedItem("btnRoundedCorners").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomBoolean(context, formKey + "_buttonRoundedCorner", btnRoundedCorners);
                            }

                            if (!isDownloadOneForm) {
                                CustomLayoutUtils.getInstance().addShadingLayout(formKey,
                                        isShadedheadings,
                                        textColor,
                                        headingColor,
                                        isBorderAroundHeading,

                                        isButtonShades,
                                        buttonShadesColor,
                                        buttonTextColor,
                                        activeButtonTextColor,
                                        labelShading,
                                        labelLineColor,
                                        labelHeadingColor,
                                        labelTextColor,

                                        isShadedRow,
                                        rowColor,
                                        rowTextColor,
                                        isRemoveBorderAroundAnswer,

                                        answerColor,
                                        activeBoxColor,
                                        answerBGColor);
                            }

                            if (formAttributes.getNamedItem("lookupUrls") != null) {
                                lookupURL = formAttributes.getNamedItem("lookupUrls").getNodeValue();
                            }

                            if (formAttributes.getNamedItem("podUrls") != null) {
                                podURL = formAttributes.getNamedItem("podUrls").getNodeValue();
                                lookupURL = lookupURL + "," + podURL;

                                Log.i("FormSynchronizerTask", "getNewForm lookupUrls + podUrls:" + lookupURL);
                            }

                            String recordName = "";
                            // record name
                            if (formAttributes.getNamedItem("recordName") != null) {
                                recordName = formAttributes.getNamedItem("recordName").getNodeValue();
                            }
                            if (formAttributes.getNamedItem("hasPaidCtrl") != null) {
                                String hasPaid = formAttributes.getNamedItem("hasPaidCtrl").getNodeValue();
                                AppUtils.getInstance().setPaidFlag(context, formKey, hasPaid);
                            } else {
                                Log.i("FormSynchronizerTask", "getNewForm key:" + formKey + " has no flag hasPaidCtrl");
                                AppUtils.getInstance().setPaidFlag(context, formKey, "false");
                            }

                            if (formAttributes.getNamedItem("allowRetrieve") != null) {
                                String allowRetrieve = formAttributes.getNamedItem("allowRetrieve").getNodeValue();
                                AppUtils.getInstance().setAllowRetrieve(context, formKey, allowRetrieve);
                            }

                            String customSeqNo = "";
                            if (formAttributes.getNamedItem("customSeqNo") != null) {
                                customSeqNo = formAttributes.getNamedItem("customSeqNo").getNodeValue();
                            }

                            String gps = "";

                            Node node = roots.item(i);

                            if (node.getChildNodes().getLength() > 0) {
                                for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                    gps = gps + node.getChildNodes().item(j).getNodeValue();
                                }
                            }

                            if (projectId != null && !projectId.equals("")) {
                                if (formId != null && !formId.equals("")) {
                                    this.newForms.add(new String[]{projectId, formId, lookupURL, formKey});
                                    Cursor formCursor = fda.fetchFileByFormKey(projectId, formId, formKey);

                                    try {
                                        if (this.context instanceof Activity) {
                                            ((Activity) this.context).startManagingCursor(formCursor);
                                        }
                                        if (formCursor.getCount() == 0) {
                                            // add a new form
                                            String formVersion = "";
                                            if (formServerURL.toLowerCase().indexOf("version=") != -1) {
                                                formVersion = formServerURL
                                                        .substring(formServerURL.toLowerCase().indexOf("version=") + 8);
                                            }

                                            String[] row1 = null;
                                            if (checkProjectAccess) {
                                                if (isProjectMatch(projectId, projectName)) {
                                                    row1 = new String[]{formServerURL, projectId, projectName, formId,
                                                            gps, formKey, "", formVersion, recordName, customSeqNo};
                                                    formList.add(row1);
                                                }
                                                fda.createPendingForm(formId, gps, projectId, projectName);
                                            } else {
                                                row1 = new String[]{formServerURL, projectId, projectName, formId, gps,
                                                        formKey, "", formVersion, recordName, customSeqNo};
                                                formList.add(row1);
                                            }
                                        } else {
                                            // update project_name
                                            String newestProjectName = projectName;
                                            String oldProjectName = formCursor
                                                    .getString(formCursor.getColumnIndex("project_name"));
                                            if (!newestProjectName.equals(oldProjectName)) {
                                                // the oldProjectName is null or
                                                // not equals
                                                int count = fda.updateFormProjectName(projectId, projectName);
                                                Log.i("FormSynchronizerTask",
                                                        "updateProjectName: " + projectName + ", count :" + count);
                                            }

                                            String oldVersion = formCursor
                                                    .getString(formCursor.getColumnIndex("form_version"));
                                            String fileName = formCursor.getString(formCursor.getColumnIndex("_id"));

                                            if (formServerURL.toLowerCase().indexOf("version=") != -1) {
                                                String newVersion = formServerURL.substring(
                                                        formServerURL.toLowerCase().indexOf("version=") + 8);
                                                if (!newVersion.equals(oldVersion)) {
                                                    // have new form version
                                                    String formPath = formCursor
                                                            .getString(formCursor.getColumnIndex("path"));
                                                    String oldMd5 = formCursor
                                                            .getString(formCursor.getColumnIndex("hash"));
                                                    Log.i("FormSynchronizerTask", "getNewForm: hash: " + oldMd5);
                                                    if (checkProjectAccess) {
                                                        if (isProjectMatch(projectId, projectName)) {
                                                            String[] row = new String[]{formServerURL, projectId,
                                                                    projectName, formId, formPath, formKey, "",
                                                                    newVersion, recordName, customSeqNo};
                                                            formList.add(row);
                                                        }

                                                        fda.createPendingForm(formId, formPath, projectId, projectName);
                                                    } else {
                                                        String[] row = new String[]{formServerURL, projectId,
                                                                projectName, formId, formPath, formKey, "new version",
                                                                newVersion, newVersion, recordName, customSeqNo};
                                                        formList.add(row);
                                                    }
                                                }
                                            }

                                            // update record name
                                            if (!recordName.equals(formCursor
                                                    .getString(formCursor.getColumnIndex("form_record_name")))) {
                                                int count = fda.updateFormRecordName(projectId, formId, formKey, recordName);
                                                Log.i("FormSynchronizerTask",
                                                        "updateRecordName: " + recordName + ", count :" + count);
                                            }
                                            //讓它一定會被更新
                                            fda.setCustomSeqNoByForm(projectId, formId, formKey, customSeqNo);
                                        }
                                        if (this.context instanceof Activity) {
                                            ((Activity) this.context).stopManagingCursor(formCursor);
                                        }
                                    } finally {
                                        formCursor.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("FormSynchronizerTask", "Loading form error at " + i);
                        }
                    }
                }
            } finally {
                fda.close2();
            }
        }
        return formList;
    }

    public boolean bContinue = false;


    public int counter = 0;

    public final Hashtable<String, List<String>> lookupCache = new Hashtable<>();

}
