package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.upload.ResultCallback;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;

import externalizable.DeserializationException;
import externalizable.ExtWrapBase;
import externalizable.ExternalizationContext;

/**
 * Background task holding the form path and title, the callback that receives results, and the
 * elements whose triggerables are re-fired after a change. The helper methods below each walk the
 * whole form by FormIndex.
 */
public final class FormLoaderTask extends  AsyncTask {
    /**
     * Read by triggerFillCheckListQuestions as the set of template elements to re-trigger.
     * Matching uses Vector.contains, so equals decides membership. The field is final, so callers
     * fill or clear it in place.
     */
    public final Vector changedElements=new Vector();
    public String formPath;

    public String formTitle = "";
    public ResultCallback activity;

    /**
     * Collects changed elements from the root, gathers the checklist refs their triggers reach,
     * counts matching positions in the form, and calls processForm(…, false) only when at least
     * one matched.
     */
    public final void deleteAllCheckListSection(org.elrovex.form.api.b_2 formController) {
        Vector checklistRefs = new Vector();
        org.elrovex.form.api.c_2 formModel = formController.a;

        Log.i("FormLoaderTask", "getNeededRefreshChecklist START size: "+checklistRefs.size());

        Vector elementsChangedFrom = new Vector();

        //전체 체크해야되는 사항은 하나라도 변경이 된 사항이 있으니 Root에서 부터 조사
        TreeElement rootElement = formModel.a.getInstance().getRoot();
        formModel.a.countElementChanged(rootElement, elementsChangedFrom, false);

        //refresh 같은 것을 사용하는 체크리스트 부분 구간을 구하기 위해 해당 구간을 벡터로 가져옴
        for(Iterator it = elementsChangedFrom.iterator(); it.hasNext();){
            TreeElement te = (TreeElement)it.next();
            TreeReference ref = te.getRef();

            // Appends into the same checklistRefs on every pass, so refs from all changed elements
            // accumulate.
            formModel.a.getChecklistTableTriggerByRef(ref, checklistRefs);
        }

        Log.i("FormLoaderTask", "getNeededRefreshChecklist END size: "+checklistRefs.size());

        Log.i("FormLoaderTask", "refreshCheckList size:"+checklistRefs.size());

        //체크리스트만 여기서 처리
        if(checklistRefs.size() > 0){
            Log.i("FormLoaderTask", "deleteAllCheckListSection checklistList:"+checklistRefs + ", bCheckRelevant:"+false);

            int count = 0;
            if (checklistRefs.size() == 0) {
                count = 0;
            } else {
                Date s = new Date();

                formModel = formController.a;
                FormIndex index = FormIndex.createBeginningOfFormIndex();
                try {
                    IFilterIndex filter = new IFilterIndex() {
                        @Override
                        public boolean isTarget(FormIndex index) {
                            return true;
                        }
                    };
                    count = 0;
                    // The loop also continues while index still equals the beginning-of-form
                    // index, so a walk that starts before the first element does not stop at once.
                    do {
                        //받은 인덱스를 기준으로 첫번째의 의미를 가지는 즉 처음 인덱스를 찾는 함수
                        index = formModel.a.incrementIndexByCondition(index, filter);

                        org.elrovex.form.api.a fec = formModel.c(index);

                        if (formModel.e(index) == 16) {

                            // genericize drops repeat multiplicities, so any instance of a repeat
                            // matches the generic ref collected from the triggers above.
                            if ((checklistRefs.contains(index.getReference().genericize()))) {
                                //체크리스트라면
                                FormIndex temp = formController.c(index);
                                index = formModel.a.decrementIndex(temp);

                                count++;
                            }
                        } else if (formModel.e(index) == 2) {
                            if (checklistRefs.contains(index.getReference().genericize())) {
                                // Only the instance at multiplicity 0 counts, so a repeated
                                // section adds one to count, not one per instance.
                                if (fec.b.getElementMultiplicity() == 0) {
                                    count++;
                                }
                            }
                        }

                    } while (index.isInForm() || FormIndex.createBeginningOfFormIndex().equals(index));

                } catch (OutOfMemoryError e) {
                    Log.i("FormLoaderTask", "deleteAllCheckListSection OutOfMemoryError");
                } catch (StackOverflowError error) {
                    error.printStackTrace();
                    Log.i("FormLoaderTask", "deleteAllCheckListSection StackOverflowError");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("FormLoaderTask", "deleteAllCheckListSection count: " + count);

                Date e = new Date();
                // diff is in milliseconds, for example 2500 for a walk of two and a half seconds.
                long diff = e.getTime() - s.getTime();
                com.obvovan.ptouch.sdk.printdemo.a.l(diff, 1000.0F,
                        android.device.a.q("ELAPSED TIME: ", "deleteAllCheckListSection", ": "), " second(s)",
                        "ElapseTime");
            }

            if (count > 0) {
                processForm(formController,false);
            }
        }
    }


    public final void loadFormTriggerables(String formPath, org.elrovex.form.api.b_2 controller) {
        FormDef f = controller.a.a;
        // formPath must contain a dot, or substring throws before the try is reached. For example,
        // "forms/a.xml" gives "forms/a".
        String xformsPath = formPath.substring(0, formPath.lastIndexOf("."));
        String filepath = android.device.a.f(xformsPath, "_triggerables.formdef");
        File file = new File(filepath);

        boolean ret = false;
        try {
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                DataInputStream dis;
                // The reading stream must match how the file was written: decrypting when the key
                // file flag is set, plain otherwise.
                if (KeyStoreCrypto.keyFileFlag == true) {
                    dis = new DataInputStream(KeyStoreCrypto.getInstance().openDecryptStream(is));
                }
                else {
                    dis = new DataInputStream(is);
                }

                Vector conditions = new Vector();
                if (ExtWrapBase.class.isAssignableFrom(Condition.class))
                    throw new IllegalArgumentException("ExtWrapBase can only contain base types");
                ExternalizationContext ec = com.google.firebase.b_2.k();
                // The file holds two count-prefixed lists: Conditions first, then Recalculates.
                // The reads must keep this order.
                long size = com.google.firebase.b_2.u(dis);
                for (int i = 0; i < size; i++) {
                    conditions.addElement(com.google.firebase.b_2.r(dis, Condition.class, ec));
                }

                for (Enumeration en = conditions.elements(); en.hasMoreElements(); ) {
                    // Each Condition is evaluated against its contextRef as soon as it is added,
                    // one at a time in file order.
                    Triggerable cal = (Condition) en.nextElement();
                    f.addTriggerable(cal);
                    Log.i("FormLoaderTask", "importTriggerables evaluateTriggerable " + cal.getTargets() + ", " + ((XPathConditional) cal.expr).getExpr());
                    f.evaluateTriggerable(cal, cal.contextRef);
                }

                Vector duplicateChecks = new Vector();
                if (ExtWrapBase.class.isAssignableFrom(Recalculate.class))
                    throw new IllegalArgumentException("ExtWrapBase can only contain base types");
                ec = com.google.firebase.b_2.k();
                size = com.google.firebase.b_2.u(dis);
                for (int i = 0; i < size; i++) {
                    duplicateChecks.addElement(com.google.firebase.b_2.r(dis, Recalculate.class, ec));
                }

                for (Enumeration en = duplicateChecks.elements(); en.hasMoreElements(); ) {
                    Triggerable cal = (Recalculate) en.nextElement();
                    Triggerable cal2 = (Recalculate) f.addTriggerable(cal);
                    Log.i("FormLoaderTask", "importTriggerables cal " + cal + ", cal2:" + cal2);

                    // addTriggerable can return a different, already stored instance. That
                    // instance then takes the targets read from the file.
                    if (cal != cal2) {
                        cal2.targets = cal.targets;
                    }
                }

                dis.close();
                // ret becomes true only when the file existed and both lists were read without
                // exception. In every other case the fallback below runs.
                ret = true;
            }

            Log.i("FormLoaderTask", "importTriggerables filename:" + xformsPath + ", ret " + ret);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DeserializationException e) {
            e.printStackTrace();
        }

        if (ret == false) {
            org.elrovex.form.api.c_2 model = controller.a;
            // The position before the walk is saved here and handed back to e in the finally
            // block, even when the walk throws.
            FormIndex currentIndex = model.b;
            FormDef def = model.a;

            try {
                Vector xplist = new Vector();
                Vector etlist = new Vector();

                Log.i("FormLoaderTask", "requestAutoNumberOnDevice " + model.a.autoNumOnDeviceJson);
                controller.e(FormIndex.createBeginningOfFormIndex());
                IFilterIndex filter = new IFilterIndex() {
                    @Override
                    public boolean isTarget(FormIndex index) {
                        return true;
                    }
                };

                FormIndex ix = model.b;

                // The form key is set before the index walk so the walk runs with it in place.
                def.setFormKey(getFormKey(formPath));

                def.incrementIndexByCondition(ix, filter);

                for (Iterator it = etlist.iterator(); it.hasNext(); ) {
                    Triggerable triggerable = (Triggerable)it.next();
                    if (triggerable.expr instanceof XPathConditional &&
                            XPathExpression.findFunction(((XPathConditional)triggerable.expr).getExpr()
                                    , new String[]{"autoNumOnDevice", "autoNumOnDeviceSaveComplete"})) {
                        Iterator nit = triggerable.getTargets().iterator();
                        String dataNames = "";
                        String autoCollects = "";
                        while (nit.hasNext()) {
                            TreeReference ref = (TreeReference)nit.next();
                            dataNames = dataNames + (dataNames.equals("") ? "" : ",") + ref.getNameLast();
                            TreeElement tempElement = def.getInstance().getTemplatePath(ref);
                            autoCollects = autoCollects + (autoCollects.equals("") ? "" : ",") + tempElement.isEnableAsCollect();
                        }
                        // The placeholders take comma-joined values in target order. For targets
                        // /data/a and /data/b with collect flags true and false, DATANAMES becomes
                        // "a,b" and AUTOCOLLECTS becomes "true,false".
                        String expr = ((XPathConditional)triggerable.expr).xpath.replace("DATANAMES", dataNames);
                        expr = expr.replace("AUTOCOLLECTS", autoCollects);
                        triggerable.expr = new XPathConditional(expr);
                        Log.i("FormLoaderTask", "requestAutoNumberOnDevice COMBINED calculate " + expr + ", " + triggerable);
                    }
                }

                // The state listener is attached only while the xplist triggers run, and only for
                // the tablet activity.
                if ( activity instanceof  FormEntryTabletActivity) {
                    def.formElmStateListener = ((FormEntryTabletActivity) activity).stateListener;
                }

                for (Iterator it = xplist.iterator(); it.hasNext(); ) {
                    TreeReference targetRef = (TreeReference)it.next();
                    Log.i("FormLoaderTask", "requestAutoNumberOnDevice FORM_OPEN triggerTriggerables ref:" + targetRef);
                    def.triggerTriggerables(targetRef);
                }
                def.formElmStateListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                controller.e(currentIndex);
            }
        }

        Log.d("FormLoaderTask", "requestAutoNumberOnDevice END");
    }

