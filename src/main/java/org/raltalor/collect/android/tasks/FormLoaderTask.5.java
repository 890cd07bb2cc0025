package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import app.upload.ResultCallback;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;

/**
 * Loads form data and builds or removes repeat instances by walking a FormEntryController index by
 * index. The fields are public and set by the caller before use.
 */
public final class FormLoaderTask extends AsyncTask {
    public ResultCallback activity;

    public String formPath;

    public String deviceAddress = "";

    public TreeElement currentElement = null;

    public String extraText = "";

    public Cursor cursor = null;

    /**
     * Holds elements touched by one run; createRepeatSection empties it each time it starts.
     */
    public final Vector changedElements = new Vector();
    public boolean isCancelled = false;

    /**
     * Walks the whole form once and adds repeat instances at each new-repeat prompt. If bNew is
     * false, default lookups run with both flags true and checklist rows can be filled. Errors
     * during the walk end the walk early, but the cursor close, index hand-back and checklist
     * follow-up below still run.
     */
    public final void createRepeatSection(FormEntryController formController,
            boolean bNew, boolean bVariableCountRefresh,
            Vector variableRepeatCountTableList) {

        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder(
                "createRepeatSectionN [not check relevant] bNew:")
                .append(bNew)
                .append(", variableRepeatCountTableList:")
                .append(variableRepeatCountTableList)
                .append(", bVariableCountRefresh:"), bVariableCountRefresh,
                "FormLoaderTask");
        this.changedElements.clear();

        boolean tmpCheck = false;

        FormEntryModel formEntryController = formController.d();
        // The starting index is captured before the walk and passed to formController.e
        // afterwards. This happens before the checklist follow-up runs.
        FormIndex cacheIndex = formEntryController.g();
        // generic references of the repeats already chosen for creation
        Vector maxRecordChecklistWithMultiple = new Vector();
        try {
            ConditionHandler condition = new ConditionHandler();
            FormIndex index = formEntryController.g();
            // The increment comes before the first check, so the starting index itself is never
            // examined. The walk stops at the first index that is not in the form.
            do {
                if (AppConstants.useIncrementCondition) {
                    index = formEntryController.f().incrementIndexByCondition(
                            index, condition);
                } else {
                    index = formEntryController.f().incrementIndex(index);
                }
                FormEntryCaption caption = formEntryController.c(index);

                // event 2: prompt for a new repeat
                if (formEntryController.e(index) == 2) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask", "createRepeatSectionN: "
                                + caption.d() + ", ref: "
                                + index.getReference());
                    }

                    if (AppUtils.getInstance().isTableGroup(index,
                            formEntryController)) {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN: isTableGroup");
                        }
                        if (AppUtils.getInstance().isCheckListTableGroup(index,
                                formEntryController)) {
                            Log.i("FormLoaderTask", "createRepeatSectionN 2: "
                                    + caption.d());
                            // Only when editing (bNew false). tmpCheck takes this call's result,
                            // so a later table group can set it back to false.
                            if (!bNew) {
                                tmpCheck = fillCheckListData(formController, index);
                            }
                        } else if (AppUtils.getInstance().isUseCheckList(index,
                                formEntryController)
                                || AppUtils.getInstance().isPOD(index,
                                        formEntryController)) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN: isUseCheckList || isPOD");

                            // Per the log below, p(index) stands for relevance; when it is false,
                            // nothing is filled for this group.
                            if (formController.d().p(index)) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: " + caption.d());

