package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import app.upload.ResultCallback;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CommonConstants;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.a;
import org.elrovex.form.api.b_2;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Background task for loading a form
 */

@SuppressWarnings("rawtypes")
public final class FormLoaderTask extends AsyncTask {
    /**
     * The public fields carry state between calls. cursor stays open so each later repeat reads
     * the next row, and both maps are rebuilt only on the call where fc_child.e() is 0.
     */
    public ResultCallback activity;
    public String formPath;
    /**
     * Must be set before a field listed in bluetoothFieldMap is filled. It is keyed by the value
     * read from the formTitle column.
     */
    public Hashtable bluetoothRows = null;
    public final Hashtable bluetoothFieldMap = new Hashtable<>();
    public String deviceAddress = "";
    /**
     * Holds the lookup key, which is later used as the column whose value selects the row in
     * bluetoothRows.
     */
    public String formTitle = "";
    public Cursor cursor = null;
    public final Hashtable fieldColumnMap = new Hashtable<>();
    /**
     * Holds the lookup element's name, which the aisle branch reads back as a column name when
     * filling child 1.
     */
    public String lastError = "";
    public final Vector changedElements = new Vector<>();
    public boolean isCancelled = false;

    /**
     * Injects lookup table data into the repeat at the given FormIndex.
     *
     * @param fc        the form controller
     * @param formIndex the FormIndex to be filled with lookup data
     * @return whether triggers should be applied for this formIndex after the fill
     *         (restricted lists, conditions for sub questions, etc.)
     */
    public final boolean fillCheckListData(b_2 fc, FormIndex formIndex) {

        // Any Exception, OutOfMemoryError or StackOverflowError below is caught and logged, so the
        // method returns whatever bNeedToTrigger held at the point of failure. It can therefore be
        // true even if filling stopped partway.
        boolean bNeedToTrigger = false;
        try {
            c_2 formModel = fc.d();
            a fc_child = formModel.c(formIndex);
            TreeReference treeRef = formModel.f().getChildInstanceRef(formIndex);
            TreeElement ele_Parent = formModel.f().getInstance().getTemplatePath(treeRef);

            boolean pod = ele_Parent.isPOD();
            String sortType = ele_Parent.getSortType();
            boolean showDuplicate = ele_Parent.isShowDuplicateValue();

            // These are aliases of the fields, not copies, so clearing them clears the maps kept
            // on the task.
            Hashtable<String, String> old_mFields = bluetoothFieldMap;
            Hashtable<String, String> mFields = fieldColumnMap;
            {
                // The non-POD path opens the cursor only when fc_child.e() is 0; later calls reuse
                // the open cursor and maps.
                if (!pod) {
                    if (ele_Parent.getCheckListLookup() != null) {
                        TreeElement ele_CheckListLookup = ele_Parent.getCheckListLookup();
                        boolean islobluetooth = ele_CheckListLookup.isLEBluetooth();
                        boolean bSortLookupList = ele_CheckListLookup.isSortLookupList();
                        if (ele_CheckListLookup.getLookup() != null
                                && ele_CheckListLookup.getLookup().lookupField != null
                                && fc_child.e() == 0) {
                            // Only the first name in a comma-separated lookupField is the display
                            // column, e.g. "name,code" gives "name".
                            String sLookupField = ele_CheckListLookup.getLookup().lookupField.split(",")[0];
                            String sLookupTable = ele_CheckListLookup.getLookup().lookupTable;
                            // The cached table is copied only in release builds and only when the
                            // callback is a Context.
                            if (CommonConstants.isRelease && activity instanceof Context) {
                                AppUtils.getInstance().copyCachedTable((Context) activity, sLookupTable, formPath);
                            }
                            mFields.clear();
                            if(!StringUtils.isEmpty(ele_CheckListLookup.getLookup().getFieldList())){
                                String[] sSplits_column = ele_CheckListLookup.getLookup().getFieldList().split(",");
                                if(sSplits_column.length>0){
                                    for (int i = 0; i < sSplits_column.length; i++) {
                                        // Entries look like "path=COLUMN", and entries without "="
                                        // are skipped. The key is the part after the last "/",
                                        // e.g. " /data/rep/item = ITEM " maps "item" to "ITEM".
                                        // With no "/", lastIndexOf gives -1 and the whole left
                                        // side is kept.
                                        String[] sSplits = sSplits_column[i].split("=");
                                        if (sSplits.length > 1) {
                                            int id = sSplits[0].lastIndexOf("/");
                                            // add mField
                                            mFields.put(sSplits[0].substring(id + 1).trim(), sSplits[1].trim());
                                            Log.i("FormLoaderTask", "fillCheckListData fieldList: " + sSplits[0].substring(id + 1).trim() + ", " + sSplits[1].trim());
                                        }
                                    }
                                }
                            }
                            else{
                                Log.i("FormLoaderTask", "fillCheckListData fieldList null ");
                            }

                            formTitle = ele_CheckListLookup.getLookupKey();
                            // Bluetooth entries keep their left side as written (trimmed), because
                            // it is matched later against te_child.getRef().toString(false).
                            old_mFields.clear();
                            String[] bluetoothFieldList = ele_CheckListLookup.getLookup().getBluetoothFieldList();
                            if (bluetoothFieldList != null) {
                                for (String field : bluetoothFieldList) {
                                    String[] fieldData = field.split("=");
                                    if (fieldData.length > 1) {
                                        old_mFields.put(fieldData[0].trim(), fieldData[1].trim());// bluetoothFieldMap
                                    }
                                }
                            }
                            String strDispCol = sLookupField;
                            // This is put after the fieldList entries, so it overwrites any entry
                            // with the same name.
                            mFields.put(ele_CheckListLookup.getName(), strDispCol);// fieldColumnMap
                            lastError = ele_CheckListLookup.getName();

                            if (mFields.size() > 0) {
                                String[] fields = new String[mFields.values().size()];
                                mFields.values().toArray(fields);

                                // The previous cursor is closed before being replaced.
                                if (cursor != null) {
                                    cursor.close();
                                }

                                // activity must be an Activity here; otherwise the cast throws and
                                // the outer catch ends the call.
                                FileDbAdapter fileAdapter = new FileDbAdapter((Activity) activity);
                                fileAdapter.openReadOnly();

                                try {
                                    if (AppUtils.getInstance().isAisleCheckList(formIndex, formModel)) {
                                        String sStoreId = AppUtils.getInstance().getStoreId(fc);
                                        // The aisle value is HTML-decoded and doubled single
                                        // quotes are collapsed, e.g. "a''b" becomes "a'b".
                                        String sAisleValue = Html.fromHtml(ele_CheckListLookup.getLookup().aisleValue).toString().replace("\'\'", "\'");
                                        Log.i("FormLoaderTask",
                                                "fillCheckListData storeId: " + sStoreId + ", aisleValue: " + sAisleValue);
                                        String aisleColumn = ele_CheckListLookup.getLookup().aisleColumn;
                                        Cursor cursor_aisle = fileAdapter.getLookupData(sLookupTable,
                                                strDispCol, sStoreId, bSortLookupList, sortType);

                                        // The display column name is passed as lastError, matching
                                        // the column read for child 1 in aisle mode.
                                        cursor = new AisleCursorWrapper(cursor_aisle, sLookupTable, strDispCol, aisleColumn, sAisleValue, ele_Parent.isHideRow(), ele_Parent.getHideRowValue(), lastError);
                                    } else if (!ele_CheckListLookup.isUseDispOnly()) {
                                        Hashtable mDatasourceFilters;
                                        Constraint expr = ele_CheckListLookup.getLookup().lookupCond;
                                        if (expr != null) {
                                            // lookupCond is evaluated as a constraint with an
                                            // empty candidate value, and its raw result must be a
                                            // Hashtable of filters.
                                            EvaluationContext ec = new EvaluationContext(formModel.f().exprEvalContext,
                                                    ele_CheckListLookup.getRef());
                                            ec.isConstraint = true;
                                            ec.candidateValue = new StringData("");
                                            mDatasourceFilters = (Hashtable) expr.constraint.evalRaw(formModel.f().getInstance(), ec);
                                            mDatasourceFilters.remove(XPathFuncExpr.RETRIEVED_CONDITION);// remove "search" data
                                        } else {
                                            mDatasourceFilters = new Hashtable();
                                        }

                                        // update for BLE
                                        if (islobluetooth) {
                                            // The BLE keys are injected using the full lookupField
                                            // string, not just its first name.
                                            mDatasourceFilters = LookupUtils.injectBluetoothKeys(mDatasourceFilters, deviceAddress, ele_CheckListLookup.getLookup().lookupField);
                                        }

                                        Log.i("FormLoaderTask",
                                                "fillCheckListData: mDatasourceFilters: " + mDatasourceFilters);

                                        if (ele_CheckListLookup.isUseDispOnly()) {
                                            Log.i("FormLoaderTask", "fillCheckListData: no fill data due to: isUseDispOnly: "
                                                    + ele_CheckListLookup.isUseDispOnly());
                                        } else {
                                            // The row cap is at least 200 and is raised to
                                            // repeat_count when that is larger. For example, 350
                                            // gives "350" and 120 gives "200".
                                            String rowCount = "200";
                                            // The parent must have a child named repeat_count, and
                                            // its value must hold a Long.
                                            TreeElement te_repeatCount = (TreeElement) ele_Parent.getChildrenWithName("repeat_count").get(0);
                                            IAnswerData numRow = te_repeatCount.getValue();
                                            if (numRow != null) {
                                                int numRowInt = ((Long) numRow.getValue()).intValue();
                                                Log.i("FormLoaderTask", "fillCheckListData: numRow: " + numRowInt);
                                                if (Integer.valueOf(rowCount) < numRowInt) {
                                                    rowCount = String.valueOf(numRowInt);
                                                }
                                            }
                                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + rowCount);
                                            cursor = fileAdapter.getTableCheckListCursor(sLookupTable, mDatasourceFilters, strDispCol,
                                                    rowCount, bSortLookupList, sortType, showDuplicate);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fileAdapter.release();
                            }
                        }
                    }
                } else {// pod
                    // The POD path also builds the cursor only when fc_child.e() is 0.
                    if (fc_child.e() == 0) {
                        Context context = (Context) activity;
                        String mValue = "";
                        // The root's mobilekey value is used if present; otherwise an empty string
                        // is passed on.
                        Vector v = formModel.f().getInstance().getRoot().getChildrenWithName("mobilekey");
                        if (v != null && v.size() > 0) {
                            TreeElement tempElement = ((TreeElement) v.get(0));
                            if (tempElement != null) {
                                if (tempElement.getValue() != null) {
                                    mValue = tempElement.getValue().toString();
                                    Log.i("FormLoaderTask", "fillCheckListData 2 mobileKey: " + mValue);
                                }
                            }
                        }
                        String mobileKey = LookupUtils.getMobileNumber(context, mValue);
                        Log.i("FormLoaderTask", "fillCheckListData mobileNo: " + mobileKey);

                        FileDbAdapter fileAdapter = new FileDbAdapter((Activity) activity);
                        fileAdapter.openReadOnly();

                        String sLookupTable = LookupUtils.getPodTableName(mobileKey, formModel.f(), ele_Parent.getRef());
                        Log.i("FormLoaderTask", "fillCheckListData POD lookupTable: " + sLookupTable);

                        String sLookupField;
                        // "ID" is preferred as the display column and "_id" is the fallback.
                        if (fileAdapter.columnsExist(sLookupTable, new String[]{"ID"})) {
                            sLookupField = "ID";
                        } else {
                            Log.e("FormLoaderTask", "fillCheckListData POD column ID not existed, use _id instead");
                            sLookupField = "_id";// default if there is no "ID" field
                        }

                        // POD tables have a fixed cap of 5000 rows.
                        String maxRow = "5000";
                        try {
                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + maxRow);
                            if (!fileAdapter.isTableExists(sLookupTable)) {
                                Log.e("FormLoaderTask", "fillCheckListData: table not exist: " + sLookupTable);
                            } else {
                                cursor = fileAdapter.getTableCheckListCursor(sLookupTable, null, sLookupField,
                                        maxRow, true, sortType, showDuplicate);
                                mFields.clear();
                                // map the repeat's children to the table columns

                                List<String> arrDBColName = Arrays.asList(cursor.getColumnNames());
                                // The uppercased POD names are matched by position against the
                                // cursor's columns, so both lists must be in the same order. The
                                // index found in arrPODColName picks the entry in arrDBColName.
                                String availableColumns = LookupUtils.getPodColumnNames((Activity) activity, sLookupTable);
                                List<String> arrPODColName = Arrays.asList(availableColumns.toUpperCase().split(","));
                                Log.i("FormLoaderTask", "fillCheckListData: arrDBColName.size: "
                                        + arrDBColName.size() + ", arrPODColName.size: " + arrPODColName.size());
                                // Each child is matched in this order: data name, then localized
                                // caption, then the "__ID", "__QTY" and "__AUTOID" suffixes.
                                // Comparison is on uppercase, e.g. child "item__Qty" maps to the
                                // column at QTY's position.
                                for (int j = 0; j < ele_Parent.getNumChildren(); j++) {
                                    TreeElement te_child = ele_Parent.getChildAt(j);
                                    QuestionDef questDef = FormDef.findQuestionByRef(te_child.getRef().genericize(), formModel.f());
                                    String qcaption = "";
                                    if (questDef != null) {
                                        qcaption = formModel.f().getLocalizer().d(questDef.getTextID());
                                    }

                                    Log.i("FormLoaderTask", "fillCheckListData: child: "
                                            + te_child.getName() + ", captionText:" + qcaption);
                                    String mCaption = te_child.getName().toUpperCase();
                                    String dispCaption = qcaption.toUpperCase();

                                    if (arrPODColName.contains(mCaption)) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf(mCaption)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (dataname): " + te_child.getName());
                                    } else if (arrPODColName.contains(dispCaption)) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf(dispCaption)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (caption): " + te_child.getName());
                                    } else if (mCaption.contains("__ID".toUpperCase())
                                            && arrPODColName.contains("ID".toUpperCase())) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf("ID".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (ID): " + te_child.getName());
                                    } else if (mCaption.contains("__Qty".toUpperCase())
                                            && arrPODColName.contains("QTY".toUpperCase())) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf("QTY".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (POD_QTY): " + te_child.getName());
                                    } else if (mCaption.contains("__AutoID".toUpperCase())
                                            && arrDBColName.contains("_id")) {
                                        mFields.put(te_child.getName(), "_id");
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (KEY_ID): " + te_child.getName());
                                    }
                                }
                                String sortColumn = ele_Parent.getSortColumn();
                                if (sortColumn != null && !sortColumn.equals("")) {
                                    // The cursor is reopened only when the sort column names a
                                    // mapped child, with the old cursor closed first.
                                    String sSortField = mFields.get(sortColumn);
                                    if (sSortField != null) {
                                        if (cursor != null && !cursor.isClosed()) {
                                            cursor.close();
                                        }
                                        cursor = fileAdapter.getLookupAllCursor(sLookupTable, null, sLookupField,
                                                maxRow, true, "ASC", null);
                                    }
                                    Log.d("FormLoaderTask", "fillCheckListData: sortField: " + sSortField + ", sortColumn:" + sortColumn);
                                }
                                // Unlike the non-POD path, the POD table is copied in any build
                                // whenever the callback is a Context.
                                if (activity instanceof Context) {
                                    AppUtils.getInstance().copyCachedTable((Context) activity, sLookupTable, formPath);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileAdapter.release();
                    }
                }


                if (CommonConstants.isOffline) {
                    Log.i("FormLoaderTask",
                            "fillCheckListData " + formIndex + " fc.getMultiplicity() : " + fc_child.e());
                }
                // The value of fc_child.e() picks the cursor row, and a row is filled only if it
                // exists. With 3 rows, values 0, 1 and 2 fill and 3 does not.
                int checkPosition = fc_child.e();
                if (cursor != null && (cursor.getCount() > 0 && checkPosition < cursor.getCount())) {
                    TreeElement ele_Repeat;
                    boolean fillOneField;
                    // POD writes each field straight into fc.g(formIndex). The non-POD path starts
                    // from the template ele_Parent, with fillOneField false, so the first mapped
                    // field takes the trigger path below.
                    if (pod) {
                        ele_Repeat = fc.g(formIndex);
                        fillOneField = true;
                    } else {
                        ele_Repeat = ele_Parent;
                        fillOneField = false;
                    }
                    bNeedToTrigger = true;
                    cursor.moveToPosition(checkPosition);

                    // Child 1 must exist. When it is a JLL grid table, its children are filled
                    // instead.
                    boolean isJLLGrid = ele_Repeat.getChildAt(1).isJLLGridTable();
                    if (isJLLGrid) {
                        ele_Repeat = ele_Repeat.getChildAt(1);
                    }

                    for (int k = 0; k < ele_Repeat.getNumChildren(); k++) {
                        TreeElement te_child = ele_Repeat.getChildAt(k);
                        // From index 2 on, the loop stops once child 1 is marked
                        // bNoFillDestination; children 0 and 1 are still processed.
                        if (k > 1 && ele_Repeat.getChildAt(1).bNoFillDestination) {
                            Log.i("FormLoaderTask",
                                    "fillCheckListData: no fill destination due to: child.bNoFillDestination: "
                                            + ele_Repeat.getChildAt(1).bNoFillDestination);
                            break;
                        }
                        // POD status values are 256 for an "inter form" data source and 1
                        // otherwise. Children whose names contain "__AutoID" get no status.
                        if (!pod || !te_child.getName().contains("__AutoID")) {
                            if (pod && (te_child.getName().contains("__Status")
                                    && ele_Parent.getPODDataSource().equals("inter form"))) {
                                te_child.setValue(new LongData(256L));
                            } else if (pod && te_child.getName().contains("__Status")) {
                                te_child.setValue(new LongData(1L));
                            }
                        }

                        // Unmapped children are not read from the cursor but still go through the
                        // Bluetooth, list and "today" steps below.
                        String colName = mFields.get(te_child.getName());
                        if (colName != null) {
                            IAnswerData answer = null;
                            String value;
                            if (!AppUtils.getInstance().isAisleCheckList(formIndex, formModel)) {
                                value = cursor.getString(cursor.getColumnIndex(colName));
                            } else {
                                // In aisle mode, child 1 reads the column named by lastError, the
                                // lookup element's name.
                                if (k == 1) {// the aisle cursor exposes the display column
                                    value = cursor.getString(cursor.getColumnIndex(lastError));
                                } else {
                                    value = cursor.getString(cursor.getColumnIndex(colName));
                                }

                            }
                            if (CommonConstants.isOffline) {
                                Log.i("FormLoaderTask", "fillCheckListData: colName: "
                                        + colName + " = " + value);
                            }

                            // A null or empty value leaves answer null, so the field is cleared.
                            if (value != null && !value.equals("")) {
                                answer = LookupUtils.createAnswerData((Activity) activity,
                                        value, te_child, ele_Repeat.bIsSearchUndValue, fc, ele_Repeat.isRetrieve());
                            } else {
                                if (CommonConstants.isOffline)
                                    Log.i("FormLoaderTask", "fillCheckListData SET null due to null/empty");
                            }

                            if (!fillOneField) {
                                // get the old data
                                IAnswerData previousValue = te_child.getValue();
                                te_child.setValue(answer);
                                // From here on, ele_Repeat is the new instance, so later
                                // iterations take their children from it rather than from the
                                // template.
                                ele_Repeat = fc.g(formIndex);
                                TreeElement newChild = ele_Repeat.getChildAt(k);

                                Log.i("FormLoaderTask", "fillCheckListData newRepeatN newChild:  "
                                        + newChild.getRef() + "=" + (newChild.getValue() != null ? newChild.getValue().getDisplayText() : ""));

                                if (answer != null && !changedElements.contains(te_child)) {
                                    changedElements.add(te_child);
                                }
                                // trigger the new repeat instead of filling data
                                Log.i("FormLoaderTask", "fillCheckListData triggerAllChildInNew newChild: " + ele_Repeat.getRef());
                                // All children of the new repeat are triggered with the template
                                // temporarily holding this row's value.
                                fc.d().f().triggerAllChildInNew(ele_Repeat);

                                // reset the old value, it will be saved later
                                te_child.setValue(previousValue);

                                // Only child 1 gets the answer written directly on the new
                                // instance. For a JLL grid that is the instance at
                                // getGridRowIndex(formIndex, formModel).
                                if (k == 1) {
                                    te_child = ele_Repeat.getChildAt(k);
                                    if (isJLLGrid) {
                                        ele_Repeat = fc.g(getGridRowIndex(formIndex, formModel));

                                        te_child = ele_Repeat.getChildAt(k);
                                    }
                                    te_child.setValue(answer);

                                    Log.i("FormLoaderTask", "fillCheckListData setvalue for new child:  "
                                            + te_child.getName() + "=" + value);
                                }
                                // After the first mapped field, the remaining fields are set
                                // directly.
                                fillOneField = true;
                            } else {
                                te_child.setValue(answer);
                                // mark this value, it may need to be reverted
                                if (!changedElements.contains(te_child)) {
                                    changedElements.add(te_child);
                                }

                                Log.i("FormLoaderTask", "fillCheckListData setvalue:  "
                                        + te_child.getName() + "=" + value);
                            }
                        }

                        String sField = te_child.getRef().toString(false);
                        if (old_mFields.size() > 0 && old_mFields.containsKey(sField)) {
                            String column = old_mFields.get(sField);
                            Log.d("FormLoaderTask", "Destination question: {0} ; Bluetooth field: {1}");
                            if (!StringUtils.isEmpty(column)) {
                                // The row is selected by this row's value in the formTitle column.
                                String cursor_mac = cursor.getString(cursor.getColumnIndex(formTitle));

                                Hashtable currentRow = (Hashtable) bluetoothRows.get(cursor_mac);
                                IAnswerData answer = null;
                                if (currentRow != null && currentRow.contains(cursor_mac)) {
                                    String value = (String) currentRow.get(column);
                                    // look up destination columns
                                    answer = LookupUtils.createAnswerData((Activity) activity,
                                            value, te_child, ele_Repeat.getChildAt(1).bIsSearchUndValue, fc, false);
                                }
                                // Types 5 and 6, the time and date-time types in the "today" block
                                // below, are rounded to the child's minute interval.
                                if (answer != null && answer.getValue() != null && (5 == te_child.dataType
                                        || 6 == te_child.dataType)) {
                                    answer.setValue(AppUtils.getInstance().roundDate(te_child.getMinuteInterval(), te_child.getRounding(),
                                            (Date) answer.getValue()));
                                }
                                te_child.setValue(answer);
                            }

                        }

                        if (CommonConstants.isRelease) {
                            // In release builds, limit-to-list lookups have their current value
                            // cleared if it is not in the list. The checklist's own element (child
                            // 1 of a type 18 parent using a checklist) is excluded.
                            if (te_child.getLookup() != null && te_child.getLookup().lookupField != null
                                    && (te_child.getParent() == null || ((te_child.getParent().getChildAt(1) != te_child
                                    || te_child.getParent().dataType != 18
                                    || !te_child.getParent().bUseCheckList)))
                                    && (!te_child.bNoFillDestination)
                                    && (!te_child.isUseDispOnly())) {
                                d_2 child = getFormEntryPrompt(fc, te_child);
                                IAnswerData data = child.B();
                                boolean needClearAnser = false;
                                if (data != null && data.getValue().toString() != "") {
                                    if (te_child.isLimitToList()) {
                                        if (!LookupUtils.isValueInList((Activity) activity, data.getValue().toString(), child)) {
                                            needClearAnser = true;
                                        }
                                    }
                                }
                                if (needClearAnser) {
                                    te_child.setValue(null);
                                }
                            }
                        }
                        else {
                            // Outside release builds, the same list check applies, but it is
                            // decided through the prompt's own flags.
                            d_2 child = getFormEntryPrompt(fc, te_child);
                            if (child != null && (child.L0() && !child.Z0())) {
                                if (!child.e.bNoFillDestination && !child.e.isUseDispOnly()) {
                                    IAnswerData data = child.B();
                                    boolean needClearAnser = false;
                                    if (data != null && data.getValue().toString() != "") {
                                        if (child.e.isLimitToList()) {
                                            if (!LookupUtils.isValueInList((Activity) activity, data.getValue().toString(), child)) {
                                                needClearAnser = true;
                                            }
                                        }
                                    }
                                    if (needClearAnser) {
                                        te_child.setValue(null);
                                    }
                                }
                            }
                        }

                        // The literal "today" becomes the current date (type 4), date-time (type
                        // 6) or time (type 5). Any other type moves on to the next child without
                        // being recorded as changed.
                        if (te_child.getValue() != null
                                && te_child.getValue().getDisplayText().equals("today")) {
                            if (te_child.dataType == 4) {
                                Date date = new Date();
                                te_child.setAnswer(new DateData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else if (te_child.dataType == 6) {
                                Date date = new Date();
                                te_child.setAnswer(new DateTimeData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else if (te_child.dataType == 5) {
                                Date date = new Date();
                                te_child.setAnswer(new TimeData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else {
                                continue;
                            }
                            if (!changedElements.contains(te_child)) {
                                changedElements.add(te_child);
                            }
                        }
                    }

                    // close the cursor after the last row
                    if (fc_child.e() == cursor.getCount() - 1) {
                        cursor.close();
                        cursor = null;
                        Log.i("FormLoaderTask", "fillCheckListData close cursor: " + formIndex.getReference());
                    }
                } else if ((fc_child.e() == 0 && ((cursor != null && cursor.getCount() == 0) || cursor == null))) {
                    Log.e("FormLoaderTask",
                            "fillCheckListData create one repeat due to no cursor");
                    TreeElement repParent = fc.g(formIndex);
                    bNeedToTrigger = true;
                    for (int n = 0; n < repParent.getNumChildren(); n++) {
                        TreeElement te_child = repParent.getChildAt(n);
                        te_child.setAttribute(null, "TableRowCount", String.valueOf(0));

                        d_2 child = getFormEntryPrompt(fc, te_child);
                        if (child != null) {
                            if (child.L0() && !child.Z0()) {
                                if (!child.e.bNoFillDestination) {
                                    if (!child.e.isUseDispOnly()) {
                                        IAnswerData data = child.B();
                                        boolean needClearAnser = false;
                                        if (data != null && data.getValue().toString() != "") {
                                            if (child.e.isLimitToList()) {
                                                if (!LookupUtils.isValueInList((Activity) activity, data.getValue().toString(), child)) {
                                                    needClearAnser = true;
                                                }
                                            }
                                        }
                                        if (needClearAnser) {
                                            te_child.setValue(null);
                                        }
                                    }
                                }
                            }
                        }

                        // In POD mode, the empty repeat's status is 512 for an "inter form" data
                        // source.
                        if (pod) {
                            if (te_child.getName().contains("__Status")
                                    && ele_Parent.getPODDataSource().equals("inter form")) {
                                te_child.setValue(new LongData(512L));
                            }
                        }

                        // status for the button method
                        if (pod) {
                            // Independently of the step above, the status is 1024 when the data
                            // source is "none" and the method is "button".
                            if (te_child.getName().contains("__Status")
                                    && (ele_Parent.getPODDataSource().equals("none") && ele_Parent.getMethod().equals("button"))) {
                                te_child.setValue(new LongData(1024L));
                            }
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "fillCheckListData OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "fillCheckListData StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (CommonConstants.isOffline)
            Log.i("FormLoaderTask", "fillCheckListData bNeedToTrigger: " + bNeedToTrigger);
        return bNeedToTrigger;
    }
}
