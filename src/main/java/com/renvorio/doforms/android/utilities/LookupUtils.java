/*
 * Fills form questions from local lookup tables. When a lookup question has a value, FileDbAdapter
 * finds the matching table row, getPopulateValue converts each mapped column to its destination
 * question's answer type, and the form's triggerables are fired so dependent logic reruns.
 * setPopulateData drives this: it parses the field list into destination-path → column pairs,
 * resolves the destinations to TreeElements, and hands the row to populateFromCursor and
 * populateN. processWhenDataChanged and clearDestinations empty lookups downstream of a change.
 * Other methods compute destination values without writing them, test list membership, refill a
 * form section and queue lookup downloads.
 */
package com.renvorio.doforms.android.utilities;

import org.elrovex.xform.util.XFormAnswerDataParser;
import paths.StoragePaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * Holds only static members and nested helper types, so it is used without instances; being
 * abstract, it cannot be instantiated.
 */
public abstract class LookupUtils {

    /**
     * Writes the row matched by value into the current question's lookup destinations, then fires
     * that question's triggerables. The question is taken from model.currentIndex, so callers must
     * jump there first. When isNeedTrigger and isValueChanged are both set and no row matched,
     * dependent lookups are force-cleared and the destinations' triggerables are fired again, so
     * their dependents see the change.
     */
    public static void setPopulateData(Context context, FormEntryController formController, String value, boolean isNeedTrigger, boolean isValueChanged) {
        FormEntryModel formEntryModel = formController.model;
        FormEntryPrompt fep2 = formEntryModel.getQuestionPrompt(formEntryModel.currentIndex);
        TreeElement treeElement = fep2.mTreeElement;
        // Either flag makes the question skip filling entirely; the else branch only logs and
        // fires no triggerables.
        if(!treeElement.bNoFillDestination && !treeElement.isUseDispOnly()) {
            String fieldList = treeElement.getLookup().getFieldList();
            FormDef formDef = formEntryModel.formDef;
            FormIndex formIndex = fep2.index;
            // Even without destinations, the question's own triggerables run, so calculations that
            // read it stay current.
            if(fieldList == null) {
                Log.i("LookupUtils", "setPopulateData return due to no destination fields");
                formDef.triggerTriggerables(formIndex.getReference());
                return;
            }

            boolean found = false;
            Hashtable refList = null;
            // A null or empty value skips the database. found stays false and refList stays null,
            // so the clearing path below can still run but has no destinations to re-fire.
            if(value != null && !value.equals("")) {
                // The adapter opened here is released by the nested finally at the end of the try,
                // on every path through it.
                org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
                fda.openReadOnly();
                Cursor cursor = null;

                try {
                    // Parses the field list into destination path → column. Example:
                    // "/data/city=CITY, /data/zip = ZIP" gives /data/city→CITY and /data/zip→ZIP.
                    // An entry without "=" is dropped, and a repeated path keeps its last column.
                    Hashtable fields = new Hashtable();
                    if(!StringUtils.isNullOrEmpty(treeElement.getLookup().getFieldList())) {
                        String[] fieldEntries = treeElement.getLookup().getFieldList().split(",");
                        if(fieldEntries.length > 0) {
                            for(int i = 0; i < fieldEntries.length; ++i) {
                                String[] fieldParts = fieldEntries[i].split("=");
                                if(fieldParts.length > 1) {
                                    fields.put(fieldParts[0].trim(), fieldParts[1].trim());
                                    Log.i("LookupUtils", "AddLookupData fieldList: " + fieldParts[0].trim() + ", " + fieldParts[1].trim());
                                }
                            }
                        }
                    }

                    // Paths are resolved relative to the question, so only nodes in the question's
                    // own repeat instance become destinations. Nodes holding a remembered value
                    // are left out and keep that value.
                    refList = getPopulateTreeElementsNew(formController, fields, formIndex.getReference());
                    String lookupTable = treeElement.getLookup().lookupTable;
                    // The condition filters come from the prompt and narrow the rows searched.
                    Hashtable lookupResults = fep2.getLookupCondQueryString();
                    // Only the first comma-separated lookup field is searched: "CODE,/data/region"
                    // searches CODE. processWhenDataChanged reads the later entries as
                    // dependencies.
                    String[] lookupFields = treeElement.getLookup().lookupField.split(",");
                    String lookupField = "";
                    if(lookupFields != null && lookupFields.length > 0) {
                        lookupField = lookupFields[0];
                    }

                    // Two queries are tried: this one with the id argument 0, and the fallback
                    // below only when this one matches nothing. Either match is written from the
                    // cursor's current row through populateFromCursor.
                    cursor = fda.getExactLookupCursorWithId(lookupTable, 0, lookupResults, lookupField, value, treeElement.getMaxRows(), treeElement.isSortLookupList(), treeElement.getSortType(), true);
                    if(cursor != null && cursor.getCount() >= 1) {
                        populateFromCursor(context, cursor, fep2, formController, fields, refList, isNeedTrigger);
                        found = true;
                    }

                    // Each cursor is closed before the variable is reused. The finally block
                    // closes one only when an exception left it open.
                    if(cursor != null) {
                        cursor.close();
                    }

                    if(!found) {
                        cursor = fda.getExactLookupCursor(lookupTable, lookupResults, lookupField, value, treeElement.getMaxRows(), treeElement.isSortLookupList(), treeElement.getSortType(), false, true);
                        if(cursor != null && cursor.getCount() >= 1) {
                            populateFromCursor(context, cursor, fep2, formController, fields, refList, isNeedTrigger);
                            found = true;
                        }

                        if(cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    } finally {
                        // The nested finally releases the adapter even if closing the cursor
                        // throws.
                        fda.release();
                    }
                }
            }

            Log.d("LookupUtils", "setPopulateData isNeedTrigger: " + isNeedTrigger + ", fep.getDataName(): " + fep2.getDataName() + ", isValueChanged: " + isValueChanged + ", found: " + found);
            // Runs whether or not a row was found, after the destinations were written, so
            // dependents read the new answers.
            formDef.triggerTriggerables(formIndex.getReference());
            if(isNeedTrigger && isValueChanged && !found) {
                Log.d("LookupUtils", "found: " + found);
                // The parent of the current question's node is the group in which dependent
                // lookups are searched.
                TreeElement rootUserElement = formDef.getInstance().resolveReference(formEntryModel.currentIndex.getReference()).getParent();
                FormEntryPrompt questionPrompt = formEntryModel.getQuestionPrompt(formEntryModel.currentIndex);
                // forcedClear is true, so dependent lookups lose their destinations. The current
                // question keeps its own answer because its name equals currentDataName.
                processWhenDataChanged((Hashtable)null, rootUserElement, questionPrompt.getDataName(), questionPrompt.getDataName(), true);
                if(refList != null) {
                    // With AppConstants.isRelease set, each destination's triggerables fire
                    // directly. Otherwise the whole form is walked and triggerables fire at each
                    // index whose node is a destination, which moves the controller.
                    if(AppConstants.isRelease) {
                        triggerDestinationQuestions(formController, refList);
                    } else {
                        Log.i("LookupUtils", "triggerDestinationQuestions");
                        FormEntryModel entryModel = formController.model;
                        // The index is saved because the walk steps the controller through the
                        // whole form. It is restored below, also after the errors caught here.
                        FormIndex savedIndex = entryModel.currentIndex;
                        FormDef formDef3 = entryModel.formDef;

                        try {
                            formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                            formController.stepToNextEvent();

                            // refList is keyed by the nodes themselves, so get(elm) is non-null
                            // only for destination nodes. The walk ends at the end-of-form event.
                            while(entryModel.getElementType(entryModel.currentIndex) != FormEntryController.EVENT_END_OF_FORM) {
                                TreeReference childRef = formDef3.getChildInstanceRef(entryModel.currentIndex);
                                TreeElement elm = formDef3.getInstance().resolveReference(childRef);
                                if(elm != null && refList.get(elm) != null) {
                                    Log.i("LookupUtils", "triggerDestinationQuestions " + elm.getName());
                                    formDef3.triggerTriggerables(entryModel.currentIndex.getReference());
                                }

                                formController.stepToNextEvent();
                            }
                        } catch (OutOfMemoryError e) {
                            Log.i("LookupUtils", "triggerDestinationQuestions OutOfMemoryError");
                        } catch (StackOverflowError e) {
                            e.printStackTrace();
                            Log.i("LookupUtils", "triggerDestinationQuestions StackOverflowError");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Restores the saved position so the caller's current question is the same
                        // as before the walk.
                        formController.jumpToIndex(savedIndex);
                    }
                }
            }
        } else {
            Log.i("LookupUtils", "setPopulateData: NO FILL DESTINATION: " + treeElement.bNoFillDestination + " ;USE ON DISPATCH ONLY: " + treeElement.isUseDispOnly());
        }
    }

    /**
     * Fires the triggerables of every destination node in refList, whose keys are TreeElements and
     * whose values are column names. Order follows the Hashtable's enumeration, and an exception
     * for one key is logged without stopping the rest.
     */
    public static void triggerDestinationQuestions(FormEntryController formController, Hashtable refList) {
        Enumeration keys = refList.keys();

        while(keys.hasMoreElements()) {
            try {
                TreeElement element = (TreeElement)keys.nextElement();
                if(element != null) {
                    Log.d("LookupUtils", "triggerDestinationQuestionsNew: " + element.getRef());
                    formController.model.formDef.triggerTriggerables(element.getRef());
                }
            } catch (Exception e) {
                Log.e("LookupUtils", "triggerDestinationQuestionsNew :" + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Downloads a lookup's caption text and stores it in the FacingsCaptionsPrefs preferences
     * under tableId. The URL is lookupUrl with facings=true changed to facings=data; a URL without
     * that text is requested unchanged.
     */
    public static void updateFacingsCaptions(Context context, String lookupUrl, String tableId) {
        String ret = lookupUrl.replace("facings=true", "facings=data");
        String captionTxt = "";
        Log.i("LookupUtils", "updateFacingsCaptions: lookupUrl: " + ret);
        MultipartRequest httpReq = new MultipartRequest(ret, HttpConnUtil.METHOD.GET);
        try {
            httpReq.execute();
        } catch (java.io.IOException e) {
            // No connection: the stored captions stay as they are.
            Log.e("LookupUtils", "updateFacingsCaptions: " + e);
            return;
        }
        // Only a 200 response with a non-empty body is stored. Any other result leaves the stored
        // captions as they are and only logs.
        if(httpReq.responseCode == 200 && !StringUtils.isNullOrEmpty(httpReq.getResponseText())) {
            // Quote-comma-quote separators become plain commas, then the first character and the
            // last two are dropped: a 12-character body keeps indexes 1 to 9.
            captionTxt = httpReq.getResponseText().replace("\",\"", ",");
            captionTxt = captionTxt.substring(1, captionTxt.length() - 2);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "FacingsCaptionsPrefs", 0, tableId, captionTxt);
        }

        Log.i("LookupUtils", "updateFacingsCaptions download facings LU captions response: " + httpReq.responseCode);
        Log.i("LookupUtils", "updateFacingsCaptions: " + captionTxt);
    }

    /**
     * Clears the answers of element's lookup destinations. Only destinations that isWithinRepeat
     * places with element's parent are cleared, so other repeat instances keep their values.
     * Destinations are matched by absolute path over the form held in FormEntryActivity.mFormEntryController.
     */
    /**
     * Splits a lookup field list "dest=column,dest2=column2" into a table dest -> column.
     * An empty or null list gives an empty table.
     */
    public static Hashtable getFieldListHash(String fieldList) {
        Hashtable lookupFields = new Hashtable();
        if(fieldList != null && !fieldList.trim().equals("")) {
            Log.i("LookupUtils", "getFieldListHash: fieldList: " + fieldList);
            String[] fields = fieldList.split(",");
            for(int i = 0; i < fields.length; ++i) {
                // Only the first two parts of an entry count, so "a=b=c" maps a to b. A later
                // entry with the same destination replaces the earlier one.
                String[] fieldContent = fields[i].split("=");
                if(fieldContent.length > 1) {
                    lookupFields.put(fieldContent[0].trim(), fieldContent[1].trim());
                }
            }
        }
        Log.i("LookupUtils", "getFieldListHash: return: " + lookupFields);
        return lookupFields;
    }

    /**
     * Destinations are set to null here, and no triggerables are fired by this method.
     */
    public static void clearDestinations(TreeElement element) {
        String fieldList = "";
        // A non-lookup element keeps the empty field list, which yields no destinations and clears
        // nothing.
        if(isLookup(element)) {
            fieldList = element.getLookup().getFieldList();
        }

        Hashtable lookupFields = getFieldListHash(fieldList);
        // Flattening by name path matches the same-named node in every repeat instance, so each
        // candidate is filtered with isWithinRepeat below.
        Hashtable populateElements = getPopulateTreeElements(lookupFields);
        Enumeration keys = populateElements.keys();

        while(keys.hasMoreElements()) {
            try {
                TreeElement destElement = (TreeElement)keys.nextElement();
                Log.d("LookupUtils", "elm " + destElement.getName());
                if(isWithinRepeat(element.getParent(), destElement)) {
                    Log.d("LookupUtils", "Cleared: " + destElement.getName());
                    destElement.setValue((IAnswerData)null);
                }
            } catch (Exception e) {
                Log.e("LookupUtils", "ClearDestinations :" + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Walks forward from searchIndex and re-applies each lookup question's answer to its
     * destinations. It returns the index of the new-repeat prompt that ends the walk, or null when
     * the walk leaves the form or an error ends it.
     */
    public static FormIndex fillDefaultLookup(Context context, FormEntryController formController, FormIndex searchIndex, boolean isNeedTrigger, boolean isValueChanged) {
        FormEntryModel formEntryModel = formController.model;
        FormIndex ret = null;
        // Logging here and below happens only when AppConstants.isOffline is set.
        if(AppConstants.isOffline) {
            Log.i("LookupUtils", "fillDefaultLookup searchIndex " + searchIndex + ", group name: " + getGroupName(searchIndex, formEntryModel));
        }

        FormIndex formIndex = searchIndex;

        try {
            do {
                // The index is incremented before any check, so searchIndex itself is never
                // processed.
                formIndex = formEntryModel.formDef.incrementIndex(formIndex);
                // Only a prompt for the same group
                // as searchIndex stops the walk, so prompts of other repeats are passed over.
                if(formEntryModel.getElementType(formIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if(AppConstants.isOffline) {
                        Log.i("LookupUtils", "fillDefaultLookup EVENT_PROMPT_NEW_REPEAT: " + getGroupName(formIndex, formEntryModel));
                    }

                    if(getGroupName(formIndex, formEntryModel).equals(getGroupName(searchIndex, formEntryModel))) {
                        if(AppConstants.isOffline) {
                            Log.i("LookupUtils", "fillDefaultLookup break at " + formIndex);
                        }
                        ret = formIndex;
                        break;
                    }
                } else if(formEntryModel.getElementType(formIndex) == FormEntryController.EVENT_QUESTION) {
                    FormEntryCaption qprompt = formEntryModel.getQuestionPrompt(formIndex);
                    if(AppConstants.isOffline) {
                        Log.i("LookupUtils", "fillDefaultLookup EVENT_QUESTION: " + qprompt.getLongText());
                    }

                    // setPopulateData reads model.currentIndex, so the controller is moved onto
                    // each question and then returned to where it was.
                    FormIndex saveIndex = formEntryModel.currentIndex;
                    formController.jumpToIndex(formIndex);
                    fillLookupDestinationsByIndex(context, formController, formIndex, isNeedTrigger, isValueChanged);
                    formController.jumpToIndex(saveIndex);
                }
            } while(formIndex.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("LookupUtils", "fillDefaultLookup OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("LookupUtils", "fillDefaultLookup StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(AppConstants.isOffline) {
            Log.i("LookupUtils", "fillDefaultLookup ret: " + ret);
        }

        return ret;
    }

    /**
     * Re-applies one lookup question's answer. A limit-to-list lookup whose value is not on the
     * list has its answer cleared. Otherwise the matching row is copied into the destinations.
     * Only event-4 indexes of lookup questions that are not check lists are handled.
     */
    public static void fillLookupDestinationsByIndex(Context context, FormEntryController formController, FormIndex qIdx, boolean isNeedTrigger, boolean isValueChanged) {
        FormEntryModel model = formController.model;
        // Non-question indexes, and lookup questions shown as check lists, pass through untouched.
        if(model.getElementType(qIdx) == FormEntryController.EVENT_QUESTION) {
            FormEntryPrompt question = model.getQuestionPrompt(qIdx);
            if(question.isLookupAvailable() && !question.isUseCheckList()) {
                TreeElement treeElm = question.mTreeElement;
                if(!treeElm.bNoFillDestination && !treeElm.isUseDispOnly()) {
                    IAnswerData answer = model.getQuestionPrompt(qIdx).getAnswerValue();
                    if(answer != null && answer.getValue().toString() != "") {
                        // isSelectedOnList queries the lookup table. It can run twice for one
                        // call: once for the limit test here and once in the else branch.
                        if(treeElm.isLimitToList() && !isSelectedOnList(context, answer.getValue().toString(), question)) {
                            Log.i("LookupUtils", "fillLookupDestinationsByIndex: LIMIT TO LIST AND VALUE NOT IN LIST");
                            // The answer is set to empty text rather than null. setPopulateData is
                            // not called on this path, so the destinations keep their old values.
                            formController.answerQuestion(qIdx, new StringData(""));
                        } else {
                            // A value that is off the list but allowed fires triggerablesLU at the
                            // current index before the fill. That index is qIdx only when the
                            // caller has jumped there, as fillDefaultLookup does.
                            if(!isSelectedOnList(context, answer.getValue().toString(), question)) {
                                TreeReference ref = model.currentIndex.getReference();
                                model.formDef.triggerTriggerablesLU(ref);
                            }

                            // setPopulateData works on model.currentIndex, not qIdx, so the same
                            // jump precondition holds here.
                            setPopulateData(context, formController, answer.getValue().toString(), isNeedTrigger, isValueChanged);
                            // After a fill, the form instance path is recorded under this lookup
                            // table (AppUtils.addFormPathByLookupTable). A lookup without a field
                            // list skips that call.
                            if(!StringUtils.isNullOrEmpty(treeElm.getLookup().getFieldList())) {
                                String lookupTable = treeElm.getLookup().lookupTable;
                                String formPath = formController.model.formDef.getInstancePath();
                                AppUtils.addFormPathByLookupTable(context, lookupTable, formPath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first question or repeat index whose instance node is treeElement, stepping with
     * incrementIndexByCondition and a TreeElementFilter built for that node. Returns null when
     * none is found before leaving the form, or when an error ends the search.
     */
    public static FormIndex findFormIndexByTreeElement(TreeElement treeElement, FormEntryModel formEntryModel) {
        FormIndex ret = null;

        try {
            TreeElementFilter tf = new TreeElementFilter(treeElement);
            FormIndex formIndex = FormIndex.createBeginningOfFormIndex();

            do {
                formIndex = formEntryModel.formDef.incrementIndexByCondition(formIndex, tf);
                if(formEntryModel.getElementType(formIndex) == FormEntryController.EVENT_REPEAT || formEntryModel.getElementType(formIndex) == FormEntryController.EVENT_QUESTION) {
                    ret = formIndex;
                    break;
                }
            } while(formIndex.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("LookupUtils", "findFormIndexByTreeElement OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("LookupUtils", "findFormIndexByTreeElement StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("LookupUtils", "findFormIndexByTreeElement ret: " + ret);
        return ret;
    }

    /**
     * Builds destination values from a JSON object stored in default shared preferences under the
     * lookup table's name. Each bluetooth field entry "dest=key" maps a destination to a JSON key.
     * Example: a stored {"W":"12.5"} with entry "/data/weight=W" puts the converted 12.5 under
     * /data/weight. Keys are the uncontextualized destination references, and a value that does
     * not convert is stored as "". An error ends the loop, and what was gathered so far is
     * returned.
     */
    public static Hashtable getBluetoothDestinationValues(Context context, FormEntryModel model, TreeReference lookupRef, TreeReference contextRef) {
        Hashtable destValues = new Hashtable();

        try {
            TreeElement templateElm = model.formDef.getInstance().getTemplatePath(lookupRef);
            Hashtable fields = new Hashtable();
            // An absent preference gives "", which leaves the fields table empty.
            String keys = PreferenceManager.getDefaultSharedPreferences(context).getString(templateElm.getLookup().lookupTable, "");
            if(!StringUtils.isNullOrEmpty(keys)) {
                JSONObject jsonObj;

                try {
                    jsonObj = new JSONObject(keys);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObj = null;
                }

                fields = new Hashtable();
                Iterator<String> jsonKeys = jsonObj.keys();

                while(jsonKeys.hasNext()) {
                    String row = jsonKeys.next();

                    String val;
                    try {
                        // A JSONException on reading a key stores "" for that key.
                        val = (String)jsonObj.get(row);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        val = "";
                    }

                    fields.put(row, val);
                }
            }

            String[] bluetoothFieldList = templateElm.getLookup().getBluetoothFieldList();
            for(String fieldEntry : bluetoothFieldList) {
                String[] fieldParts = fieldEntry.split("=");
                if(fieldParts.length > 0) {
                    String destPath = fieldParts[0].trim();
                    String destVal = (String)fields.get(fieldParts[1].trim());
                    TreeReference destRef = (TreeReference)new XPathReference(destPath).getReference();
                    // The destination path is resolved in contextRef's context, so inside repeats
                    // the node of that context's instance is used.
                    TreeElement affectNode = model.formDef.getInstance().resolveReference(destRef.contextualize(contextRef));
                    IAnswerData value = null;
                    if(affectNode != null) {
                        // getPopulateValue uses the new controller only for the select types, to
                        // fetch choices.
                        value = getPopulateValue(context, destVal, affectNode, templateElm.bIsSearchUndValue, new FormEntryController(model), false);
                    }

                    if(value == null) {
                        Log.i("LookupUtils", "getBluetoothDestinationValues " + destRef + " = ''");
                        destValues.put(destRef, "");
                    } else {
                        Log.i("LookupUtils", "getBluetoothDestinationValues " + destRef + " = " + value.getDisplayText());
                        destValues.put(destRef, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return destValues;
    }

    /**
     * Computes the values a lookup would write into its destinations, without changing the form.
     * Non-retrieve lookups take the first exact match under the datasource filters. Retrieve
     * lookups fetch by key, or by the AllRetrieveRecord key list, which gives one answer per row.
     * The result maps a TreeReference to an IAnswerData, an IAnswerData array, a DestinationValue
     * holding raw text, or "". Bluetooth values are merged in last and replace any value under the
     * same key.
     */
    public static Hashtable getDestinationValue(Context context, FormEntryModel model, TreeReference lookupRef, TreeReference contextRef, String variableRef, String columnWithPdf) {
        org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
        fda.openReadOnly();
        Hashtable ret = new Hashtable();
        Hashtable answers2 = new Hashtable();

        try {
            TreeElement templateElm = model.getFormDef().getInstance().getTemplatePath(lookupRef);
            String[] lookupFields = templateElm.getLookup().lookupField.split(",");
            String[] fieldList = templateElm.getLookup().getFieldList().split(",");
            String lookupField = "";
            if(lookupFields != null && lookupFields.length > 0) {
                lookupField = lookupFields[0];
            }

            boolean bAllRetrieveRecordKey = false;
            Cursor lookupCursor;
            Cursor detailCursor = null;
            if(!templateElm.isRetrieve()) {
                Hashtable datasourceFilters = getDatasourceFilters(model, lookupRef);
                Log.i("LookupUtils", "getDestinationValue datasourceFilters:" + datasourceFilters + ", affectedRef:" + contextRef);
                Log.i("LookupUtils", "getDestinationValue templateElm.getLookup().lookupTable: " + templateElm.getLookup().lookupTable + " lookupField: " + lookupField + " lookupVal: " + variableRef);
                // "1" is passed where the other queries pass the max-rows setting, so at most one
                // row is read.
                lookupCursor = fda.getExactLookupCursor(templateElm.getLookup().lookupTable, datasourceFilters, lookupField, variableRef, "1", templateElm.isSortLookupList(), templateElm.getSortType(), false, true);
            } else {
                Log.i("LookupUtils", "getDestinationValue isRetrieve:  " + templateElm.isRetrieve() + " templateElm.getLookup().lookupTable: " + templateElm.getLookup().lookupTable + " lookupVal: " + variableRef);
                // The key list is read from the live node at lookupRef, not from its template, so
                // each instance can hold its own keys.
                String retrieveKeys = model.getFormDef().getInstance().resolveReference(lookupRef).getAttributeValue((String)null, "AllRetrieveRecord");
                if(StringUtils.isNullOrEmpty(retrieveKeys)) {
                    lookupCursor = fda.getRetrieveLookupDataByKey(templateElm.getLookup().lookupTable, variableRef, new String[]{"_id", "record_key"});
                } else {
                    Log.i("LookupUtils", "getDestinationValue keys:  " + retrieveKeys);
                    lookupCursor = fda.getRetrieveLookupDataByInstr(templateElm.getLookup().lookupTable, retrieveKeys, new String[]{"_id", "record_key"});
                    bAllRetrieveRecordKey = true;
                }
            }

            if(lookupCursor != null && lookupCursor.getCount() > 0) {
                try {
                    new Vector();
                    String[] fields = new String[fieldList.length];
                    String[] cols = new String[fieldList.length];
                    Hashtable paths = new Hashtable();
                    // The _id of the lookup cursor's current row identifies the record whose
                    // columns are read below.
                    String lookupId = lookupCursor.getString(lookupCursor.getColumnIndex("_id"));
                    if(fieldList.length > 0) {
                        for(int i = 0; i < fieldList.length; ++i) {
                            String[] fieldParts = fieldList[i].split("=");
                            if(fieldParts.length > 0) {
                                fields[i] = fieldParts[0].trim();
                                cols[i] = fieldParts[1].trim();
                                // A column list such as "c0|c1|c2", on a destination whose path
                                // contains columnWithPdf, gives one column per repeat instance.
                                // The parent's last multiplicity picks the column: instance 1
                                // reads c1, and instance 3, past the end, gets the placeholder
                                // "col1 as dummy". An empty columnWithPdf turns this off.
                                if(cols[i].contains("|") && !"".equals(columnWithPdf)) {
                                    String[] pathCols = cols[i].split("\\|");
                                    if(fields[i].contains(columnWithPdf)) {
                                        paths.put(fields[i], pathCols);
                                        TreeReference fieldRef = (TreeReference)new XPathReference(fields[i]).getReference();
                                        TreeElement fieldElm = model.getFormDef().getInstance().resolveReference(fieldRef.contextualize(contextRef));
                                        if(fieldElm == null) {
                                            Log.i("LookupUtils", "getDestinationValue continue FOR at " + fieldRef);
                                        } else {
                                            // The repeat instance number selects the column for this row
                                            int multLast = fieldElm.getParent().getRef().getMultLast();
                                            if(multLast < pathCols.length) {
                                                cols[i] = pathCols[multLast];
                                                Log.i("LookupUtils", "getDestinationValue " + fieldRef.contextualize(contextRef) + "=" + cols[i]);
                                            } else {
                                                cols[i] = "col1 as dummy";
                                            }
                                        }
                                    } else {
                                        Log.i("LookupUtils", "getDestinationValue continue due to not in table " + columnWithPdf + "<>" + fields[i]);
                                    }
                                }
                            }
                        }

                        // When any such path exists, every pipe column is read for it and stored
                        // as an IAnswerData array under the path's reference, converted with the
                        // path's template node. The per-column branch below is then skipped.
                        if(paths.size() > 0) {
                            Enumeration pathKeys = paths.keys();

                            while(pathKeys.hasMoreElements()) {
                                String pathKey = (String)pathKeys.nextElement();
                                String[] pathCols = (String[])paths.get(pathKey);
                                detailCursor = fda.getTableRecord(templateElm.getLookup().lookupTable, lookupId, pathCols);
                                TreeReference pathRef = (TreeReference)new XPathReference(pathKey).getReference();
                                TreeElement pathTemplate = model.getFormDef().getInstance().getTemplatePath(pathRef);
                                IAnswerData[] pathAnswers = new IAnswerData[pathCols.length];
                                if(pathTemplate != null) {
                                    for(int j = 0; j < pathCols.length; ++j) {
                                        pathAnswers[j] = getPopulateValueByCursor(context, detailCursor, pathCols[j], pathTemplate, templateElm.bIsSearchUndValue, new FormEntryController(model), templateElm.isRetrieve());
                                    }

                                    answers2.put(pathRef, pathAnswers);
                                }
                            }

                            if(detailCursor != null) {
                                detailCursor.close();
                            }

                            // Only logs each array as display texts joined with "|": three answers
                            // a, b and null log as "a|b||".
                            Enumeration pathsKey = answers2.keys();

                            while(pathsKey.hasMoreElements()) {
                                TreeReference pathReference = (TreeReference)pathsKey.nextElement();
                                IAnswerData[] pathAnswers = (IAnswerData[])answers2.get(pathReference);
                                String vals = "";

                                for(int j = 0; j < pathAnswers.length; ++j) {
                                    IAnswerData answer = pathAnswers[j];
                                    vals = vals + (answer != null ? answer.getDisplayText() : "") + "|";
                                }

                                Log.i("LookupUtils", "getDestinationValue path " + pathReference + ", vals:" + vals);
                            }

                            ret = answers2;
                        } else if(!bAllRetrieveRecordKey) {
                            detailCursor = fda.getTableRecord(templateElm.getLookup().lookupTable, lookupId, cols);

                            for(int i = 0; i < fieldList.length; ++i) {
                                // A destination that names a user variable gets the raw text as
                                // StringData, or "" when the text is empty, without type
                                // conversion.
                                CustomLayoutUtils.UserVariables variables = CustomLayoutUtils.getInstance().getUserVariable(context, fields[i]);
                                if(variables != null) {
                                    TreeReference varRef = (TreeReference)new XPathReference(fields[i]).getReference();
                                    String varValue = detailCursor.getString(detailCursor.getColumnIndex(cols[i]));
                                    if(varValue != null && !varValue.equals("")) {
                                        ret.put(varRef, new StringData(varValue));
                                    } else {
                                        Log.i("LookupUtils", "getDestinationValue RETURN null due to null/empty");
                                        ret.put(varRef, "");
                                    }
                                } else if("col1 as dummy".equals(cols[i])) {
                                    Log.i("LookupUtils", "getDestinationValue continue due to DUMMYCOL at [" + i + "]" + fields[i]);
                                } else {
                                    String col = cols[i];
                                    TreeReference destRef = (TreeReference)new XPathReference(fields[i]).getReference();
                                    // The destination is resolved in contextRef's context. If that
                                    // finds nothing, the path is expanded in lookupRef's context
                                    // and the first match is used.
                                    TreeElement affectNode = model.getFormDef().getInstance().resolveReference(destRef.contextualize(contextRef));
                                    TreeReference affectRef = destRef.contextualize(contextRef);
                                    if(affectNode == null) {
                                        Vector expanded = model.getFormDef().getInstance().expandReference(destRef.contextualize(lookupRef));
                                        affectRef = destRef.contextualize(lookupRef);
                                        if(expanded.size() > 0) {
                                            affectNode = model.getFormDef().getInstance().resolveReference((TreeReference)expanded.get(0));
                                        }

                                        Object affectNodeRef = affectNode != null ? affectNode.getRef() : "null";
                                        Log.i("LookupUtils", "getDestinationValue affectNode " + affectNodeRef + ", lookupRef: " + lookupRef + ", contextRef: " + affectRef + ", affectedRef: " + contextRef);
                                    }

                                    IAnswerData value = null;
                                    if(affectNode != null) {
                                        value = getPopulateValueByCursor(context, detailCursor, col, affectNode, templateElm.bIsSearchUndValue, new FormEntryController(model), templateElm.isRetrieve());
                                    }

                                    // When conversion gives null, non-empty raw text is kept as a
                                    // DestinationValue so callers still see it; empty text stores
                                    // "".
                                    if(value == null) {
                                        Log.i("LookupUtils", "getDestinationValue " + affectRef + " = ''");
                                        String rawValue = detailCursor.getString(detailCursor.getColumnIndex(col));
                                        if(StringUtils.isNullOrEmpty(rawValue)) {
                                            ret.put(destRef, "");
                                        } else {
                                            DestinationValue destValue = new DestinationValue();
                                            destValue.value = rawValue;
                                            ret.put(destRef, destValue);
                                        }
                                    } else {
                                        Log.i("LookupUtils", "getDestinationValue " + affectRef + " = " + value.getDisplayText());
                                        ret.put(destRef, value);
                                    }
                                }
                            }
                        } else {
                            // In all-keys mode, each lookup row's record is read and its converted
                            // value is stored at that row's position. Example: three keyed rows
                            // give each destination an array of length 3, with indexes 0 to 2 in
                            // cursor order.
                            int row = 0;

                            while(!lookupCursor.isAfterLast()) {
                                String rowId = lookupCursor.getString(lookupCursor.getColumnIndex("_id"));
                                detailCursor = fda.getTableRecord(templateElm.getLookup().lookupTable, rowId, cols);

                                for(int i = 0; i < fieldList.length; ++i) {
                                    TreeReference fieldRef = (TreeReference)new XPathReference(fields[i]).getReference();
                                    TreeElement templatePath = model.getFormDef().getInstance().getTemplatePath(fieldRef);
                                    IAnswerData[] rowAnswers = (IAnswerData[])answers2.get(fieldRef);
                                    if(rowAnswers == null) {
                                        rowAnswers = new IAnswerData[lookupCursor.getCount()];
                                    }

                                    if(templatePath != null) {
                                        rowAnswers[row] = getPopulateValueByCursor(context, detailCursor, cols[i], templatePath, templateElm.bIsSearchUndValue, new FormEntryController(model), templateElm.isRetrieve());
                                        answers2.put(fieldRef, rowAnswers);
                                        Log.i("LookupUtils", "getDestinationValue bAllRetrieveRecordKey ref " + fieldRef + ", answers2[" + row + "]:" + rowAnswers[row]);
                                    }
                                }

                                ++row;
                                lookupCursor.moveToNext();
                            }

                            if(detailCursor != null) {
                                detailCursor.close();
                            }

                            Enumeration pathsKey = answers2.keys();

                            while(pathsKey.hasMoreElements()) {
                                TreeReference pathReference = (TreeReference)pathsKey.nextElement();
                                IAnswerData[] rowAnswers = (IAnswerData[])answers2.get(pathReference);
                                String vals = "";

                                for(int j = 0; j < rowAnswers.length; ++j) {
                                    IAnswerData answer = rowAnswers[j];
                                    vals = vals + (answer != null ? answer.getDisplayText() : "") + "|";
                                }

                                Log.i("LookupUtils", "getDestinationValue bAllRetrieveRecordKey path " + pathReference + ", vals:" + vals);
                            }

                            ret = answers2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(detailCursor != null) {
                        detailCursor.close();
                    }

                    Log.e("LookupUtils", "getDestinationValue Column(s) not exist!");
                } finally {
                    // The lookup cursor is closed whether or not reading succeeded.
                    if(!lookupCursor.isClosed()) {
                        lookupCursor.close();
                    }
                }
            } else {
                Log.i("LookupUtils", "getDestinationValue cursor count = 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is released once the database work is done; the Bluetooth values below come
        // from preferences.
        fda.release();
        Hashtable tmpRet = getBluetoothDestinationValues(context, model, lookupRef, contextRef);
        if(tmpRet.size() > 0) {
            for(Object item : tmpRet.entrySet()) {
                Map.Entry entry = (Map.Entry)item;
                TreeReference ref = (TreeReference)entry.getKey();
                if(ref != null) {
                    ret.put(ref, entry.getValue());
                }
            }
        }

        return ret;
    }

    /**
     * Collects, depth-first, every node whose name path is a key of fieldList, and maps it to its
     * column. The path is refHigher + "/" + name, so with refHigher "/data" a child city is tested
     * as "/data/city". Paths carry no instance indexes, so every repeat instance of a matched node
     * is added. Only childable nodes are descended into.
     */
    public static void getFlatTreeElements(Hashtable fieldList, Hashtable flatElements, TreeElement treeElement, String refHigher) {
        for(int i = 0; i < treeElement.getNumChildren(); ++i) {
            TreeElement childTreeElm = treeElement.getChildAt(i);
            if(fieldList.containsKey(android.device.StringHelpers.newBuilder(refHigher, "/").append(childTreeElm.getName()).toString())) {
                if(AppConstants.isOffline) {
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getFlatTreeElements key: ").append(childTreeElm).append(", value: "), (String)fieldList.get(android.device.StringHelpers.newBuilder(refHigher, "/").append(childTreeElm.getName()).toString()), "LookupUtils");
                }

                flatElements.put(childTreeElm, (String)fieldList.get(android.device.StringHelpers.newBuilder(refHigher, "/").append(childTreeElm.getName()).toString()));
            }

            if(childTreeElm.isChildable()) {
                getFlatTreeElements(fieldList, flatElements, childTreeElm, android.device.StringHelpers.newBuilder(refHigher, "/").append(childTreeElm.getName()).toString());
            }
        }

    }

    /**
     * Returns the name of the index's template node, so all instances of one repeat share a name.
     * Gives "" when the index has no instance reference or the lookup throws.
     */
    public static String getGroupName(FormIndex formIndex, FormEntryModel formEntryModel) {
        String groupName = "";

        try {
            TreeReference childRef = formEntryModel.formDef.getChildInstanceRef(formIndex);
            if(childRef != null) {
                groupName = formEntryModel.formDef.getInstance().getTemplatePath(childRef).getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupName;
    }

    /**
     * Evaluates the lookup's condition at lookupRef with an empty context value. A Hashtable
     * result is returned after RETRIEVED_CONDITION is removed from that same object. Retrieve
     * lookups, lookups without a field and non-table results give null.
     */
    public static Hashtable getDatasourceFilters(FormEntryModel model, TreeReference lookupRef) {
        TreeElement templateElm = model.formDef.getInstance().getTemplatePath(lookupRef);
        if(templateElm.getLookup() != null && templateElm.getLookup().lookupField != null && !templateElm.isRetrieve()) {
            StringData contextNode = new StringData("");
            Object parameterList = model.formDef.evaluateLookupCond(lookupRef, contextNode);
            if(parameterList instanceof Hashtable) {
                Hashtable condFilters = (Hashtable)parameterList;
                condFilters.remove(XPathFuncExpr.RETRIEVED_CONDITION);
                return condFilters;
            }
        }

        return null;
    }

    /**
     * Derives a POD table name. The group's manifestID text, localized and filled against rootRef,
     * is "date|name|suffix" when the group's data source is "manifest"; otherwise it is a path to
     * another group, which is resolved recursively. Example: country "US" with "TRUE|route|A1"
     * gives "USA1true", and "x|route" gives "USfalse". Errors or an empty manifest give "".
     */
    public static String getManifestTableName(String country, FormDef fd, TreeReference rootRef) {
        String tableName = "";

        try {
            String manifestID = FormDef.findGroupDefByRef(rootRef, fd).getManifestID();
            String manifest = "";
            if(manifestID != null) {
                // Switches the localizer to its default, and it stays that way after this method
                // returns.
                fd.getLocalizer().setToDefault();
                manifest = fd.fillTemplateString(fd.getLocalizer().getLocalizedText(manifestID), rootRef);
            }

            Log.i("LookupUtils", "getManifestTableName manifest:" + manifest);
            if(!manifest.equals("")) {
                if(fd.getInstance().getTemplate(rootRef).getPODDataSource().equals("manifest")) {
                    String[] podTableName;
                    String suffix = "";
                    if(!manifest.equals("")) {
                        podTableName = manifest.split("\\|");
                        if(podTableName != null && podTableName.length > 2) {
                            suffix = podTableName[PODManifest.SUFFIX.ordinal()];
                        }
                    }

                    String dateFlag = "false";
                    if(!manifest.equals("")) {
                        podTableName = manifest.split("\\|");
                        if(podTableName != null && podTableName.length > 0) {
                            String valDate = podTableName[PODManifest.DATE.ordinal()];
                            if(valDate != null && valDate.trim().toUpperCase().equals("TRUE")) {
                                dateFlag = "true";
                            }
                        }
                    }

                    tableName = country + suffix + dateFlag;
                } else {
                    TreeReference path = XPathReference.getPathExpr(manifest).getReference(true);
                    tableName = getManifestTableName(country, fd, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("LookupUtils", "getManifestTableName " + rootRef + ", tableName:" + tableName);
        return tableName;
    }

    /**
     * Returns the decrypted number stored under key in POD_PREFS_NAME. If there is none, it
     * decrypts the phonenumber column of the first fetched mobile row, and gives "" when there are
     * no rows. Exceptions propagate after the nested finally releases the adapter.
     */
    public static String getMobileNoByKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("POD_PREFS_NAME", Context.MODE_PRIVATE);
        String phoneNo = "";
        if(prefs.contains(key)) {
            String encPhoneNo = prefs.getString(key, "");
            phoneNo = KeyStoreCrypto.instance.decrypt(encPhoneNo);
        } else {
            org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
            fda.openReadOnly();
            Cursor mobileCursor = null;

            try {
                mobileCursor = fda.fetchMobiles();
                if(mobileCursor.getCount() > 0) {
                    String encPhoneNo = mobileCursor.getString(mobileCursor.getColumnIndex("phonenumber"));
                    phoneNo = KeyStoreCrypto.instance.decrypt(encPhoneNo);
                }
            } finally {
                try {
                    mobileCursor.close();
                } finally {
                    fda.release();
                }
            }
        }

        android.device.StringHelpers.logInfo("getMobileNoByKey key:", key, ":", phoneNo, "LookupUtils");
        return phoneNo;
    }

    /**
     * Returns the column header stored under key in POD_PREFS_COLUMN_HEADER, or "" when absent.
     */
    public static String getPODColumnHeader(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("POD_PREFS_COLUMN_HEADER", Context.MODE_PRIVATE);
        String podColumnHeader = prefs.getString(key, "");
        android.device.StringHelpers.logInfo("getPODColumnHeader:", key, ",", podColumnHeader, "LookupUtils");
        return podColumnHeader;
    }

    /**
     * Matches field-list paths against the instance held in the static FormEntryActivity.mFormEntryController rather
     * than a passed-in controller. Keys are absolute paths starting with "/" and the root's name.
     */
    public static Hashtable getPopulateTreeElements(Hashtable fieldList) {
        TreeElement root = FormEntryActivity.mFormEntryController.model.formDef.getInstance().getRoot();
        Hashtable flatElements = new Hashtable();
        Log.i("LookupUtils", "getPopulateTreeElements root : " + root.getName());
        getFlatTreeElements(fieldList, flatElements, root, "/" + root.getName());
        Enumeration keys = flatElements.keys();
        // The dump runs only when AppConstants.isOffline is set; the table is returned either way.
        if(AppConstants.isOffline) {
            while(keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = flatElements.get(key);
                Log.i("LookupUtils", "getPopulateTreeElements key: " + value + ", value: " + ((TreeElement)key).getValue());
            }
        }

        return flatElements;
    }

    /**
     * Resolves each field-list key as an XPath path relative to reference, so the destination is
     * the node in the current repeat instance, and maps that node to its column. Keys that are not
     * plain paths are skipped, as are keys whose parsing or resolution throws. Nodes with a
     * remembered value are left out, so this fill leaves them as they are.
     */
    public static Hashtable getPopulateTreeElementsNew(FormEntryController formController, Hashtable fieldList, TreeReference reference) {
        Hashtable flatElements = new Hashtable();
        EvaluationContext ec = new EvaluationContext(formController.model.formDef.exprEvalContext, reference);
        ec.isConstraint = true;
        ec.candidateValue = new StringData("");
        Enumeration fieldKeys = fieldList.keys();

        while(fieldKeys.hasMoreElements()) {
            String fieldKey = (String)fieldKeys.nextElement();
            String column = (String)fieldList.get(fieldKey);

            try {
                XPathConditional conditional = new XPathConditional(fieldKey);
                if(conditional.getExpr() instanceof XPathPathExpr) {
                    TreeReference ref = ((XPathPathExpr)conditional.getExpr()).getReference();
                    TreeReference refContext = ref.contextualize(ec.getContextRef());
                    TreeElement elm = formController.model.formDef.getInstance().resolveReference(refContext);
                    if(elm.hasRememberValue()) {
                        System.out.println("getPopulateTreeElementsNew continue due to existed remember: " + elm.getRef() + ", value:" + elm.getValue());
                    } else {
                        flatElements.put(elm, column);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Enumeration elementKeys = flatElements.keys();
        if(AppConstants.isOffline) {
            while(elementKeys.hasMoreElements()) {
                Object key = elementKeys.nextElement();
                Object value = flatElements.get(key);
                Log.i("LookupUtils", "getPopulateTreeElementsNew key: " + key + ", value: " + value);
            }
        }

        return flatElements;
    }

    /**
     * Converts lookup text to an answer of dest's data type, or returns null when the text does
     * not fit. For types 4, 6 and 5, a non-editable destination that already has a value keeps
     * that value. Types 7 and 8 consult choices, and limit-to-list type 1 consults dest's own
     * lookup table.
     */
    public static IAnswerData getPopulateValue(Context context, String populateValue, TreeElement dest, boolean bIsSearchUndValue, FormEntryController formCtl, boolean isRetrieve) {
        String displayVal = populateValue;
        android.device.StringHelpers.logDebug("getPopulateValue populateValue: ", populateValue, "LookupUtils");
        IAnswerData value = null;
        // Example: "- a<br><br>- b" becomes "a$$- b" after the break swap and leading-dash trim,
        // then "a$$b".
        if(dest.dataType == 13) {
            displayVal = populateValue.replace("<br><br>", "$$");
            if(displayVal.indexOf("- ") == 0) {
                displayVal = displayVal.substring(2);
            }

            if(displayVal.indexOf("$$- ") != 0) {
                displayVal = displayVal.replace("$$- ", "$$");
            }

            value = XFormAnswerDataParser.getAnswerData(displayVal, dest.dataType);
        } else if(dest.dataType == 10) {
            String[] coords = populateValue.trim().split(" ");
            if(coords.length == 4) {
                try {
                    Double.parseDouble(coords[0]);
                    Double.parseDouble(coords[1]);
                    Double.parseDouble(coords[2]);
                    Double.parseDouble(coords[3]);
                    value = XFormAnswerDataParser.getAnswerData(populateValue.trim(), dest.dataType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(dest.dataType == 4) {
            if(!dest.isAllowEdit() && dest.getValue() != null && dest.getValue().getValue() != null) {
                return dest.getValue();
            }

            // Text containing "/" is tried with parseDateTimeN first. Anything else, or a failed
            // attempt, goes to parseDateTime.
            if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim()) != null) {
                value = new DateData(DateUtils.parseDateTimeN(populateValue.trim()));
            } else {
                Date date = DateUtils.parseDateTime(populateValue.trim());
                if(date != null) {
                    value = new DateData(date);
                }
            }
        } else if(dest.dataType == 6) {
            Log.i("LookupUtils", "getPopulateValue populateValue: dataType DateTime");
            if(!dest.isAllowEdit() && dest.getValue() != null && dest.getValue().getValue() != null) {
                return dest.getValue();
            }

            if(isRetrieve) {
                try {
                    // Retrieved text is parsed with the account date-time format, in English when
                    // time is not military or when the format carries a time zone.
                    DateFormat formatter = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(context));
                    if(!CustomLayoutUtils.isTimeMilitary(context) || CustomLayoutUtils.isTimeZoneInFormat(context)) {
                        formatter = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(context), Locale.ENGLISH);
                    }

                    value = new DateTimeData(formatter.parse(populateValue.trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the "/" route fails, a date that parseDateTimeN or parseDateTime
                    // accepts keeps its time of day but takes today's year, month and day.
                    if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim()) != null) {
                        value = new DateTimeData(DateUtils.parseDateTimeN(populateValue.trim()));
                    } else {
                        Date date = DateUtils.parseDateTimeN(populateValue.trim());
                        if(date == null) {
                            date = DateUtils.parseDateTime(populateValue.trim());
                        }

                        if(date != null) {
                            Calendar destCal = Calendar.getInstance();
                            destCal.setTime(date);
                            Calendar fromCal = Calendar.getInstance();
                            destCal.set(Calendar.YEAR, fromCal.get(Calendar.YEAR));
                            destCal.set(Calendar.MONTH, fromCal.get(Calendar.MONTH));
                            destCal.set(Calendar.DAY_OF_MONTH, fromCal.get(Calendar.DAY_OF_MONTH));
                            value = new DateTimeData(destCal.getTime());
                        }
                    }
                }
            } else if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim()) != null) {
                value = new DateTimeData(DateUtils.parseDateTimeN(populateValue.trim()));
            } else {
                Date date = DateUtils.parseDateTimeN(populateValue.trim());
                if(date == null) {
                    date = DateUtils.parseDateTime(populateValue.trim());
                }

                if(date != null) {
                    // An existing DateTimeData answer is combined with the parsed date through
                    // XPathFuncExpr.replaceDate.
                    if(dest.getValue() instanceof DateTimeData) {
                        date = XPathFuncExpr.replaceDate(date, (Date)dest.getValue().getValue());
                    }

                    value = new DateTimeData(date);
                }
            }
        } else if(dest.dataType == 5) {
            if(!dest.isAllowEdit() && dest.getValue() != null && dest.getValue().getValue() != null) {
                return dest.getValue();
            }

            if(isRetrieve) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.getAccTimeFormat(context));
                    if(!CustomLayoutUtils.isTimeMilitary(context) || CustomLayoutUtils.isTimeZoneInFormat(context)) {
                        formatter = new SimpleDateFormat(DateUtils.getAccTimeFormat(context), Locale.ENGLISH);
                    }

                    // Text with "/" is taken to hold a date before its first space, so "x/y 08:15"
                    // parses only "08:15".
                    if(populateValue.contains("/")) {
                        displayVal = populateValue.substring(populateValue.indexOf(" ") + 1);
                    }

                    Date date = formatter.parse(displayVal.trim());
                    if(CustomLayoutUtils.isTimeZoneInFormat(context)) {
                        DateUtils.correct1970Date(displayVal.trim(), date, formatter);
                    }

                    value = new TimeData(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(populateValue.contains(":") && DateUtils.parseDateTimeN(populateValue.trim()) != null) {
                value = new TimeData(DateUtils.parseDateTimeN(populateValue.trim()));
            }
        } else if(dest.dataType != 2 && dest.dataType != 21) {
            if(dest.dataType == 8) {
                displayVal = replaceHtmlBreaks(populateValue, " ").replace("-", "_").replace("/", "_");
                value = XFormAnswerDataParser.getAnswerData(displayVal, dest.dataType);
                Vector choices = AppUtils.instance.getFormEntryPromptByTreeElement(formCtl, dest).getSelectChoices();
                Vector selections = new Vector();
                if(value != null) {
                    selections = (Vector)value.getValue();
                }

                ArrayList removedSelections = new ArrayList();

                // Each parsed selection is matched to the prompt's choices, first exactly and then
                // ignoring case; a case-insensitive match is replaced by the choice's own
                // spelling. Example: selections red and green against choices Red and Blue leave
                // only Red.
                for(int i = 0; i < selections.size(); ++i) {
                    boolean isMatched = false;

                    for(int j = 0; j < choices.size(); ++j) {
                        SelectChoice choice = (SelectChoice)choices.get(j);
                        Selection selection = (Selection)selections.elementAt(i);
                        if(choice.getValue().equals(selection.getValue())) {
                            isMatched = true;
                            break;
                        }

                        if(choice.getValue().toLowerCase().equals(selection.getValue().toLowerCase())) {
                            isMatched = true;
                            selections.setElementAt(new Selection(choice.getValue()), i);
                            break;
                        }
                    }

                    if(!isMatched) {
                        removedSelections.add((Selection)selections.elementAt(i));
                    }
                }

                // Unmatched selections are removed after the scan, so the indexes used during the
                // scan stay valid.
                for(Selection removed : (ArrayList<Selection>)removedSelections) {
                    displayVal = displayVal.replace(removed.getValue(), "");
                    Log.i("LookupUtils", "getPopulateValue remove item: " + removed.getValue());
                    selections.remove(removed);
                }

                value.setValue(selections);
            } else if(dest.dataType == 7) {
                displayVal = replaceHtmlBreaks(populateValue, " ");
                if(bIsSearchUndValue) {
                    displayVal = displayVal.replace("-", "_").replace("/", "_");
                }

                // "value$$caption" splits into an underlying value and a caption; text without
                // "$$" serves as both. Example "R$$Red": caption mode matches choice captions
                // against "Red", and underlying mode matches choice values against "R".
                String[] parts = displayVal.split("\\$\\$");
                String captionText;
                String underlyingValue;
                if(parts.length >= 2) {
                    captionText = parts[1];
                    underlyingValue = parts[0];
                } else {
                    underlyingValue = displayVal;
                    captionText = underlyingValue;
                }

                android.device.StringHelpers.logInfo("getPopulateValue captionText: ", captionText, ", underlyingValue: ", underlyingValue, "LookupUtils");
                if(bIsSearchUndValue) {
                    value = XFormAnswerDataParser.getAnswerData(underlyingValue, dest.dataType);
                } else {
                    new SelectOneData();
                    value = XFormAnswerDataParser.getAnswerData(captionText, dest.dataType);
                }

                AppUtils.instance.getFormEntryPromptByTreeElement(formCtl, dest);
                boolean isFound = false;
                Vector<SelectChoice> choices = dest.getSelectChoices();
                // A caption match stores the matched choice's value, and an exact value match
                // keeps the parsed answer. With no match the result becomes null, so an unknown
                // choice is not returned.
                if(value != null && choices != null) {
                    for(int i = 0; i < choices.size(); ++i) {
                        if(!bIsSearchUndValue) {
                            String caption = captionText.trim();
                            if(choices.get(i).getCaption().equals(caption)) {
                                isFound = true;
                                value.setValue(new Selection(choices.get(i).getValue()));
                                break;
                            }

                            if(choices.get(i).getCaption().toLowerCase().equals(caption.toLowerCase())) {
                                isFound = true;
                                value.setValue(new Selection(choices.get(i).getValue()));
                                break;
                            }
                        } else {
                            String underlying = underlyingValue.trim();
                            if(choices.get(i).getValue().equals(underlying)) {
                                isFound = true;
                                break;
                            }

                            if(choices.get(i).getValue().toLowerCase().equals(underlying.toLowerCase())) {
                                isFound = true;
                                value.setValue(new Selection(choices.get(i).getValue()));
                                break;
                            }
                        }
                    }
                }

                if(!isFound) {
                    value = null;
                }
            } else if(dest.dataType == 11 && "int".equals(dest.inputType)) {
                try {
                    // After normalizeNumber, longValue drops any fraction, so 12.9 gives 12.
                    displayVal = AppUtils.normalizeNumber(populateValue);
                    long number = new BigDecimal(displayVal).longValue();
                    value = new LongData(number);
                } catch (NumberFormatException e) {
                    value = null;
                }
            } else if(dest.dataType == 1) {
                String restoreVal;
                // For int input the text must parse as a number, but the answer is built from the
                // original text.
                if("int".equals(dest.inputType)) {
                    restoreVal = displayVal;
                    try {
                        restoreVal = AppUtils.normalizeNumber(populateValue);
                        long number = new BigDecimal(restoreVal).longValue();
                        new LongData(number);
                        value = XFormAnswerDataParser.getAnswerData(populateValue, dest.dataType);
                    } catch (NumberFormatException e) {
                        value = null;
                    }
                } else {
                    // Otherwise "$$" splits the text only when there are exactly two parts. If the
                    // underlying part has no "@", the caption is used unless underlying values are
                    // searched; with "@", the whole text is kept. Example: "A7$$Alpha" gives
                    // "Alpha", or "A7" in underlying mode.
                    String[] parts = populateValue.split("\\$\\$");
                    String captionText;
                    String underlyingValue;
                    if(parts.length == 2) {
                        captionText = parts[1];
                        underlyingValue = parts[0];
                    } else {
                        underlyingValue = displayVal;
                        captionText = underlyingValue;
                    }

                    if(!underlyingValue.contains("@")) {
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("getPopulateValue plain answers: ", populateValue, ", bIsSearchUndValue:  ", bIsSearchUndValue, "LookupUtils");
                        if(!bIsSearchUndValue) {
                            underlyingValue = captionText;
                        }
                    } else {
                        underlyingValue = displayVal;
                    }

                    // Breaks become newlines in the stored text.
                    String breakValue = replaceHtmlBreaks(underlyingValue, "\n");
                    value = XFormAnswerDataParser.getAnswerData(breakValue, dest.dataType);
                    restoreVal = displayVal;
                    displayVal = breakValue;
                }

                // A limit-to-list destination must find the converted text in its own lookup
                // table, searched on its first lookup field. Blank text skips the check; no row or
                // a query error clears the value.
                if(isLookup(dest) && dest.isLimitToList()) {
                    android.device.StringHelpers.logDebug("isExistOnLookup: ", displayVal, "LookupUtils");
                    boolean existsOnLookup = true;
                    if(displayVal != null && !displayVal.trim().equals("")) {
                        boolean foundOnLookup = false;
                        org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
                        fda.openReadOnly();

                        try {
                            Hashtable<String, String> condQuery = dest.getLookupCondQueryString();
                            if(dest.getLookup().lookupField != null) {
                                String[] lookupFields = dest.getLookup().lookupField.split(",");
                                String lookupField = lookupFields != null && lookupFields.length > 0 ? lookupFields[0] : "";
                                Cursor cursor = fda.getExactLookupCursor(dest.getLookup().lookupTable, condQuery, lookupField, displayVal, dest.getMaxRows(), dest.isSortLookupList(), dest.getSortType(), false, true);
                                if(cursor != null) {
                                    foundOnLookup = cursor.getCount() >= 1;
                                    cursor.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fda.release();
                        }

                        existsOnLookup = foundOnLookup;
                    }

                    if(!existsOnLookup) {
                        Log.i("LookupUtils", "Destination is lookup with limit to list but data not on list");
                        value = null;
                    }
                }

                // displayVal is put back only for the log line below.
                displayVal = restoreVal;
            } else if(dest.dataType == 22) {
                // Dashes are removed and exactly 16 digits are required: "1111-2222-3333-4444"
                // passes, while 15 digits or any letter gives null. Valid text is stored encrypted
                // by FormEncryption.encryptDefault.
                String cardValue = populateValue.replace("-", "").trim();
                boolean isValid = true;
                if(cardValue != null && !cardValue.trim().equals("")) {
                    String digits = cardValue.replace("-", "");
                    if(digits.length() == 16) {
                        for(int i = 0; i < digits.length(); ++i) {
                            if(!Character.isDigit(digits.charAt(i))) {
                                isValid = false;
                                break;
                            }
                        }
                    } else {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }

                if(isValid) {
                    value = new StringData(FormEncryption.encryptDefault(cardValue));
                } else {
                    value = null;
                }
            } else if(dest.dataType == 3) {
                try {
                    // Normalized text becomes a BigDecimalData; a bad number gives null.
                    displayVal = AppUtils.normalizeNumber(populateValue);
                    value = new BigDecimalData(new BigDecimal(displayVal));
                } catch (NumberFormatException e) {
                    value = null;
                }
            } else {
                // All remaining types go to XFormAnswerDataParser unchanged.
                value = XFormAnswerDataParser.getAnswerData(populateValue, dest.dataType);
            }
        } else {
            value = null;
            try {
                // Types 2 and 21 take a whole number the same way as int type 11; a parse failure
                // logs and leaves null.
                displayVal = AppUtils.normalizeNumber(populateValue);
                long number = new BigDecimal(displayVal).longValue();
                value = new LongData(number);
            } catch (NumberFormatException e) {
                Log.e("LookupUtils", "getPopulateValue NumberFormatException: " + displayVal);
            }
        }

        if(value != null) {
            android.device.StringHelpers.logDebug("getPopulateValue RETURN value: ", displayVal, "LookupUtils");
        } else {
            Log.i("LookupUtils", "getPopulateValue RETURN NULL due to null/empty/invalid value !");
        }

        return value;
    }

    /**
     * Reads column from the cursor's current row and converts it. Null or empty text returns null
     * without calling getPopulateValue.
     */
    public static IAnswerData getPopulateValueByCursor(Context context, Cursor cursor, String column, TreeElement element, boolean bIsSearchUndVal, FormEntryController formCtl, boolean isRetrieve) {
        String populateValue = cursor.getString(cursor.getColumnIndex(column));
        if(populateValue != null && !populateValue.equals("")) {
            IAnswerData value = getPopulateValue(context, populateValue, element, bIsSearchUndVal, formCtl, isRetrieve);
            Log.i("LookupUtils", "getPopulateValueByCursor ret: " + value);
            return value;
        }

        Log.i("LookupUtils", "getPopulateValueByCursor RETURN null due to null/empty");
        return null;
    }

    /**
     * Checks whether the text answer at triggerRef matches a lookup row, and returns that row's
     * lookup-field value as StringData. Returns null when the answer is not StringData or is
     * blank, when the lookup has no field, when no row matches, or on an error. At most one row is
     * queried, under the datasource filters.
     */
    public static StringData getValueExistOnLookup(Context context, FormEntryModel model, TreeReference triggerRef) {
        StringData ret = null;

        try {
            FormInstance instance = model.formDef.getInstance();
            String searchStr = "";
            TreeElement lookupVar = model.formDef.getInstance().resolveReference(triggerRef);
            if(lookupVar.getValue() instanceof StringData) {
                searchStr = lookupVar.getValue().getDisplayText();
                Log.i("LookupUtils", "getValueExistOnLU triggerRef:" + triggerRef + ", searchStr:" + searchStr);
            } else {
                Log.i("LookupUtils", "getValueExistOnLU triggerRef:" + triggerRef + ", NOT StringData:" + lookupVar.getValue());
            }

            // A blank or non-text answer leaves the search string empty, which skips the query.
            if(!"".equals(searchStr.trim())) {
                TreeElement templateElm = instance.getTemplatePath(triggerRef);
                Hashtable condFilters = getDatasourceFilters(model, triggerRef);
                String lookupField = "";
                if(templateElm.getLookup().lookupField != null) {
                    String[] lookupFields = templateElm.getLookup().lookupField.split(",");
                    if(lookupFields != null && lookupFields.length > 0) {
                        lookupField = lookupFields[0];
                    }

                    Log.i("LookupUtils", "getValueExistOnLU lookupField:" + lookupField + ", searchStr:" + searchStr);
                    org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
                    fda.openReadOnly();

                    try {
                        Cursor lookupCursor = fda.getExactLookupCursor(templateElm.getLookup().lookupTable, condFilters, lookupField, searchStr, "1", templateElm.isSortLookupList(), templateElm.getSortType(), false, true);
                        if(lookupCursor.getCount() > 0) {
                            String lookupVal = lookupCursor.getString(lookupCursor.getColumnIndex(lookupField));
                            Log.i("LookupUtils", "getValueExistOnLU cursor count: " + lookupCursor.getCount() + ", lookupVal: " + lookupVal);
                            if(lookupVal != null) {
                                ret = new StringData(lookupVal);
                            }
                        }

                        lookupCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    fda.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getValueExistOnLU ret: "), ret != null ? ret.getDisplayText() : "NULL", "LookupUtils");
        return ret;
    }

    /**
     * Decides whether currentEvent belongs with groupElm by walking up currentEvent's ancestors. A
     * parent that is missing or has mult -2 ends the walk with false. A parent that is groupElm,
     * equals groupElm's parent, or returns true from isJLLGridTable while groupElm also does,
     * gives true. Example: a destination whose parent is groupElm returns true at the first step.
     */
    public static boolean isWithinRepeat(TreeElement groupElm, TreeElement currentEvent) {
        if(currentEvent.getParent() != null && currentEvent.getParent().getMult() != -2) {
            if(currentEvent.getParent() != groupElm && (!groupElm.isJLLGridTable() || !currentEvent.getParent().isJLLGridTable())) {
                return currentEvent.getParent() == groupElm.getParent() ? true : isWithinRepeat(groupElm, currentEvent.getParent());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds filters to the joined condition of condFilters with " AND ", changing the passed table.
     * When that condition is absent, a new table holding only the joined condition is returned,
     * and other entries of the passed table are not carried over. Blank filters become an IS NULL
     * test built from lookupFieldName.
     */
    public static Hashtable injectBluetoothKeys(Hashtable condFilters, String filters, String lookupFieldName) {
        if(StringUtils.isNullOrEmpty(filters)) {
            filters = android.device.StringHelpers.suffixed(lookupFieldName, " IS NULL ");
        }

        if(condFilters != null && !StringUtils.isNullOrEmpty((String)condFilters.get(XPathFuncExpr.JOINED_CONDITION))) {
            String templateCondFilters = android.device.StringHelpers.joined((String)condFilters.get(XPathFuncExpr.JOINED_CONDITION), " AND ", filters);
            condFilters.put(XPathFuncExpr.JOINED_CONDITION, templateCondFilters);
        } else {
            condFilters = new Hashtable();
            condFilters.put(XPathFuncExpr.JOINED_CONDITION, filters);
        }

        Log.d("LookupUtils", "injectBluetoothKeys condFilters: " + condFilters);
        return condFilters;
    }

    /**
     * A lookup counts only when its lookupField is set.
     */
    public static boolean isLookup(TreeElement dest) {
        if(dest != null && dest.getLookup() != null && dest.getLookup().lookupField != null) {
            Log.i("LookupUtils", "isLookup : true");
            return true;
        } else {
            Log.i("LookupUtils", "isLookup : false");
            return false;
        }
    }

    /**
     * Returns true when findvalue is blank, or when the lookup table holds it under the prompt's
     * filters. The first check is an id query with -1 that must return exactly one row; the second
     * is a plain exact query that needs at least one. Errors count as not found, and the adapter
     * is released in finally.
     */
    public static boolean isSelectedOnList(Context context, String findvalue, FormEntryPrompt currentPrmpt) {
        android.device.StringHelpers.logDebug("isSelectedOnList: ", findvalue, "LookupUtils");
        boolean isFound = true;

        if(findvalue != null && !findvalue.trim().equals("")) {
            boolean sortLookupList = currentPrmpt.mTreeElement.isSortLookupList();
            TreeElement lookupVar = currentPrmpt.mTreeElement;
            String lookupTable = lookupVar.getLookup().lookupTable;
            Hashtable lookupDisplayResults = currentPrmpt.getLookupCondQueryString();
            // Only the first lookup field is searched, as in setPopulateData.
            String[] lookupFieldList = lookupVar.getLookup().lookupField.split(",");
            boolean foundOnList = false;
            String lookupField = "";

            if(lookupFieldList != null && lookupFieldList.length > 0) {
                lookupField = lookupFieldList[0];
            }

            org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
            fda.openReadOnly();

            try {
                String maxRows = lookupVar.getMaxRows();
                String orderType = lookupVar.getSortType();
                Cursor cursor2 = fda.getExactLookupCursorWithId(lookupTable, -1, lookupDisplayResults, lookupField, findvalue, maxRows, sortLookupList, orderType, true);
                if(cursor2 != null && cursor2.getCount() == 1) {
                    foundOnList = true;
                }

                if(cursor2 != null) {
                    cursor2.close();
                }

                if(!foundOnList) {
                    Cursor cursor = fda.getExactLookupCursor(lookupTable, lookupDisplayResults, lookupField, findvalue, lookupVar.getMaxRows(), sortLookupList, lookupVar.getSortType(), false, true);
                    if(cursor != null && cursor.getCount() >= 1) {
                        foundOnList = true;
                    }

                    if(cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fda.release();
            }

            isFound = foundOnList;
        }

        return isFound;
    }

    /**
     * Queues lookup downloads. Each comma-separated URL with exactly one "?" takes its table id
     * from the first parameter's value: for "…?table=T1&ver=5" the id is T1 and the version 5. A
     * query containing podNum appends the second and third parameter values, so
     * "…?table=T1&podNum=7&pod=B" gives T17B, and its version is fetched from the server. Each
     * queued entry is [id, version, reason].
     */
    public static void parseLookupUrls(Context context, String lookupUrl, Hashtable lookupUrls, Vector lookupPODTables) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("lookup pref name", Context.MODE_PRIVATE);
            String[] urlList = lookupUrl.split(",");

            for(int k = 0; k < urlList.length; ++k) {
                String[] urlParts = urlList[k].split(Pattern.quote("?"));
                String url = urlList[k].trim();
                if(url != null && !url.trim().equals("")) {
                    Log.i("LookupUtils", "parseLookupUrls url[" + k + "]: " + url);
                }

                // URLs without exactly one "?" are skipped.
                if(urlParts.length == 2) {
                    String[] params = urlParts[1].split("&");
                    String[] tableParam = params[0].split("=");
                    String tableID = tableParam[1].trim();
                    String oldVersion;
                    if(urlParts[1].contains("podNum")) {
                        String[] podNumParam = params[1].split("=");
                        if(podNumParam.length > 1) {
                            tableID = tableID + podNumParam[1].trim();
                        }

                        String[] podParam = params[2].split("=");
                        if(podParam.length > 1) {
                            tableID = tableID + podParam[1].trim();
                        }

                        Log.i("LookupUtils", "parseLookupUrls POD table id: " + tableID);
                        oldVersion = prefs.getString(tableID, "");
                        // The server is asked for the current version with podVersion=0. Without a
                        // 200 response the stored version is kept, so it compares equal below.
                        String lookupUrlPOD = android.device.StringHelpers.suffixed(urlList[k], "&podVersion=0");
                        MultipartRequest httpReq = new MultipartRequest(lookupUrlPOD, HttpConnUtil.METHOD.GET);
                        httpReq.execute();
                        String valVersion = null;
                        if(httpReq.responseCode == 200) {
                            httpReq.getResponseText();
                            valVersion = httpReq.getResponseText();
                        }

                        android.device.StringHelpers.logInfo("getNewPODVersion: lookupUrl: ", lookupUrlPOD, ", version:", valVersion, "LookupUtils");
                        if(valVersion != null) {
                            oldVersion = valVersion;
                        }
                    } else {
                        tableID = tableParam[1].trim();
                        oldVersion = params[1].split("=")[1].trim();
                    }

                    if(!lookupPODTables.contains(tableID)) {
                        lookupPODTables.add(StoragePaths.lookupDir + tableID + ".csv");
                    }

                    // A stored version that differs from the chosen one, or a missing CSV file,
                    // queues the URL with an empty reason.
                    boolean bNewVersion = !prefs.getString(tableID, "").equals(oldVersion);
                    long oldFileLastModifiedTime = prefs.getLong(tableID + "_last_modified", 0L);
                    String filePath = StoragePaths.lookupDir + tableID + ".csv";
                    File lookupFile = new File(filePath);
                    boolean bFileNotExisted = !lookupFile.exists();
                    if(!lookupUrls.containsKey(url) && (bNewVersion || !bNewVersion && bFileNotExisted)) {
                        lookupUrls.put(urlList[k].trim(), new String[]{tableID, oldVersion, ""});
                        Log.i("LookupUtils", "parseLookupUrls add url[" + k + "],due to bNewVersion: " + bNewVersion + ", bFileNotExisted:" + bFileNotExisted);
                    } else if(!lookupUrls.containsKey(url) && !bFileNotExisted && lookupFile.lastModified() != oldFileLastModifiedTime) {
                        lookupUrls.put(urlList[k].trim(), new String[]{tableID, oldVersion, "manually"});
                        Log.i("LookupUtils", "parseLookupUrls add url[" + k + "],due to update manually");
                    } else if(!lookupUrls.containsKey(url.replace("&facings=true", "")) && url.contains("facings=true")) {
                        lookupUrls.put(urlList[k].trim(), new String[]{tableID, oldVersion, "facings"});
                        Log.i("LookupUtils", "parseLookupUrls add url[" + k + "],due to facings LU");
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so URLs after the failing one are not examined.
            e.printStackTrace();
        }

    }

    /**
     * Reads the record with the cursor's current _id from the question's lookup table, limited to
     * the columns named by fieldList's values, and passes it to populateN. refList, not fieldList,
     * decides which nodes are written. Exceptions are logged and rethrown after the detail cursor
     * is closed; the finally block releases the adapter in every case.
     */
    public static void populateFromCursor(Context context, Cursor cursor, FormEntryPrompt currentPrmpt, FormEntryController formCtl, Hashtable fieldList, Hashtable refList, boolean isNeedTrigger) {
        boolean bIsSearchUndVal = currentPrmpt.mTreeElement.bIsSearchUndValue;
        org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
        fda.openReadOnly();
        Cursor detailCursor = null;

        try {
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String[] columns = new String[fieldList.values().size()];
            fieldList.values().toArray(columns);
            detailCursor = fda.getTableRecord(currentPrmpt.mTreeElement.getLookup().lookupTable, recordId, columns);
            populateN(context, detailCursor, bIsSearchUndVal, formCtl, refList, isNeedTrigger);
        } catch (Exception e) {
            e.printStackTrace();
            if(detailCursor != null) {
                detailCursor.close();
            }

            Log.e("LookupUtils", "Column(s) not exist!");
            throw e;
        } finally {
            try {
                if(detailCursor != null && !detailCursor.isClosed()) {
                    detailCursor.close();
                }
            } finally {
                fda.release();
            }
        }

    }

    /**
     * Writes each destination in refList that isWithinRepeat places with the current question's
     * group, reading its column from the detail record. Other text is converted by
     * getPopulateValueByCursor. With isNeedTrigger, processWhenDataChanged runs after keys, and
     * all destinations' triggerables fire once at the end. An empty record leaves the form
     * unchanged.
     */
    public static void populateN(Context context, Cursor detailCursor, boolean bIsSearchUndVal, FormEntryController formCtl, Hashtable refList, boolean isNeedTrigger) {
        FormEntryModel model = formCtl.model;
        TreeElement rootUserElement = model.formDef.getInstance().resolveReference(model.currentIndex.getReference()).getParent();
        org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(context);
        fda.openReadOnly();

        try {
            Enumeration keys = refList.keys();
            ArrayList smsList = new ArrayList();
            if(detailCursor != null && detailCursor.getCount() > 0) {
                while(keys.hasMoreElements()) {
                    TreeElement element = (TreeElement)keys.nextElement();
                    if(element != null) {
                        try {
                            if(isWithinRepeat(rootUserElement, element)) {
                                String column = (String)refList.get(element);
                                Log.i("LookupUtils", "populateN Question: " + element.getName() + " by column " + column + " ; DataType: " + element.dataType + " ; Input Type: " + element.inputType + " value: " + element.getValue());
                                String populateValue = detailCursor.getString(detailCursor.getColumnIndex(column));
                                if(populateValue == null || populateValue.equals("")) {
                                    // The continue skips the processWhenDataChanged call below for
                                    // a key whose text is empty.
                                    element.setAnswer(null);
                                    Log.i("LookupUtils", "populateN SET null due to null/empty");
                                    continue;
                                }

                                Log.i("LookupUtils", "populateN populateValue: " + populateValue);
                                IAnswerData value = getPopulateValueByCursor(context, detailCursor, column, element, bIsSearchUndVal, formCtl, false);
                                Log.i("LookupUtils", "populateN SET value: " + value);
                                element.setValue(value);
                                if((element.dataType == 11 || element.dataType == 20) && element.isAllowParsing()) {
                                    smsList.add(element);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("LookupUtils", "populateN error :");
                            e.printStackTrace();
                        }
                    }

                    if(isNeedTrigger) {
                        FormEntryPrompt currentPrmpt = model.getQuestionPrompt(model.currentIndex);
                        processWhenDataChanged((Hashtable)null, rootUserElement, currentPrmpt.getDataName(), currentPrmpt.getDataName(), false);
                    }
                }

                if(isNeedTrigger) {
                    triggerDestinationQuestions(formCtl, refList);
                }
            } else {
                Log.i("LookupUtils", "populateN no lookup record!");
            }
        } finally {
            fda.release();
        }

    }

    /**
     * Clears lookups downstream of a change by walking the children of rootUserElement. A lookup
     * child is dependent when its name equals nameForChange, ignoring case, or when a later
     * lookup-field entry's last path segment names a lookup already in changedList. Example: once
     * country is recorded, a following child city with lookupField "CITY,/data/country" is
     * dependent. Dependents other than currentDataName are cleared and lose their destinations;
     * with forcedClear the current question loses its destinations too.
     */
    public static void processWhenDataChanged(Hashtable changedList, TreeElement rootUserElement, String nameForChange, String currentDataName, boolean forcedClear) {
        Log.d("LookupUtils", "processWhenDataChanged: " + nameForChange + " forcedClear " + forcedClear);
        if(changedList == null) {
            changedList = new Hashtable();
        }

        for(int k = 0; k < rootUserElement.getNumChildren(); ++k) {
            TreeElement child = rootUserElement.getChildAt(k);
            Log.d("LookupUtils", "child: " + child.getName());
            if(isLookup(child)) {
                boolean isDependent = false;
                if(nameForChange.equalsIgnoreCase(child.getName())) {
                    Log.i("LookupUtils", "isDependent: TRUE");
                    isDependent = true;
                } else {
                    if(isLookup(child)) {
                        Log.d("LookupUtils", "refList: " + changedList);
                        String[] lookupFields = child.getLookup().lookupField.split(",");
                        android.device.StringHelpers.logDebugAppended(new StringBuilder("LookupField: "), child.getLookup().lookupField, "LookupUtils");
                        if(lookupFields != null && lookupFields.length > 0) {
                            // Entry 0 is the searched column, so dependencies start at index 1.
                            for(int i = 1; i < lookupFields.length; ++i) {
                                String field = lookupFields[i];
                                if(changedList.containsKey(field.substring(field.lastIndexOf("/") + 1))) {
                                    Log.i("LookupUtils", "isDependent: TRUE");
                                    isDependent = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(!isDependent) {
                        Log.i("LookupUtils", "isDependent: FALSE");
                    }
                }

                if(isDependent) {
                    if(forcedClear) {
                        if(!currentDataName.equalsIgnoreCase(child.getName())) {
                            child.setValue((IAnswerData)null);
                        }

                        clearDestinations(child);
                    } else if(!currentDataName.equalsIgnoreCase(child.getName())) {
                        child.setValue((IAnswerData)null);
                        clearDestinations(child);
                    }

                    // Recording the dependent before recursing lets lookups keyed on it, deeper or
                    // later in the walk, be found as dependent too.
                    changedList.put(child.getName(), child);
                    processWhenDataChanged(changedList, child, child.getName(), currentDataName, forcedClear);
                    continue;
                }
            }

            // Non-lookup and non-dependent children are descended into unless they are leaves or
            // have mult -2. changedList is shared across the recursion, so names recorded deep in
            // the tree count for later siblings.
            if(child.isLeaf() || child.getMult() == -2) {
                Log.d("LookupUtils", "isLeaf: " + child.getName());
            } else {
                processWhenDataChanged(changedList, child, child.getName(), currentDataName, forcedClear);
            }
        }

    }

    /**
     * Replaces escaped and literal break tags with slashes. Escaped forms are unescaped first so
     * they get replaced too. Example: "a&lt;br&gt;b" with " " gives "a b". Only all-lowercase and
     * all-uppercase spellings are handled, so "<Br>" is left as is.
     */
    public static String replaceHtmlBreaks(String value, String slashes) {
        String newvalue = value.replace("&lt;br&gt;", "<br>").replace("&lt;BR&gt;", "<BR>").replace("&lt;br/&gt;", "<br/>").replace("&lt;BR/&gt;", "<BR/>").replace("<br/>", slashes).replace("<br>", slashes).replace("<BR/>", slashes).replace("<BR>", slashes);
        return newvalue;
    }

    /** A lookup column's raw text, kept as text until the destination's type is known. */
    public static final class DestinationValue {
        /**
         * Set only by getDestinationValue, to non-empty raw column text.
         */
        public String value;
    }

    /** The parts of a POD manifest text "date|name|suffix", in order. */
    public enum PODManifest { DATE, NAME, SUFFIX }

    /** Stops the form walk at the index whose instance node is the given element. */
    public static final class TreeElementFilter implements org.elrovex.core.model.FormDef.IncrementCondition {
        /**
         * Compared by identity, so only this exact node matches.
         */
        private final TreeElement target;

        public TreeElementFilter(TreeElement target) {
            this.target = target;
        }

        /**
         * Rebuilds the instance node for the walk position from the element and multiplicity
         * vectors. Empty element vectors never match.
         */
        @Override
        public boolean passed(java.util.Vector indexes, java.util.Vector multiplicities, java.util.Vector elements,
                org.elrovex.core.model.FormDef form) {
            if (elements.isEmpty()) {
                return false;
            }
            TreeElement element = form.getInstance().resolveReference(form.getChildInstanceRef(elements, multiplicities));
            return element == target;
        }
    }
}