    /**
     * Set the listener for waiting on the data load; a null listener cancels the task.
     */
    public final void setFormLoaderListener(ResultCallback activity) {
        // Synchronized so that setting and cancelling are seen together. A null listener cancels
        // with interruption allowed.
        synchronized (this) {
            this.activity = activity;
            if (activity == null) {
                Log.i("FormLoaderTask", "setFormLoaderListener cancel");
                // formLoaderListener에 NULL이 설정될 때 FormLoaderTask는 실행 종료
                AppUtils.logCancelled("setFormLoaderListener");
                cancel(true);
            }
        }
    }

    /**
     * Clears the triggerable sorts, walks every index, then rebuilds the sorts. If the walk
     * throws, setTriggerableSorts is skipped and the sorts stay cleared.
     */
    public final void sortTriggerables(org.elrovex.form.api.b_2 formController) {
        Log.i("FormLoaderTask", "sortTriggerable");

        org.elrovex.form.api.c_2 formModel = formController.a;
        FormIndex currentIndex = formModel.b;
        formController.e(FormIndex.createBeginningOfFormIndex());
        IFilterIndex filter = new IFilterIndex() {
            @Override
            public boolean isTarget(FormIndex index) {
                return true;
            }
        };

        FormDef formDef = formModel.a;
        formDef.clearTriggerableSorts();
        FormIndex index = formModel.b;

        try {
            do {
                index = formDef.incrementIndexByCondition(index, filter);
            } while (index.isInForm());
            formDef.setTriggerableSorts();
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "sortTriggerable OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "sortTriggerable StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catches, so the saved position is passed back whether or not the walk
        // succeeded.
        formController.e(currentIndex);
    }

    /**
     * Walks every index with an accept-all filter. The work is whatever the index walk itself
     * performs, and the position is passed back afterwards.
     */
    public final void triggerRequiredCondition(org.elrovex.form.api.b_2 formController) {
        Log.i("FormLoaderTask", "triggerRequiredCondition");

        org.elrovex.form.api.c_2 formModel = formController.a;
        FormIndex currentIndex = formModel.b;
        formController.e(FormIndex.createBeginningOfFormIndex());
        IFilterIndex filter = new IFilterIndex() {
            @Override
            public boolean isTarget(FormIndex index) {
                return true;
            }
        };

        FormIndex index = formModel.b;

        try {
            do {
                index = formModel.a.incrementIndexByCondition(index, filter);
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerRequiredCondition OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "triggerRequiredCondition StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        formController.e(currentIndex);
    }

    /**
     * Re-fires triggerables for elements in changedElements. The release build uses one filtered
     * increment, other builds step through the form element by element.
     */
    public final void triggerFillCheckListQuestions(org.elrovex.form.api.b_2 formController) {
        ElapsedTimer elapsedTimer = new ElapsedTimer("triggerFillCheckListQuestions");
        Vector populateTreeElement = this.changedElements;
        Log.i("FormLoaderTask", "triggerFillCheckListQuestions populateTreeElement.size(); " + populateTreeElement.size());

        org.elrovex.form.api.c_2 formModel = formController.a;
        FormIndex currentIndex = formModel.b;

        try {
            if (AppConstants.isRelease) {
                IFilterIndex filter = new IFilterIndex() {
                    @Override
                    public boolean isTarget(FormIndex index) {
                        // The filter returns true only when the resolved template is in
                        // changedElements. Null references are rejected.
                        TreeReference reference = formModel.a.getChildInstanceRef(index);
                        if(reference != null) {
                            TreeElement template = formModel.a.getInstance().resolveReference(reference);
                            if (populateTreeElement.contains(template)) {
                                Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables ref:" + reference.toString());
                                return true;
                            }
                        }
                        return false;
                    }
                };
                // A single call starting from the saved index.
                formModel.a.incrementIndexByCondition(currentIndex, filter);
            }
            else {
                FormDef def = formModel.a;

                formController.e(FormIndex.createBeginningOfFormIndex());
                formController.j(true);

                // 1 marks the end of the form
                while (formModel.e(formModel.b) != 1) {
                    FormIndex currentIndex2 = formModel.b;
                    TreeReference reference = def.getChildInstanceRef(currentIndex2);
                    TreeElement template = def.getInstance().resolveReference(reference);

                    // The template is compared with equals against the changed elements, and
                    // triggering uses the instance reference, not the template.
                    if ( populateTreeElement.contains(template) ) {
                        Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables name: " + template.getName());

                        def.triggerTriggerables(reference);
                    }

                    formController.j(true);
                }
            }


        } catch (OutOfMemoryError e) {

            Log.i("FormLoaderTask", "triggerFillCheckListQuestions OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "triggerFillCheckListQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The saved position is passed back whichever branch ran and even after a caught error.
        formController.e(currentIndex);
        elapsedTimer.logElapsed();
    }
}
