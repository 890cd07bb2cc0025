package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obvovan.ptouch.sdk.Paper;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.PdfPrint;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.DateTimeUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.GPSPoint;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.d_2;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.GeoPointActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements
        View.OnClickListener, FormEntryCallback, LocationListener {
    public MsgDialog msgDialog;
    public d_2 currentPrompt;
    public IAnswerData answerData;
    public int menuBarState;
    public View bottomMenuView;
    public PopupWindow popupWindow;
    public DebouncedClickListener formHelper;
    public final View.OnFocusChangeListener focusChangeListener;
    public BasePrint basePrint;
    public boolean isValueChanged;
    public final Hashtable elementTable;
    public boolean containsLocation;
    public final ArrayList itemList;
    public int itemIndex;
    public final Vector pendingItems;

    /**
     * Each call replaces msgDialog and basePrint with new objects; the Bluetooth adapter is set
     * before print() and the whole range from page 1 to the counted last page is sent.
     */
    public final void sendPdfToPrinter(String filePath) {
        msgDialog = new MsgDialog(this);
        MsgHandle msgHandle = new MsgHandle(this, msgDialog);
        basePrint = new PdfPrint(this, msgHandle, msgDialog);
        BluetoothAdapter btAdapter = enableBluetooth();

        basePrint.setBluetoothAdapter(btAdapter);
        ((PdfPrint) basePrint).setFiles(filePath);
        ((PdfPrint) basePrint).setNumberOfCopies(currentPrompt.f0());

        int pageCount = ((PdfPrint) basePrint).getPdfPages(filePath);
        Log.i(FormEntryTabletActivity.class.getSimpleName(), "sendPdfToPrinter file:" + filePath + ", " + pageCount + " page(s) ");
        ((PdfPrint) basePrint).setPrintPage(1, pageCount);

        basePrint.print();
    }

    /**
     * Returns null when the printer reports no paper or when any step throws, so callers must
     * handle null. The local dialog shadows the field, and basePrint is left untouched.
     */
    public final Paper getPaper2(d_2 formEntryPrompt) {
        Paper result = null;
        try {
            MsgDialog msgDialog = new MsgDialog(this);
            MsgHandle msgHandle = new MsgHandle(this, msgDialog);
            ImagePrint printBitmap = new ImagePrint(this, msgHandle, msgDialog);
            String binFile = getBinFile(formEntryPrompt);
            printBitmap.setBinFile(binFile);
            printBitmap.setPrinterInfo();
            result = printBitmap.getPrinter().getPaper();
             if (result != null) {
                 Log.i(FormEntryTabletActivity.class.getSimpleName(), "getPaper binFile: " + binFile
                         + ", printerModel:" + printBitmap.getPrinterInfo().printerModel
                         + ", mPaperId:" + result.mPaperId
                         + ", mLabelType:" + (int) result.mLabelType
                         + ", mPaperName:" + result.mPaperName
                         + ", mPaperNameInch:" + result.mPaperNameInch

                         + ", mPaperWidth:" + result.mPaperWidth
                         + ", mPaperHeight:" + result.mPaperHeight
                         + ", mPaperWidthDot:" + result.mPaperWidthDot
                         + ", mPaperHeightDot:" + result.mPaperHeightDot


                         + ", mImageAreaWidthDot:" + result.mImageAreaWidthDot
                         + ", mImageAreaHeightDot:" + result.mImageAreaHeightDot
                         + ", mPhysicalOffsetXDot:" + result.mPhysicalOffsetXDot
                         + ", mPhysicalOffsetYDot:" + result.mPhysicalOffsetYDot
                         + ", mLabelWidth:" + result.mLabelWidth
                         + ", mLabelLength:" + result.mLabelLength


                         + ", mPinOffsetLeft:" + result.mPinOffsetLeft
                         + ", mPinOffsetRight:" + result.mPinOffsetRight);
             } else {
                 Log.i(FormEntryTabletActivity.class.getSimpleName(), "getPaper binFile: " + binFile
                         + ", printerModel:" + printBitmap.getPrinterInfo().printerModel
                         + ", paper null");
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The table maps each element to an answer saved earlier; rejecting restores that answer,
     * accepting keeps the current one.
     */
    public final void setAcceptedVarRepeatCount(boolean acceptValue) {
        for (TreeElement temple : (Set<TreeElement>) this.elementTable.keySet()) {
            temple.setAcceptedVarRepeatCount(acceptValue);
            if (!acceptValue) {
                temple.setValue((IAnswerData) this.elementTable.get(temple));
            }
            Log.i("FormEntryTabletActivity", "setAcceptedVariableRepeatCount ref:"
                    + temple.getRef());
        }
    }

    public void setCurrentView(View view) {
        B = view;
    }

    @Override
    public final void t3() {
        org.elrovex.form.api.c_2 model = this.x;
        // The state listener is detached on every call, before the answer comparison.
        model.a.formElmStateListener = null;
        // event 4: the current index points at a question
        if (model.e(model.b) == 4) {
            // isValueChanged is recomputed only when the index is on a question; otherwise the
            // previous value stays and is read by setAutoStampQuestions.
            isValueChanged = !FormEntryActivity.t(answerData, model.l(model.b).B(), true);
            if (isValueChanged && !a0) {
                w();
            }
        }
        p1.clear();
        Log.d("FormEntryTabletActivity", "unhandleFormElementState isValueChanged:" + isValueChanged);
    }

    public final void setAutoStampQuestions(int autoStampTriggerValue) {
        Log.i("FormEntryTabletActivity", "setAutoStampQuestions autoStampType:" + autoStampTriggerValue + ", curr Ref: " + x.b.getReference()
        + ", isValueChanged: " + isValueChanged + ", mAutoStampQuestionList: " + m1.size());
        containsLocation = false;
        if (m1.size() > 0 && isValueChanged) {
            Vector<TreeReference> geoPointList = new Vector<TreeReference>();

            // 0.0 means no error limit has been seen yet; the recursion relies on this to take the
            // first positive value.
            q1 = 0.0;
            r1 = 0.0;
            // The recursion gets a copy because stamping can add references to m1 while the list
            // is being walked, and iterating m1 itself would then fail; the copy also lets the
            // recursion compare m1 before and after.
            boolean bChanged = setAutoStampQuestionsRecur(autoStampTriggerValue, (Vector) m1.clone(), geoPointList);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions bContainsLocation:" + containsLocation);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions mGpsMinError: " + q1 + ", mGpsMaxError: " + r1);
            if (containsLocation) {
                // While a capture is running (s1), the pending list is kept so its result can
                // still fill those questions; the geopoints found in this pass are appended either
                // way.
                if (!s1) {
                    m1.clear();
                } else {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestions NOT CLEAR GEO-LIST list due to capturing");
                }
                for (TreeReference treeReference : geoPointList) {
                    m1.add(treeReference);
                }
                if (bChanged && !a0) {
                    showQuestionsInFullWidget();
                }
                // s1 is set before starting the capture so later calls keep the list; the result
                // arrives under request code 12 with r1 as the maximum error, which is 0 when none
                // was set.
                s1 = true;
                Log.i("FormEntryActivity", "triggerAutoStampGeoPointStart");
                Intent intent = new Intent(this, GeoPointActivity.class);
                intent.putExtra("maximum_error", r1);
                intent.putExtra("seconds_promt_user", 0.0);
                startActivityForResult(intent, 12);
            } else {
                if (o1 != null && o1.size() > 0) {
                    // This loop ends only if each l3() call removes an entry from o1.
                    while (o1.size() > 0) {
                        l3();
                    }
                }
                if (!s1) {
                    m1.clear();
                } else {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestions 2 NOT CLEAR GEO-LIST list due to capturing");
                }
                if (bChanged && !a0) {
                    showQuestionsInFullWidget();
                }
            }
        } else {
            // Nothing changed, so without a running capture all pending autostamp state is
            // dropped.
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions return due to value not changed bTriggerLocationAutoStamp:" + s1);
            if (!s1) {
                m1.clear();
                m2 = null;
                o1.clear();
            }
        }
    }

    @Override
    public final void u2(org.raltalor.collect.android.views.b_2 qView) {
        scrollToCurrentQuestion(qView, false);
    }

    /**
     * Returns null for a null or empty path and for any parse or lookup failure, so callers must
     * check the result.
     */
    public final TreeElement getTriggerNode(String triggerPath) {
        Log.i("FormEntryTabletActivity", "getTriggerNode: " + triggerPath);
        TreeElement triggerNode = null;
        if (triggerPath != null && !triggerPath.equals("")) {
            try {
                FormDef formDef = x.a;
                XPathPathExpr path = XPathReference.getPathExpr(triggerPath);
                Log.i("FormEntryTabletActivity", "getTriggerNode path: " + path.getReference());
                triggerNode = formDef.getInstance()
                    .getTemplatePath(path.getReference());
            } catch (Exception e) {
                e.printStackTrace();
                triggerNode = null;
            }
        }

        Log.i("FormEntryTabletActivity", "getTriggerNode value: " + triggerNode);
        return triggerNode;
    }

    /**
     * Returns true only if a date, time or date-time answer was written in this pass or a deeper
     * one. Geopoint references are collected into geoPointList, and containsLocation, q1 and r1
     * are updated as a side effect.
     */
    public final boolean setAutoStampQuestionsRecur(int type,
        Vector autoStampQuestionList, Vector geoPointList) {
        boolean bChanged = false;
        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur START autoStampType:" + type
                + ", curr Ref: " + x.b.getReference()
                + ", isValueChanged: " + isValueChanged
                + ", autoStampQuestionList: " + autoStampQuestionList.size());

        Vector oldAutoStampQuestions = (Vector) m1.clone();
        if (autoStampQuestionList.size() > 0 && isValueChanged) {
            FormDef formDef = x.a;
            String triggerPath = "";

            for (TreeReference questionRef : (Vector<TreeReference>) autoStampQuestionList) {
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur questionRef:" + questionRef);
                TreeElement elm = formDef.getInstance().resolveReference(questionRef);
                if (elm == null) {
                    Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur elm==null questionRef:" + questionRef);
                    continue;
                }

                triggerPath = elm.getAutoStampTriggerPath();
                TreeElement triggerNode = getTriggerNode(triggerPath);
                if (triggerNode == null) {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur node of triggerPath =null:" + triggerPath
                            + ", questionRef:" + questionRef);
                    continue;
                }

                // Evaluate the trigger path against the current question
                Log.i("FormEntryTabletActivity", "getTriggerValue: " + triggerPath);
                Object triggerAnswer = null;
                if (triggerPath != null && !triggerPath.equals("")) {
                    try {
                        FormDef triggerForm = x.a;
                        TreeElement currentElm = triggerForm.getInstance().resolveReference(x.b.getReference());
                        XPathPathExpr triggerExpr = XPathReference.getPathExpr(triggerPath);
                        EvaluationContext context = new EvaluationContext(triggerForm.exprEvalContext, x.b.getReference());
                        context.isConstraint = true;
                        context.candidateValue = currentElm != null ? currentElm.getValue() : null;
                        triggerAnswer = triggerExpr.eval(triggerForm.getInstance(), context);
                        Log.i("FormEntryTabletActivity", "getTriggerValue value: "
                                + (triggerAnswer == null ? null : triggerAnswer.getClass()));
                        // A path that evaluates to a nodeset yields the value of its first node;
                        // an empty nodeset is skipped below, and any evaluation error leaves
                        // triggerAnswer null, so the question is not stamped.
                        if (triggerAnswer instanceof Vector && ((Vector) triggerAnswer).size() > 0) {
                            TreeReference firstRef = (TreeReference) ((Vector) triggerAnswer).elementAt(0);
                            triggerAnswer = XPathPathExpr.getRefValue(x.a.getInstance(), firstRef);
                            Log.i("FormEntryTabletActivity", "getTriggerValue 2 value: "
                                    + (triggerAnswer == null ? null : triggerAnswer.getClass()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i("FormEntryTabletActivity", "getTriggerValue value: " + triggerAnswer);

                if (triggerAnswer instanceof Vector) {
                    if (((Vector) triggerAnswer).size() == 0) {
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue triggerAnswer.size = 0 of triggerPath:" + triggerPath);
                        continue;
                    }
                }

                XPathPathExpr xPathTriggerPath = XPathReference.getPathExpr(triggerPath);
                // The trigger path is contextualized against the question, so inside a repeat it
                // points at the sibling in the same row rather than the first row.
                TreeReference namedRef = xPathTriggerPath.getReference().contextualize(questionRef);
                TreeReference sameRowsSibiling = namedRef;
                if (sameRowsSibiling.getParentRef().equals(questionRef.getParentRef())) {
                    // if in same row, take the answer of the sibling in that row
                    TreeElement sibilingElm = formDef.getInstance().resolveReference(sameRowsSibiling);
                    if (sibilingElm == null) {
                        // When the contextualized reference does not resolve, the first node of
                        // its expansion is used instead; with no nodes the question is skipped.
                        Vector nodeSetRefs = formDef.getInstance().expandReference(sameRowsSibiling);
                        if (nodeSetRefs.size() > 0) {
                            sibilingElm = formDef.getInstance().resolveReference((TreeReference) nodeSetRefs.get(0));
                            Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue get(0) of targetRef:" + sameRowsSibiling);
                        } else {
                            Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue elm null of targetRef:" + sameRowsSibiling);
                            continue;
                        }
                    }

                    //Skip Field that is reset
                    if(sibilingElm.isResetExisted()) {
                        Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue isResetExisted targetRef:" + sameRowsSibiling);
                        continue;
                    } else {
                        triggerAnswer = sibilingElm.getValue();
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur in same row:" + sameRowsSibiling.getParentRef()
                                + ", triggerAnswer:" + triggerAnswer);
                    }
                }

                // An email report with no content counts as no answer.
                boolean isEmptyEmailData = (triggerAnswer instanceof EmailReportData) ? (((EmailReportData) triggerAnswer).isNull()) : false;
                TreeReference ref = x.b.getReference();
                // An action trigger has no usable answer, so it fires only when the current
                // question's generic reference equals the trigger path, that is, when the action
                // itself was just used.
                boolean isAction = (getTriggerNode(triggerPath).isRetrieve()
                        || getTriggerNode(triggerPath).dataType == 23
                        || getTriggerNode(triggerPath).dataType == 19);
                // data type 10: geopoint
                if(elm.dataType == 10 && elm.getValue() != null && elm.getValue().getDisplayText().equals(GPSPoint.GEOPOINT_LAST_LOC.getDisplayText())) {
                    // A stamped last known location counts as no value
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur set value null due to GEOPOINT_LAST_LOC");
                    // The geopoint is copied before its value is cleared, so the stored last known
                    // location stays in the instance and only the local copy is treated as empty,
                    // which lets it be stamped again.
                    elm = elm.deepCopy(false);
                    elm.setValue(null);
                }
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur questionRef:" + questionRef
                        + ", elm.getValue():" + elm.getValue()
                        + ", triggerPath:" + triggerPath
                        + ", ref.genericize:" + ref.genericize().toString()
                        + ", triggerAnswer:" + triggerAnswer
                        + ", isEmptyEmailData:" + isEmptyEmailData
                        + ", isAction:" + isAction
                        + ", elm.getAutoStampTrigger():" + elm.getAutoStampTrigger()
                        + ", elm.isAllowEditAutostamp():" + elm.isAllowEdit());
                // The trigger mask must contain every bit of type, e.g. trigger 3 with type 2
                // gives 3 & 2 = 2 and matches, while trigger 1 gives 0 and does not; the question
                // must also be empty or editable.
                if ((elm.getAutoStampTrigger() & type) == type
                        && (elm.getValue() == null || elm.isAllowEdit())
                        && (triggerAnswer != null && !triggerAnswer.toString().equals("") && !isEmptyEmailData && !isAction
                        || isAction && ref.genericize().toString().equals(triggerPath))) {
                    Date now = new Date();
                    // The stamp is the current time rounded by the question's minute interval and
                    // rounding mode.
                    Date stampDate = DateTimeUtils.roundTime(elm.getMinuteInterval(), elm.getRounding(), now);
                    int dataType = elm.dataType;
                    if (dataType == 4) {
                        // date
                        formDef.setValue(new DateData(stampDate), questionRef);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_DATE questionRef:" + questionRef
                                + "=" + stampDate);
                    } else if (dataType == 6) {
                        // date and time
                        formDef.setValue(new DateTimeData(stampDate), questionRef);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_DATE_TIME questionRef:"
                                + questionRef + "=" + stampDate);
                    } else if (dataType == 5) {
                        // time only: reset the date part to the epoch day
                        stampDate.setYear(1970 - DateUtils.YEARSHIFT);
                        stampDate.setMonth(0);
                        stampDate.setDate(1);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_TIME questionRef:" + questionRef
                                + "=" + stampDate);
                        formDef.setValue(new TimeData(stampDate), questionRef);
                    } else {
                        // Geopoints get no value here; the reference is queued for the GPS
                        // capture, and the tightest positive limits are kept, e.g. max errors 50
                        // and 20 give 20, while 0 means no limit was set yet.
                        if (dataType == 10) {
                            // geopoint: collected later by the GPS capture
                            containsLocation = true;
                            geoPointList.add(questionRef);
                            double gpsMinError = elm.gpsMinError;
                            if (gpsMinError > 0.0) {
                                if (q1 == 0.0) {
                                    q1 = gpsMinError;
                                } else {
                                    q1 = Math.min(q1, gpsMinError);
                                }
                            }
                            if (elm.getGpsMaxError() > 0.0) {
                                if (r1 == 0.0) {
                                    r1 = elm.getGpsMaxError();
                                } else {
                                    r1 = Math.min(r1, elm.getGpsMaxError());
                                }
                            }
                            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur DATATYPE_GEOPOINT questionRef:" + questionRef
                                    + ", mGpsMaxError:" + r1 + ", mGpsMinError:" + q1);
                        }
                        // This continue also skips unknown data types, so only date, time and
                        // date-time stamps set bChanged.
                        continue;
                    }
                    bChanged = true;
                }
            }
            // With no positive minimum error on any queued geopoint, 100 is used.
            if (q1 <= 0.0) {
                q1 = 100.0;
            }
            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur bContainsLocation:" + containsLocation);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur mGpsMinError: " + q1 + ", mGpsMaxError: " + r1);
        }

        // questions added to the list while stamping are handled in another pass
        Vector addedQuestions = new Vector<>();
        for (TreeReference questionRef : (Vector<TreeReference>) m1) {
            if (!oldAutoStampQuestions.contains(questionRef)) {
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur add dif:" + questionRef);
                addedQuestions.add(questionRef);
            }
        }
        // Each pass snapshots m1 at its start, so a deeper pass handles only references added
        // after that snapshot; the recursion ends on a pass that adds nothing new.
        if (addedQuestions.size() > 0) {
            bChanged |= setAutoStampQuestionsRecur(type, addedQuestions, geoPointList);
        }
        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur END bChanged:" + bChanged);
        return bChanged;
    }

    /**
     * Returns the index of the first child whose form index is at or after formIdx; repeat views
     * are compared by getFormIndexForPosition and skipped when that is null.
     */
    public final int getViewPositionByFormIndex(FormIndex formIdx) {
        LinearLayout mQuestionView = (LinearLayout) findViewById(R.id.full_widget_container);
        Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex formIdx: " + formIdx);
        int pos = 0;
        for (int i = 0; i < mQuestionView.getChildCount(); i++) {
            View fd = mQuestionView.getChildAt(i);
            if (fd instanceof TabletQuestionView
                    && ((TabletQuestionView) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof FixedTableQuesionView
                    && ((FixedTableQuesionView) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof org.raltalor.collect.android.widgets.F_2
                    && ((org.raltalor.collect.android.widgets.F_2) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof TabletRepeatQuestionView) {
                TabletRepeatQuestionView tb = (TabletRepeatQuestionView) fd;
                FormIndex idx = tb.getFormIndexForPosition();
                if (idx == null || idx.compareTo(formIdx) < 0) {
                    continue;
                } else {
                    Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex TabletRepeatQuesionView: idx:" + idx);
                    pos = i;
                    break;
                }
            }
        }
        // When no child qualifies, pos stays 0 and becomes the child count, an append position.
        if (pos == 0) {
            pos = mQuestionView.getChildCount();
        }
        Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex pos: " + pos + ", count: " + mQuestionView.getChildCount());
        return pos;
    }

    public final void setClearQuoteDestinations(Intent intent) {
        Log.i("FormEntryTabletActivity", "setCleartQuoteDestinations");
        // A null intent does nothing.
        if (null != intent) {
            d_2 formPrompt = this.x2;
            String returnRegistrationNumber = intent.getStringExtra("registrationNumber");
            String message = intent.getStringExtra("msg");
            String quoteID = intent.getStringExtra("quoteId");
            String editPageURL = intent.getStringExtra("publicDetailsPageUrl");
            FormIndex curFormIndex = this.x2.b;
            FormDef formDef = x.a;
            // The current element state is handled before the returned values are written, and
            // t3() runs only after them so its comparison sees the new answers.
            handleFormElementState();
            TreeElement promptElement = formPrompt.e;

            // A missing extra is passed on as null.
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.RegistrationNumRet),
                returnRegistrationNumber);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.Message), message);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.QuoteID),
                quoteID);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.PublicDetailsPageURL),
                editPageURL);

            N1();
            showQuestionsInFullWidget();
            // Forced to true so the type 2 autostamp runs for the answers just written, whatever
            // the last comparison found.
            isValueChanged = true;
            setAutoStampQuestions(2);

            t3();
            triggerJumpToOnSaving(true);
        }
    }
}