                                boolean filled = fillCheckListData(
                                        formController, index);

                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: tmpCheck 2: "
                                                + filled);
                                // Here tmpCheck can only be raised, never cleared, and only when
                                // editing.
                                if (!bNew && filled) {
                                    tmpCheck = true;
                                }
                            } else {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: not create due to relevant FALSE");
                            }
                        } else {
                            if (AppConstants.isOffline) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN: NOT isUseCheckList ref:"
                                                + index.getReference() + ", multi:"
                                                + caption.e());
                            }

                            String key = index.getReference().genericize()
                                    .toString();

                            // A key is listed the first time its prompt has caption.e() == 0 or
                            // when refreshing variable counts. Once listed, later prompts with the
                            // same generic reference still qualify even if e() is nonzero.
                            // Example: the first prompt (e() 0) adds the key, and the second (e()
                            // 1) still creates a row.
                            if (!maxRecordChecklistWithMultiple.contains(key)
                                    && (caption.e() == 0 || bVariableCountRefresh)) {
                                maxRecordChecklistWithMultiple.add(key);
                            }

                            if (formController.d().p(index)
                                    && formEntryController.a(index)
                                    && maxRecordChecklistWithMultiple.contains(key)) {

                                TreeElement tempNewRepeat;
                                // On a variable-count refresh, repeats that are variable-count, or
                                // whose parent is, are built with h; all others use g.
                                if (bVariableCountRefresh
                                        && (AppUtils.getInstance()
                                                .isVariableRepeatCountParent(
                                                        formEntryController,
                                                        index.getReference()
                                                                .getParentRef())
                                                || AppUtils.getInstance()
                                                        .isVariableRepeatCount(
                                                                index,
                                                                formEntryController))) {
                                    tempNewRepeat = formController.h(index);
                                } else {
                                    tempNewRepeat = formController.g(index);
                                }
                                formController.d().f()
                                        .triggerAllChildInNew(tempNewRepeat);

                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 3:  newRepeat "
                                                + index.getReference());

                                // The flag c is forced to true only around the lookup fill. The
                                // caller's value is put back afterwards.
                                boolean isSaving = formController.d().c;
                                formController.d().c = true;
                                // Editing fills lookups with both flags true; a new form passes
                                // false, false.
                                if (!bNew) {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, true, true);
                                } else {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, false, false);
                                }
                                formController.d().c = isSaving;
                            }
                        }
                    } else if (formController.d().p(index)) {
                        if (bVariableCountRefresh
                                && AppUtils.getInstance().isVariableRepeatCount(
                                        index, formEntryController)) {
                            // a repeat is related when it matches, or lies
                            // under, one of the listed table references
                            boolean isRelated = true;
                            // A null list means every variable-count repeat counts as related.
                            if (variableRepeatCountTableList != null) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 5: fi.getReference():"
                                                + index.getReference());
                                isRelated = false;
                                Iterator iterator = variableRepeatCountTableList
                                        .iterator();
                                while (iterator.hasNext()) {
                                    TreeReference reference = (TreeReference) iterator
                                            .next();
                                    Log.i("FormLoaderTask",
                                            "createRepeatSectionN 5: ref:"
                                                    + reference
                                                    + ", ref.isParentOf(fi.getReference():"
                                                    + reference.isParentOf(
                                                            index.getReference(),
                                                            true));
                                    // There are three ways to match. First, the same generic
                                    // reference with the same parent. Second, the listed reference
                                    // is a parent of this one. Third, the listed reference is
                                    // already generic (equal to its genericized form), which
                                    // matches any index.
                                    if ((reference.genericize().equals(
                                            index.getReference().genericize())
                                            && reference.getParentRef().equals(
                                                    index.getReference()
                                                            .getParentRef()))
                                            || reference.isParentOf(
                                                    index.getReference(), true)
                                            || reference.genericize().equals(
                                                    reference)) {
                                        isRelated = true;
                                        break;
                                    }
                                }
                            }

                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN 5: isRelated: "
                                            + isRelated);
                            if (isRelated && formEntryController.a(index)) {

                                TreeElement tempNewRepeat = formController
                                        .h(index);
                                if (variableRepeatCountTableList != null) {
                                    // The list passed in by the caller grows here. Prompts visited
                                    // later in the walk can then match the new reference.
                                    variableRepeatCountTableList.add(index
                                            .getReference());
                                }
                                formController.d().f()
                                        .triggerAllChildInNew(tempNewRepeat);
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 5:  newRepeat "
                                                + caption.d());
                                if (!bNew) {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, true, true);
                                } else {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, false, false);
                                }
                            }
                        } else if (AppUtils.getInstance().isUseCheckList(index,
                                formEntryController)) {

                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN for repeatable: "
                                            + index);
                            boolean filled = fillCheckListData(formController,
                                    index);
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN for repeatable: tmpCheck 2: "
                                            + filled);
                            if (!bNew && filled) {
                                tmpCheck = true;
                            }

                        } else if (formEntryController.a(index)
                                && caption.e() == 0) {

                            if (!AppUtils.getInstance().isVariableRepeatCount(
                                    index, formEntryController)) {
                                TreeElement tempNewRepeat = formController
                                        .g(index);
                                formController.d().f()
                                        .triggerAllChildInNew(tempNewRepeat);
                                LookupUtils.fillDefaultLookup(
                                        (Activity) this.activity,
                                        formController, index, false, false);
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 4:  newRepeat "
                                                + caption.d());
                            }
                        }
                    } else {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN 4: not create due to relevant FALSE");
                        }
                    }
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cursor is closed after every walk, including failed ones. The field still holds the
        // closed cursor afterwards.
        if (this.cursor != null) {
            this.cursor.close();
        }
        formController.e(cacheIndex);
        // Extra checklist rows are created before the checklist questions are triggered, so the
        // trigger pass covers the new rows as well.
        if (tmpCheck) {
            createExtraRowForCheckList(formController);

            triggerFillCheckListQuestions(formController);
        }

        Log.i("FormLoaderTask", "createRepeatSectionN END");

    }

    /**
     * Removes every existing repeat whose generic reference is in the list. It returns that count
     * plus the number of listed prompts whose multiplicity is 0. After an error, the count covers
     * only what was reached.
     */
    public final int deleteRepeatTables(FormEntryController formController,
            Vector variableRepeatCountTableList) {

        Log.i("FormLoaderTask", "deleteAllTables bCheckRelevant:false");
        Date startTime = new Date();
        FormEntryModel formEntryModel = formController.a;
        // The walk starts from the model's b, which is read right after jumping to the beginning
        // of the form.
        formController.e(FormIndex.createBeginningOfFormIndex());
        FormIndex index = formEntryModel.b;
        int count = 0;
        try {
            ConditionHandler condition = new ConditionHandler();
            do {
                FormDef formDef = formEntryModel.a;
                if (AppConstants.useIncrementCondition) {
                    index = formDef.incrementIndexByCondition(index, condition);
                } else {
                    index = formDef.incrementIndex(index);
                }
                FormEntryCaption caption = formEntryModel.c(index);

                // event 16: an existing repeat
                if (formEntryModel.e(index) == 16) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask", "deleteAllTables "
                                + caption.d() + ", isIndexRelevant:"
                                + formEntryModel.p(index));
                    }
                    // Only the genericized reference is looked up, so list entries match only if
                    // they are in generic form.
                    if (variableRepeatCountTableList.contains(index
                            .getReference().genericize())) {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "deleteAllTables deleteRepeat "
                                            + caption.d());
                        }
                        // The index returned by c is stepped back one, so the loop's next
                        // increment lands on it again rather than past it.
                        index = formDef.decrementIndex(formController.c(index));
                        count++;
                    }
                } else if (formEntryModel.e(index) == 2
                        && variableRepeatCountTableList.contains(index
                                .getReference().genericize())
                        && caption.b.getElementMultiplicity() == 0) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask",
                                "deleteAllTables EVENT_PROMPT_NEW_REPEAT: "
                                        + caption.d());
                    }
                    count++;
                }
            } while (index.isInForm()
                    || FormIndex.createBeginningOfFormIndex().equals(index));
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "deleteAllTables OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "deleteAllTables StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("FormLoaderTask", "deleteAllTables count: " + count);
        // The elapsed time is measured in milliseconds from startTime and logged.
        com.obvovan.ptouch.sdk.printdemo.a.l(
                new Date().getTime() - startTime.getTime(), 1000.0F,
                android.device.a.q("ELAPSED TIME: ", "deleteAllTables", ": "),
                " second(s)", "ElapseTime");

        return count;
    }

}
