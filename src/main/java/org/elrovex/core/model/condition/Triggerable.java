/*
 * Implements form actions that run when node data changes: an expression is evaluated through the
 * abstract eval and its result is written to every node the targets expand to through the abstract
 * per-node apply. The main apply chooses a branch by the result's type, the target template's
 * flags and the function names the expression calls (autoStamp, isRowNotEmpty, fillInterPod,
 * receivedText, if, fillLUDestination, autoNumOnDevice, filterCond, parseCount). Many branches
 * then cascade through FormDef.triggerTriggerables or triggerTriggerablesLU. setEnabled adds this
 * instance to, or removes it from, FormDef's triggerIndex or triggerIndexLU, keyed by the trigger
 * references that getTriggers anchors to contextRef. Private helpers fill lookup tables into
 * repeat rows and match source rows to destination rows by their __AutoID columns, sharing two
 * column-index tables that each apply call creates. readExternal and writeExternal must keep the
 * same field order.
 */
package org.elrovex.core.model.condition;

import android.util.Base64;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.LookupUtils.DestinationValue;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.widgets.PODWidget;

import externalizable.ClassWrapper;
import externalizable.ExtUtil;
import externalizable.DeserializationException;
import externalizable.ExternalizationContext;
import externalizable.Externalizable;
import externalizable.ListWrapper;
import externalizable.TaggedWrapper;

import xpath.TypeMismatchException;

/**
 * See Condition and Recalculate classes for details on implementation of the XForm required actions of the same name
 *
 * A triggerable is an action that is triggered by the modification of a node's data
 * value. These actions will update facts about the form, and can include sub-triggers
 * that cascade through other triggerable actions
 *
 */

public abstract class Triggerable implements Externalizable {

    /**
     * The node that is acted upon
     */
    public Vector targets; // TreeReferences
    /**
     * Subclasses evaluate this in eval. Its trigger references, anchored by getTriggers, are the
     * keys setEnabled registers under, and equals compares it. apply also looks inside it for
     * function names to pick a branch.
     */
    public IConditionExpr expr; // the conditional expression
    /**
     * The context node relative to which the trigger expressions should be evaluated.
     */
    public TreeReference contextRef;
    /**
     * Changed only by setEnabled and readExternal. apply turns it off after an autoNumOnDevice
     * pass, which also takes this instance out of the trigger index.
     */
    protected boolean bEnabled = true;
    /**
     * Pipe-separated path expressions read by setPlaceHolderName. When null or empty, a
     * receivedText result sets no attributes.
     */
    public String placeHolderName;

    /**
     * Serialization Only!
     */
    public Triggerable() {
        // for externalizable.
    }

    /**
     * @param expr              The expression for this triggerable operation.
     * @param contextRef        The context node relative to which the
     *                          trigger expressions should be evaluated.
     */
    public Triggerable(IConditionExpr expr, TreeReference contextRef) {
        this.expr = expr;
        this.contextRef = contextRef;
        // Targets start empty and are filled through addTarget, which skips references already
        // held.
        targets = new Vector<>();
    }

    /*
     * Does this actions trigger cascading effects (indicated loops should be removed).
     */
    public abstract boolean canCascade();

    /**
     * Evaluates the expression and applies the result to every node the targets expand to.
     *
     * @param instance The data model to be updated.
     * @param ec       The evaluation context.
     * @param def      The form definition.
     */
    public void apply(FormInstance instance, EvaluationContext ec, FormDef def) {
        // The expression is evaluated once, before any target is visited. Later branches that
        // reassign result (isRowNotEmpty, the TimeData case under if) change it for every node and
        // target visited after that point, because result lives outside both loops.
        Object result = eval(instance, ec);
        // Column-position caches used only by the fillInterPod branch and created again on each
        // apply call. PODColumnIndex maps a tag such as __AutoID to its child index in a source
        // row. PODDeliveredIndex maps the destination's last name plus a tag to the child index in
        // a destination row. It also holds name+"256" and name+"128" counts, which mark the two
        // merge passes as done for later nodes of the same call.
        Hashtable<String, Integer> PODDeliveredIndex = new Hashtable<String, Integer>();
        Hashtable<String, Integer> PODColumnIndex = new Hashtable<String, Integer>();
        System.out.println("apply: " + ec.getContextRef() + ", result: " + result + ",targets:" + targets);
        // References listed here are removed from targets only after the loop, so the vector being
        // indexed does not shrink while it is walked.
        Vector<TreeReference> removedTargets = new Vector<TreeReference>();

        for (int i = 0; i < targets.size(); i++) {
            TreeReference targetRef = (TreeReference) targets.elementAt(i);
            String answer = "";

            // targets outside the form data are variables
            if (!targetRef.toString().contains("/data/")) {
                // Only a user variable that exists is set; otherwise the code logs and falls
                // through, treating the reference as a form node.
                if (CustomLayoutUtils.getInstance().getUserVariable(def.appContext, targetRef.toString()) != null) {
                    String oldValue = CustomLayoutUtils.getUserVariableValue(def.appContext, targetRef.toString());
                    if (result instanceof Hashtable) {
                        // A Hashtable result must hold an IAnswerData under this exact target
                        // reference. A result that is neither a Hashtable nor a String leaves
                        // answer as the empty string.
                        answer = ((IAnswerData) ((Hashtable) result).get(targetRef)).getDisplayText();
                    } else if (result instanceof String) {
                        answer = (String) result;
                    }
                    CustomLayoutUtils.getInstance().updateUserVariable(def.appContext, targetRef.toString(), answer);
                    // Dependents of the variable fire only when its text actually changed. The
                    // root model's isSaving flag is true only for the length of that cascade and
                    // is lowered right after it.
                    if (!oldValue.equals(answer)) {
                        System.out.println("apply set variable: " + targets.elementAt(i) + ", answer:" + answer + ", old:" + oldValue);
                        def.getInstance().getRoot().model.isSaving = true;
                        def.triggerTriggerables(targetRef);
                        def.getInstance().getRoot().model.isSaving = false;
                    } else {
                        System.out.println("not apply set variable: " + targets.elementAt(i) + ", answer:" + answer + ", old:" + oldValue);
                    }
                    continue;
                }
                System.out.println("not apply set variable due to variable not exist or not editable: " + targets.elementAt(i));
            }

            // The target is first resolved against the evaluation context and then expanded into
            // the concrete references it matches in the instance. Each expanded reference is
            // processed independently below.
            TreeReference destRef = ((TreeReference) targets.elementAt(i)).contextualize(ec.getContextRef());
            Vector destRefs = instance.expandReference(destRef);
            System.out.println("apply destRef: " + destRef + ", v:" + destRefs);

            for (int j = 0; j < destRefs.size(); j++) {
                TreeReference affectedRef = (TreeReference) destRefs.elementAt(j);

                // A node with a remembered value is kept for every kind of triggerable except
                // Condition, so only a Condition acts on it here.
                if (instance.resolveReference(affectedRef).hasRememberValue() && !(this instanceof Condition)) {
                    System.out.println("apply continue due to NOT Condition and existed remember destRef: " + destRef);
                    continue;
                }

                // The template supplies the display flags, decimal places, calculate path and name
                // that decide the branch below.
                TreeElement template = instance.getTemplatePath(affectedRef);

                // A numeric calculate result (not NaN) is rounded before it is stored. Percent and
                // hour-minute display keep 100 fraction digits. Otherwise at most decPlace digits
                // are kept, and when decPlace is null the minimum of 6 also raises the maximum to
                // 6. With decPlace 2, for example, 7.125 becomes 7.13 under HALF_UP and 7.12 under
                // DOWN.
                if (result instanceof Double && !Double.isNaN(((Double) result).doubleValue()) && template != null && template.bCalculate) {
                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
                    if (template.bShowAsHM) {
                        nf.setMaximumFractionDigits(100);
                        nf.setMinimumFractionDigits(100);
                    } else if (template.isPercent()) {
                        nf.setMaximumFractionDigits(100);
                        nf.setMinimumFractionDigits(100);
                    } else {
                        nf.setMaximumFractionDigits(template.decPlace);
                        nf.setMinimumFractionDigits(template.isDecPlaceNull() ? 6 : template.decPlace);
                    }
                    try {
                        // The try keeps formatting working on runtimes whose NumberFormat lacks
                        // setRoundingMode. There the format's default rounding applies.
                        nf.setRoundingMode(RoundingMode.HALF_UP);
                        if (template.isRoundDown()) {
                            nf.setRoundingMode(RoundingMode.DOWN);
                        }
                    } catch (NoSuchMethodError e) {
                        System.out.println("apply: NoSuchMethodException");
                    }
                    // The English locale and no grouping keep the text parseable by BigDecimal.
                    // For example, 1234.5 with decPlace 2 formats as 1234.50 rather than 1,234.50.
                    nf.setGroupingUsed(false);
                    BigDecimal decimal = new BigDecimal(nf.format(result));
                    if (AppConstants.DEBUG) {
                        System.out.println("ShowAsHM: " + template.bShowAsHM);
                        if (template.bShowAsHM) {
                            System.out.println(template.getName() + ":NOT apply with decPlace: value: " + decimal.doubleValue());
                        } else {
                            System.out.println(template.getName() + ": apply with decPlace: " + template.decPlace + ", value: " + decimal.doubleValue());
                        }
                    }
                    // A repeat_count node is written only while def.bTriggerRepeatCount is set.
                    // Either way the node is finished and the loop moves on.
                    if (template.getName().equals("repeat_count")) {
                        System.out.println(template.getName() + ", bTriggerRepeatCount:" + def.bTriggerRepeatCount + ",value:" + template.getValue().getDisplayText()
                                + ", treeElm isAcceptedVarRepeatCount:" + template.isAcceptedVarRepeatCount());
                        if (def.bTriggerRepeatCount) {
                            apply(affectedRef, Double.valueOf(decimal.doubleValue()), instance, def);
                        }
                    } else {
                        apply(affectedRef, Double.valueOf(decimal.doubleValue()), instance, def);
                    }
                    continue;
                }

                // Auto-stamp nodes take their own path. Depending on the node's action, its
                // retrieve flag and whether the expression calls autoStamp or autoRunModify, the
                // listener is told with event code 17 or 256. With no listener, the node is
                // stamped with the current time instead. The raw result is applied only in the
                // cases checked further down, and the block always ends with continue.
                if (template.autoStamp) {
                    TreeElement element = instance.resolveReference(affectedRef);
                    System.out.println("Triggerable in autoStamp ref: " + element.getRef() + ", result:" + result + ", action:" + element.getAction()
                            + ", isRelevant:" + element.isRelevant() + ", isRelevantChanged:" + element.isRelevantChanged() + ", type:" + result.getClass().getName());

                    if (def.formElmStateListener != null) {
                        // An action of zero or more selects the action-driven path. A NotApply
                        // result does nothing here.
                        if (element.getAction() >= 0) {
                            if (result instanceof XPathFuncExpr.NotApply) {
                                System.out.println("apply " + template.getRef() + " Do nothing");
                            } else if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoStamp"})) {
                                // A Vector result holds trigger references. The first one that
                                // changed and has a value fires event 17 once, and the search
                                // stops there.
                                if (result instanceof Vector) {
                                    Vector triggerRefs = (Vector) result;
                                    for (int k = 0; k < triggerRefs.size(); k++) {
                                        TreeElement triggerElm = instance.resolveReference((TreeReference) triggerRefs.get(k));
                                        System.out.println("Triggerable in autoStamp , elm2: " + triggerElm.getRef() + ", value: " + triggerElm.getValue()
                                                + ", changed:" + triggerElm.isDataChanged());
                                        if (triggerElm.isDataChanged() && triggerElm.getValue() != null) {
                                            def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                            System.out.println("Triggerable in autoStamp on ACTION ref: " + element.getRef());
                                            break;
                                        }
                                    }
                                } else if (element.isRelevant()) {
                                    // Only the expression's first trigger reference is examined,
                                    // contextualized like the targets, and it must have changed
                                    // data for anything to fire.
                                    TreeElement triggerElm = instance.resolveReference(((TreeReference) expr.getTriggers().elementAt(0)).contextualize(ec.getContextRef()));
                                    if (triggerElm != null && triggerElm.isDataChanged()) {
                                        // For auto-stamp trigger modes other than 64 and 128, a
                                        // non-blank String, a Date or a Double result fires event
                                        // 17. Any other result, including a blank string, does
                                        // not.
                                        if (element.getAutoStampTrigger() != 64 && element.getAutoStampTrigger() != 128) {
                                            if (result instanceof String && !((String) result).trim().equals("")) {
                                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                                System.out.println("Triggerable in autoStamp on ACTION ref: " + element.getRef() + ",  result:" + result);
                                            } else if (!(result instanceof Date) && !(result instanceof Double)) {
                                                System.out.println("Triggerable NOT trigger due to result empty ref: " + element.getRef());
                                            } else {
                                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                                System.out.println("Triggerable in autoStamp on ACTION ref: " + element.getRef() + ",  result date:" + result);
                                            }
                                        } else {
                                            // matches() needs the whole text to be digits, so
                                            // bHasNoData is true for "42" and false for "42a" or
                                            // an empty string. Mode 64 is held back when it is
                                            // true, mode 128 when it is false, and every other
                                            // combination fires event 17.
                                            boolean bHasNoData = Pattern.compile("^[0-9]+").matcher(String.valueOf(result)).matches();
                                            if (bHasNoData && element.getAutoStampTrigger() == 64) {
                                                System.out.println("Triggerable NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_DATA w/ bHasNoData: " + bHasNoData
                                                        + ", ref: " + element.getRef() + ", result:" + result);
                                            } else if (!bHasNoData && element.getAutoStampTrigger() == 128) {
                                                System.out.println("Triggerable NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_NO_DATA w/ bHasNoData: " + bHasNoData
                                                        + ", ref: " + element.getRef() + ", result:" + result);
                                            } else {
                                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                                System.out.println("Triggerable in autoStamp on ACTION ref: " + element.getRef() + ",  result date:" + result);
                                            }
                                        }
                                    } else {
                                        System.out.println("Triggerable NOT trigger due to isDataChanged=false: " + (triggerElm != null ? (Object) triggerElm.getRef() : "null"));
                                    }
                                } else {
                                    System.out.println("Triggerable NOT trigger due to relevant FALSE ref: " + element.getRef());
                                }
                            } else if (this instanceof Recalculate) {
                                System.out.println("Triggerable in autoStamp ACTION applied: " + element.getRef());
                                apply(affectedRef, result, instance, def);
                            }
                        } else if (element.isRetrieve()) {
                            if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoRunModify"})) {
                                TreeElement triggerElm = instance.resolveReference(((TreeReference) expr.getTriggers().elementAt(0)).contextualize(ec.getContextRef()));
                                if (triggerElm != null && triggerElm.isDataChanged()) {
                                    def.formElmStateListener.formElementStateChanged(element, 256, element.getValue());
                                    System.out.println("Triggerable in autoStamp of Retrieve ref: " + element.getRef() + ",  result:" + result);
                                } else {
                                    System.out.println("Triggerable of Retrieve NOT trigger due to isDataChanged=false: " + (triggerElm != null ? (Object) triggerElm.getRef() : "null"));
                                }
                            } else if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoStamp"})) {
                                TreeElement triggerElm = instance.resolveReference(((TreeReference) expr.getTriggers().elementAt(0)).contextualize(ec.getContextRef()));
                                if (triggerElm != null && triggerElm.isDataChanged()) {
                                    def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                    System.out.println("Triggerable 2 in autoStamp of Retrieve ref: " + element.getRef() + ",  result:" + result);
                                } else {
                                    System.out.println("Triggerable 2 of Retrieve NOT trigger due to isDataChanged=false: " + (triggerElm != null ? (Object) triggerElm.getRef() : "null"));
                                }
                            }
                        } else {
                            // A node that is neither an action nor a retrieve fires event 17
                            // whenever the expression calls autoStamp, with no change check.
                            if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoStamp"})) {
                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                            } else {
                                System.out.println("Triggerable in autoStamp not applied due to: " + ((XPathConditional) expr).getExpr());
                            }
                        }
                    } else {
                        // With no listener the node is stamped in place. The result is reduced to
                        // text: for a Vector, the first trigger value found; otherwise
                        // XPathFuncExpr.toString. A failed conversion leaves null, so nothing is
                        // stamped.
                        if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoStamp"})) {
                            if (!(result instanceof XPathFuncExpr.NotApply) && element.isRelevant()) {
                                String resStr = null;
                                if (result instanceof Vector) {
                                    Vector triggerRefs = (Vector) result;
                                    for (int k = 0; k < triggerRefs.size(); k++) {
                                        TreeElement triggerElm = instance.resolveReference((TreeReference) triggerRefs.get(k));
                                        if (triggerElm.getValue() != null) {
                                            resStr = triggerElm.getValue().getDisplayText();
                                            System.out.println("Triggerable in Vector bAutoStampInInitialize: " + triggerElm.getRef());
                                            break;
                                        }
                                    }
                                } else {
                                    try {
                                        resStr = XPathFuncExpr.toString(result);
                                    } catch (TypeMismatchException e) {
                                        System.out.println("Triggerable autoStamp toString failed ref: " + affectedRef + ", type:" + result.getClass().getName()
                                                + ", e:" + e.getMessage());
                                        resStr = null;
                                    }
                                }

                                // Stamping needs the model to be finished or hidden, the text to
                                // be non-empty with a numeric value other than zero, and the node
                                // to be empty or editable. A text of "0", for example, leaves the
                                // node as it is.
                                if ((element.getModel(element).isFinished || element.getModel(element).isHidden) && !StringUtils.isNullOrEmpty(resStr)
                                        && XPathFuncExpr.toNumeric(resStr).doubleValue() != 0.0
                                        && (element.getValue() == null || element.isAllowEdit())) {
                                    Date now = new Date();
                                    int dataType = element.dataType;
                                    // dataType 4 receives a DateData. dataType 6 receives a
                                    // DateTimeData, with seconds zeroed unless the node shows
                                    // them. dataType 5 receives a TimeData whose date part is
                                    // reset through setYear(1970 - DateUtils.YEARSHIFT), month 0
                                    // and day 1. Other types are not stamped, and each stamp is
                                    // followed by setState(1).
                                    if (dataType == 4) {
                                        element.setAnswer(new DateData(now));
                                        element.setState(1);
                                    } else if (dataType == 6) {
                                        if (!element.isShowSeconds()) {
                                            now.setSeconds(0);
                                        }
                                        element.setAnswer(new DateTimeData(now));
                                        element.setState(1);
                                    } else if (dataType == 5) {
                                        now.setYear(1970 - DateUtils.YEARSHIFT);
                                        now.setMonth(0);
                                        now.setDate(1);
                                        if (!element.isShowSeconds()) {
                                            now.setSeconds(0);
                                        }
                                        element.setAnswer(new TimeData(now));
                                        element.setState(1);
                                    }
                                    System.out.println("Triggerable autoStamp bAutoStampInInitialize " + affectedRef + ", resStr:" + resStr + ", isDataChanged:"
                                            + element.isDataChanged());
                                }
                            } else {
                                System.out.println("apply " + template.getRef() + " Do nothing  due to relevant:" + element.isRelevant() + " | result:" + result);
                            }
                        } else {
                            System.out.println("Triggerable in autoStamp 2 not applied due to: " + ((XPathConditional) expr).getExpr());
                        }
                    }

                    // A Boolean result is always applied. Any other result is applied only when it
                    // is a DateTime on a node of dataType 4, 6 or 5, or when this is a
                    // RecalculateLU. Every other case skips to the next node, which also skips
                    // both relevance checks below.
                    if (!(result instanceof Boolean)) {
                        int dataType = element.dataType;
                        if (((dataType != 4 && dataType != 6 && dataType != 5) || !(result instanceof DateTime)) && !(this instanceof RecalculateLU)) {
                            continue;
                        }
                    }

                    System.out.println("Triggerable in autoStamp applied: " + element.getRef());
                    apply(affectedRef, result, instance, def);

                    // For action 31, or for an action node in auto-stamp trigger mode 2 that has
                    // just become relevant, event 17 fires when the node at
                    // getAutoStampTriggerPath has changed and has non-empty text. That path is
                    // resolved against this node, and its first expanded match is used.
                    if ((element.getAction() == 31 || (element.getAction() >= 0 && element.getAutoStampTrigger() == 2))
                            && element.isRelevantChanged() && element.isRelevant() && def.formElmStateListener != null) {
                        TreeReference triggerRef = XPathReference.getPathExpr(element.getAutoStampTriggerPath()).getReference().contextualize(element.getRef());
                        Vector triggerRefs = instance.expandReference(triggerRef);
                        if (triggerRefs != null && triggerRefs.size() > 0) {
                            TreeElement triggerElm = instance.resolveReference((TreeReference) triggerRefs.get(0));
                            String triggerValue = "null";
                            if (triggerElm != null && triggerElm.getValue() != null) {
                                triggerValue = triggerElm.getValue().getDisplayText();
                            }
                            System.out.println("Triggerable in autoStamp after relevant ref: " + affectedRef + ", elmTriggerRef:" + triggerRef + "->val:" + triggerValue
                                    + "->isDataChanged:" + (triggerElm != null && triggerElm.isDataChanged()));
                            if (triggerElm != null && triggerElm.isDataChanged() && triggerElm.getValue() != null
                                    && !StringUtils.isNullOrEmpty(triggerElm.getValue().getDisplayText())) {
                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                System.out.println("Triggerable in autoStamp on ACTION after relevant ref: " + affectedRef + ", elmTriggerRef:" + triggerRef);
                            }
                        }
                    }

                    // Modes 64 and 128 are checked again against the node at the trigger path,
                    // using the same all-digits test. A relevant node fires event 17 when that
                    // node changed and its text fits the mode.
                    if (element.isRelevant() && (element.getAutoStampTrigger() == 64 || element.getAutoStampTrigger() == 128)) {
                        TreeElement retrieveElm = instance.resolveReference(XPathReference.getPathExpr(element.getAutoStampTriggerPath()).getReference()
                                .contextualize(element.getRef()));
                        if (retrieveElm != null && retrieveElm.isDataChanged() && retrieveElm.getValue() != null
                                && !StringUtils.isNullOrEmpty(retrieveElm.getValue().getDisplayText())) {
                            String retrieveValue = retrieveElm.getValue().getDisplayText();
                            boolean bHasNoData = Pattern.compile("^[0-9]+").matcher(retrieveValue).matches();
                            if (bHasNoData && element.getAutoStampTrigger() == 64) {
                                System.out.println("Triggerable isRelevant NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_DATA w/ bHasNoData: " + bHasNoData
                                        + ", ref: " + element.getRef() + ", retrieveValue:" + retrieveValue);
                            } else if (!bHasNoData && element.getAutoStampTrigger() == 128) {
                                System.out.println("Triggerable isRelevant NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_NO_DATA w/ bHasNoData: " + bHasNoData
                                        + ", ref: " + element.getRef() + ", retrieveValue:" + retrieveValue);
                            } else {
                                def.formElmStateListener.formElementStateChanged(element, 17, element.getValue());
                                System.out.println("Triggerable isRelevant in autoStamp on ACTION ref: " + element.getRef() + ",  retrieveValue:" + retrieveValue);
                            }
                        }
                    }
                    continue;
                }

                // An isRowNotEmpty expression that evaluated true is narrowed: it stays true only
                // if some node under any anchored trigger reference has changed and holds
                // non-empty text, and becomes false otherwise. The narrowed Boolean then stands
                // for the rest of this call.
                if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"isRowNotEmpty"})
                        && (Boolean) result) {
                    boolean bRowNotEmpty = false;
                    for (TreeReference triggerRef : (Vector<TreeReference>) getTriggers()) {
                        TreeReference rowsRef = triggerRef.contextualize(ec.getContextRef());
                        Vector rows = instance.expandReference(rowsRef);
                        System.out.println("apply FUNCTION_IS_REQUIRED_ROW_NOT_EMPTY triggerRef:" + rowsRef + " -> v.size: " + rows.size());
                        for (int k = 0; k < rows.size(); k++) {
                            TreeReference rowRef = (TreeReference) rows.elementAt(k);
                            TreeElement rowElm = instance.resolveReference(rowRef);
                            if (rowElm.hasChanged() && rowElm.getValue() != null && !StringUtils.isNullOrEmpty(rowElm.getValue().getDisplayText())) {
                                System.out.println("apply FUNCTION_IS_REQUIRED_ROW_NOT_EMPTY " + rowRef + " has changed: " + rowElm.getValue().getDisplayText());
                                bRowNotEmpty = true;
                                break;
                            }
                        }
                        if (bRowNotEmpty) {
                            break;
                        }
                    }
                    result = bRowNotEmpty;
                }

                // an auto number that already has a value is kept
                if (template.getValue() != null && expr instanceof XPathConditional
                        && ((XPathConditional) expr).getExpr() instanceof XPathFuncExpr
                        && (((XPathFuncExpr) ((XPathConditional) expr).getExpr()).id.name.contains("autoNumber")
                        || ((XPathFuncExpr) ((XPathConditional) expr).getExpr()).id.name.contains("autoNumOnDevice"))) {
                    System.out.println(template.getName() + ":NOT apply due to autonumber|autonumOnDevice has a value already! ");
                    continue;
                }

                // A fillInterPod node merges a source list of rows (a Vector of TreeElement) into
                // the destination repeat rows found under this node's generic reference. With rows
                // present, the source is merged, destination rows without a match are reviewed,
                // and the loop continues. An empty or non-Vector result only records column
                // positions and reviews destination rows, and break then ends this target's
                // remaining nodes.
                if (template.getCalculatePath() != null && template.getCalculatePath().contains("fillInterPod")) {
                    if (result instanceof Vector && ((Vector) result).size() > 0) {
                        applyInterFormPOD(affectedRef, result, instance, PODColumnIndex, PODDeliveredIndex, def);
                        undoDeliverInterFormPOD(affectedRef, result, instance, PODColumnIndex, PODDeliveredIndex);
                        continue;
                    }
                    collectPODColumnIndex(affectedRef, result, instance, PODColumnIndex, PODDeliveredIndex);
                    undoDeliverInterFormPOD(affectedRef, result, instance, PODColumnIndex, PODDeliveredIndex);
                    System.out.println("apply break due to inter-form filled or result empty: " + result);
                    break;
                }

                // A receivedText result is not stored as the node's value. setPlaceHolderName
                // writes it into attributes and casts it to String whenever attributes are set.
                if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"receivedText"})) {
                    System.out.println("apply receivedText, " + result + " ref:" + affectedRef);
                    setPlaceHolderName(instance.resolveReference(affectedRef), result, instance, ec.getContextRef());
                    continue;
                }

                // For expressions that call if, a TimeData result is first fitted to the node's
                // type. A dataType 6 node keeps the date it already holds (replaceDate gets null
                // when the node has no DateTimeData). A dataType 4 node gets an empty string,
                // which clears it below, and any other type gets the raw Date.
                if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"if"})) {
                    TreeElement element = instance.resolveReference(affectedRef);
                    if (result instanceof TimeData) {
                        int dataType = element.dataType;
                        if (dataType == 6) {
                            Date time = (Date) ((TimeData) result).getValue();
                            if (element.getValue() instanceof DateTimeData) {
                                Date date = (Date) element.getValue().getValue();
                                result = new DateTimeData(XPathFuncExpr.replaceDate(time, date));
                            } else {
                                result = new DateTimeData(XPathFuncExpr.replaceDate(time, null));
                            }
                        } else if (dataType == 4) {
                            result = "";
                        } else {
                            result = ((TimeData) result).getValue();
                        }
                        System.out.println("apply ref:" + affectedRef + ", result:" + result);
                    }

                    if (result instanceof XPathFuncExpr.NotApply) {
                        System.out.println("apply " + template.getName() + " Do nothing");
                    } else if (result instanceof String) {
                        String strResult = (String) result;
                        if (strResult.equals("")) {
                            System.out.println("apply null to " + template.getName());
                            if (element.dataType == 13) {
                                EmailReportData emailData = new EmailReportData("");
                                EmailReportData oldEmail = (EmailReportData) element.getValue();
                                if (oldEmail != null) {
                                    emailData.setMailContent(oldEmail.getMailContent());
                                }
                                element.setAnswer(emailData);
                            } else {
                                element.setAnswer(null);
                            }
                            element.triggerable = this;
                        } else {
                            // Non-empty text is parsed into the node's data type. For dataType 13,
                            // the old mail content carries over when the parsed email has none,
                            // and a null or empty parse becomes an empty EmailReportData holding
                            // the old content.
                            IAnswerData data = RestoreUtils.xfFact.parseData(strResult, element.dataType, affectedRef, def);
                            if (element.dataType == 13) {
                                if (data != null && !data.toString().equals("")) {
                                    if (data instanceof EmailReportData) {
                                        EmailReportData emailData = (EmailReportData) data;
                                        if (!emailData.isNull() && emailData.getMailContent() == null) {
                                            EmailReportData oldEmail = (EmailReportData) element.getValue();
                                            if (oldEmail != null) {
                                                emailData.setMailContent(oldEmail.getMailContent());
                                            }
                                            data = emailData;
                                        }
                                    }
                                } else {
                                    EmailReportData emailData = new EmailReportData("");
                                    data = emailData;
                                    EmailReportData oldEmail = (EmailReportData) element.getValue();
                                    if (oldEmail != null) {
                                        emailData.setMailContent(oldEmail.getMailContent());
                                    }
                                }
                            }
                            // While the model's isSaving flag is set, the node is cleared before
                            // the new answer is stored.
                            if (element.getModel(element).isSaving) {
                                element.setAnswer(null);
                            }
                            // A custom format rewrites the raw text and parses it again. This
                            // replaces the data built above, including any mail content carried
                            // over for dataType 13.
                            if (!StringUtils.isNullOrEmpty(element.getCustomFormat())) {
                                String formatted = StringUtils.formatText(strResult, element.getCustomFormat(), element.getCustomFormatTextChar(),
                                        element.getCustomFormatNumChar());
                                data = RestoreUtils.xfFact.parseData(formatted, element.dataType, affectedRef, def);
                                System.out.println("apply formatText val:" + strResult + ", new val:" + formatted);
                            }
                            element.setAnswer(data);
                            element.triggerable = this;
                            System.out.println("apply triggerable = this ref:" + affectedRef);
                            // After an if has stored text, only triggerTriggerablesLU is called
                            // for the node; a non-String result goes through the per-node apply
                            // with no cascade here.
                            def.triggerTriggerablesLU(affectedRef);
                        }
                    } else {
                        apply(affectedRef, result, instance, def);
                    }
                    continue;
                }

                // Every expression except parseCount goes through the chain below, and each branch
                // ends with continue. parseCount falls through to the row-growing code after the
                // chain.
                if (!(expr instanceof XPathConditional) || !XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"parseCount"})) {
                    if (expr instanceof XPathConditional
                            && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"fillLUDestination", "fillLUDestinationTable"})) {
                        if (result instanceof XPathFuncExpr.NotApply) {
                            System.out.println("apply " + template.getName() + " Do nothing due to NotApply");
                            continue;
                        }
                        // A Hashtable result maps generic destination references to values. Only a
                        // relevant node is filled, and a node last set by a Recalculate whose
                        // expression calls if is left untouched.
                        if (result instanceof Hashtable) {
                            Hashtable destValues = (Hashtable) result;
                            TreeElement element = instance.resolveReference(affectedRef);
                            if (element != null && element.isRelevant()) {
                                Triggerable triggerable = element.triggerable;
                                boolean changedByIf = triggerable instanceof Recalculate && triggerable.expr instanceof XPathConditional
                                        && XPathExpression.findFunction(((XPathConditional) triggerable.expr).getExpr(), new String[]{"if"});
                                // An IAnswerData array under this node means a whole table.
                                // applyFillLUDestinationTable writes it, and apply returns at
                                // once, skipping the remaining nodes and targets and the list
                                // clearing after the loop.
                                Object destValue = destValues.get(affectedRef.genericize());
                                instance.getTemplatePath(affectedRef.getParentRef());
                                if (destValue instanceof IAnswerData[]) {
                                    applyFillLUDestinationTable(affectedRef, destValues, changedByIf, instance, def);
                                    return;
                                }
                                System.out.println("apply destRef: " + destRef + ", changedByIf:" + changedByIf + ", answer:" + destValues.get(affectedRef.genericize()));
                                if (!changedByIf) {
                                    Object answerValue = destValues.get(affectedRef.genericize());
                                    // For a limit-to-list node, a DestinationValue is resolved
                                    // again through LookupUtils.getPopulateValue, using a new
                                    // FormEntryController on the instance's model, and the outcome
                                    // is what gets stored.
                                    if (answerValue instanceof LookupUtils.DestinationValue && element.isLimitToList()) {
                                        LookupUtils.DestinationValue lookupValue = (LookupUtils.DestinationValue) answerValue;
                                        FormEntryController controller = new FormEntryController(instance.getRoot().model);
                                        answerValue = LookupUtils.getPopulateValue(def.appContext, lookupValue.value, element, element.bIsSearchUndValue, controller, false);
                                        System.out.println("apply destRef: " + destRef + " recheck condition lookup value:" + answerValue);
                                    }
                                    // Same dataType 13 handling as in the if branch: old mail
                                    // content carries over, and an empty value becomes an empty
                                    // EmailReportData.
                                    if (element.dataType == 13) {
                                        if (answerValue != null && !answerValue.toString().equals("")) {
                                            if (answerValue instanceof EmailReportData) {
                                                EmailReportData emailData = (EmailReportData) answerValue;
                                                if (!emailData.isNull() && emailData.getMailContent() == null) {
                                                    EmailReportData oldEmail = (EmailReportData) element.getValue();
                                                    if (oldEmail != null) {
                                                        emailData.setMailContent(oldEmail.getMailContent());
                                                    }
                                                    answerValue = emailData;
                                                }
                                            }
                                        } else {
                                            EmailReportData emailData = new EmailReportData("");
                                            answerValue = emailData;
                                            EmailReportData oldEmail = (EmailReportData) element.getValue();
                                            if (oldEmail != null) {
                                                emailData.setMailContent(oldEmail.getMailContent());
                                            }
                                        }
                                    }
                                    apply(affectedRef, answerValue, instance, def);
                                    // A filled destination fires its dependents through
                                    // triggerTriggerables, and the next node follows.
                                    def.triggerTriggerables(affectedRef);
                                    continue;
                                }
                                System.out.println("apply destRef: " + destRef + " NOT APPLY due to changedByIf:" + changedByIf);
                                continue;
                            }
                            System.out.println("apply destRef: " + destRef + " NOT set due to relevant false");
                            continue;
                        }
                        // A result that is neither NotApply nor a Hashtable is applied directly,
                        // with the same cascade.
                        apply(affectedRef, result, instance, def);
                        def.triggerTriggerables(affectedRef);
                        continue;
                    }

                    // autoNumOnDevice results are a Hashtable keyed by the node's last path step,
                    // for example "num" for /data/grp/num. After the value is stored,
                    // relevance-driven lookup destinations are refreshed, and non-Condition
                    // triggerables also run triggerTriggerablesLU.
                    if (expr instanceof XPathConditional
                            && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"autoNumOnDevice", "autoNumOnDeviceSaveComplete"})) {
                        if (result instanceof Hashtable) {
                            Hashtable autoNumbers = (Hashtable) result;
                            instance.resolveReference(affectedRef);
                            apply(affectedRef, autoNumbers.get(affectedRef.genericize().getNameLast()), instance, def);
                            def.fillLUDestinationByRelevant(affectedRef, instance, ec);
                            if (!(this instanceof Condition)) {
                                def.triggerTriggerablesLU(affectedRef);
                            }
                            System.out.println("apply destRef: " + destRef + ", answer:" + (String) autoNumbers.get(affectedRef.genericize().getNameLast()));
                        }
                        // The triggerable disables itself even when the result is not a Hashtable,
                        // so it leaves the trigger index after this pass.
                        setEnabled(false, def);
                        System.out.println("apply setEnabled false " + ((XPathConditional) expr).getExpr());
                        continue;
                    }

                    // filterCond stores nothing and only fires the node's dependents.
                    if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"filterCond"})) {
                        def.triggerTriggerables(affectedRef);
                        System.out.println("apply FUNCTION_FILTER_COND " + affectedRef);
                        continue;
                    }

                    // Year-number-as-text calculations (without currency symbol or percent) and
                    // year-name calculations expect numeric text. It is parsed as a BigDecimal
                    // with precision 0, meaning unlimited digits. Any failure, such as a
                    // non-String result or non-numeric text, skips the node without storing
                    // anything.
                    if (template.getCalculatePath() != null
                            && ((XPathFuncExpr.isYearNumberAsTextFunction(template.getCalculatePath()) && !template.bUseCurrentcySymbol && !template.isPercent())
                            || XPathFuncExpr.isYearNameFunction(template.getCalculatePath()))) {
                        try {
                            MathContext mc = new MathContext(0, RoundingMode.HALF_EVEN);
                            apply(affectedRef, new BigDecimal((String) result, mc), instance, def);
                        } catch (Exception e) {
                            // a result that is not a number is not applied
                        }
                        continue;
                    }

                    // A repeat_count node with a non-numeric result is written only while
                    // def.bTriggerRepeatCount is set.
                    if (template.getName().equals("repeat_count")) {
                        System.out.println(template.getName() + "result=null , bTriggerRepeatCount:" + def.bTriggerRepeatCount);
                        if (def.bTriggerRepeatCount) {
                            apply(affectedRef, result, instance, def);
                        }
                        continue;
                    }

                    // On the default path the value before apply is kept. For non-Condition
                    // triggerables, compareAnswerData with a null old value is true only when the
                    // new value is also null, so the lookup cascade is skipped only when the node
                    // was empty and stays empty. Any other outcome calls triggerTriggerablesLU.
                    TreeElement element = instance.resolveReference(affectedRef);
                    IAnswerData oldAnswer = element.getValue();
                    apply(affectedRef, result, instance, def);
                    def.fillLUDestinationByRelevant(affectedRef, instance, ec);
                    if (!(this instanceof Condition)) {
                        if (compareAnswerData(oldAnswer, element.getValue(), false) && oldAnswer == null) {
                            String oldText = "null";
                            if (oldAnswer != null) {
                                oldText = oldAnswer.getDisplayText();
                            }
                            System.out.println("apply NOT triggerTriggerablesLU(" + affectedRef + ") due to same ans:" + oldText);
                            continue;
                        }
                        System.out.println("apply triggerTriggerablesLU(" + affectedRef + ")");
                        def.triggerTriggerablesLU(affectedRef);
                    }
                    continue;
                }

                // parseCount expects a Double row count. When the count is at least the number of
                // existing rows and the repeat template allows auto-adding, rows from the current
                // size up to and including the count are created. For example, 3 rows and a count
                // of 4 create rows 3 and 4. break then stops after the first node.
                TreeElement countTemplate = instance.getTemplatePath(affectedRef);
                System.out.println("apply parsecount = " + result + " vs " + destRefs.size() + " ref:" + affectedRef + ", isAutoAddNewRow: "
                        + countTemplate.isAutoAddNewRow());
                if ((Double) result >= destRefs.size() && countTemplate.isAutoAddNewRow()) {
                    try {
                        TreeReference newRowRef = affectedRef.clone();
                        for (int size = destRefs.size(); size < (Double) result + 1.0; size++) {
                            // setMultiplicity changes the last step's index, so each pass names
                            // the next row to create.
                            newRowRef.setMultiplicity(newRowRef.size() - 1, size);
                            def.createNewRepeatN(newRowRef);
                        }
                    } catch (Exception e) {
                        // A failure while creating rows is only printed, and rows created before
                        // it remain.
                        e.printStackTrace();
                    }
                }
                break;
            }
        }

        for (TreeReference removedRef : removedTargets) {
            targets.remove(removedRef);
        }

        // Once all targets are done, a fillLUDestination expression empties
        // def.mLUDestinationRelevantList. The early return from the table branch skips this.
        if (expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"fillLUDestination"})) {
            System.out.println("apply mLUDestinationRelevantList clear: " + def.mLUDestinationRelevantList.size() + ", " + ((XPathConditional) expr).getExpr());
            def.mLUDestinationRelevantList.clear();
        }
    }

    /**
     * Applies a result to a single node.
     *
     * @param ref      The node to update.
     * @param result   The value to apply.
     * @param instance The data model to be updated.
     * @param def      The form definition.
     */
    public abstract void apply(TreeReference ref, Object result, FormInstance instance, FormDef def);

    /**
     * Sets the bEnabled flag on the trigger operation, which will either
     * activate or deactivate the operation for updates in the form's data
     * model.
     *
     * @param e Boolean value indicating whether the Condition is
     *          currently enabled
     */
    public void setEnabled(boolean e, FormDef def) {
        bEnabled = e;

        TreeReference trigger;
        Vector currentTargets;

        // The keys come from getTriggers, so they are anchored to contextRef. Disabling removes
        // this instance from the list under each trigger. Enabling adds it, creating the list when
        // none exists and skipping it when already present, so repeated calls keep at most one
        // entry per trigger. RecalculateLU instances use def.triggerIndexLU and all others
        // def.triggerIndex.
        Vector triggers = getTriggers();

        for (int i = 0; i < triggers.size(); ++i) {
            trigger = (TreeReference) triggers.elementAt(i);

            if (!bEnabled) {
                if (this instanceof RecalculateLU) {
                    Vector triggerables = (Vector) def.triggerIndexLU.get(trigger);

                    if (triggerables != null && triggerables.contains(this)) {
                        triggerables.removeElement(this);
                        System.out.println("setEnabled=false -> removeElement in [triggerIndexLU]: " + ((expr instanceof XPathConditional) == true ? ((XPathConditional) expr).getExpr() : ""));
                    }
                } else {
                    Vector triggerables = (Vector) def.triggerIndex.get(trigger);

                    if (triggerables != null && triggerables.contains(this)) {
                        triggerables.removeElement(this);
                        System.out.println("setEnabled=false -> removeElement in [triggerIndex]: " + ((expr instanceof XPathConditional) == true ? ((XPathConditional) expr).getExpr() : ""));
                    }
                }
            } else {
                if (this instanceof RecalculateLU) {
                    if (!def.triggerIndexLU.containsKey(trigger)) {
                        def.triggerIndexLU.put(trigger, new Vector());
                    }

                    currentTargets = (Vector) def.triggerIndexLU.get(trigger);

                    if (!currentTargets.contains(this)) {
                        System.out.println("setEnabled=true -> addElement in [triggerIndexLU]: " + ((expr instanceof XPathConditional) == true ? ((XPathConditional) expr).getExpr() : ""));
                        currentTargets.addElement(this);
                    }
                } else {
                    if (!def.triggerIndex.containsKey(trigger)) {
                        def.triggerIndex.put(trigger, new Vector());
                    }

                    currentTargets = (Vector) def.triggerIndex.get(trigger);

                    if (!currentTargets.contains(this)) {
                        System.out.println("setEnabled=true -> addElement in [triggerIndex]: " + ((expr instanceof XPathConditional) == true ? ((XPathConditional) expr).getExpr() : ""));
                        currentTargets.addElement(this);
                    }
                }
            }
        }
    }

    /**
     * The boolean flag indicating whether the Condition should currently be acting.
     * <p>
     * Used by the trigger manager to determine which actions which trigger changes
     * on the node
     *
     * @return boolean indicates whether the action is currently
     * enabled
     */
    public boolean isEnabled() {
        return bEnabled;
    }

    /**
     * The actual target node that this condition will act upon.
     * <p>
     * Note that this is not necessarily a rigid reference -- the selector
     * may only point to a subset of actual targets
     *
     * @return TreeReference selector for the subset of data this
     * action can act upon.
     */
    public Vector getTargets() {
        return targets;
    }

    /**
     * @return The trigger references of the expression, anchored to the context node.
     */
    public Vector getTriggers() {
        // A new Vector is built on each call, holding each expression trigger anchored to
        // contextRef. Because setEnabled and equals both rely on it, changing contextRef changes
        // the index keys and equality.
        Vector refs = expr.getTriggers();

        Vector contextualizedTriggers = new Vector();
        for (int i = 0; i < refs.size(); ++i) {
            contextualizedTriggers.addElement(((TreeReference) refs.elementAt(i)).anchor(contextRef));
        }

        return contextualizedTriggers;
    }

    /**
     * Adds to the caller's vector every concrete reference the targets expand to in the given
     * instance, using the same contextualize-then-expand step as apply and skipping references
     * already present. The same vector is returned, in first-seen order.
     */
    public Vector<TreeReference> getAffectedRef(FormInstance tree, EvaluationContext ec, Vector<TreeReference> vector) {
        Vector<TreeReference> v = null;
        TreeReference tr;
        TreeReference untargetedRef;

        for (int i = 0; i < targets.size(); i++) {
            untargetedRef = ((TreeReference) targets.elementAt(i)).contextualize(ec.getContextRef());
            v = tree.expandReference(untargetedRef);
            for (int j = 0; j < v.size(); j++) {
                tr = v.elementAt(j);
                if (!vector.contains(tr)) {
                    vector.add(tr);
                    System.out.println("getAffectedRef add: " + tr);
                }
            }
        }
        return vector;
    }

    public void addTarget(TreeReference target) {
        // indexOf depends on TreeReference equality, so a target equal to one already held is not
        // added again.
        if (targets.indexOf(target) == -1) {
            targets.addElement(target);
        }
    }

    /**
     * Two nulls are equal. Two DateTimeData or two TimeData values compare by millisecond time and
     * return at once. Any other non-null pair compares trimmed display texts, so " 5" and "5 " are
     * equal. If that fails, two EmailReportData values compare by trimmed toString. A null against
     * a non-null is never equal. bPrint only adds logging; the date branch logs its outcome either
     * way.
     */
    public boolean compareAnswerData(IAnswerData answerFrom, IAnswerData answerTo, boolean bPrint) {
        if (bPrint) {
            System.out.println("compareAnswerData: oldAns: " + answerFrom + " ;newAns: " + answerTo);
            if (answerFrom != null) {
                System.out.println("compareAnswerData: oldAns: " + answerFrom.getDisplayText());
            }
            if (answerTo != null) {
                System.out.println("compareAnswerData: newAns: " + answerTo.getDisplayText());
            }
        }
        if (answerFrom == null && answerTo == null) {
            return true;
        }
        if (answerFrom != null && answerTo != null) {
            if ((answerFrom instanceof DateTimeData && answerTo instanceof DateTimeData) || (answerFrom instanceof TimeData && answerTo instanceof TimeData)) {
                if (bPrint) {
                    System.out.println("compareAnswerData DateTimeData: oldAns: " + ((Date) answerFrom.getValue()).getTime() + " ;newAns: " +
                            ((Date) answerTo.getValue()).getTime());
                }
                if (((Date) answerFrom.getValue()).getTime() == ((Date) answerTo.getValue()).getTime()) {
                    System.out.println("compareAnswerData DateTimeData: TRUE ");
                    return true;
                } else {
                    System.out.println("compareAnswerData: FALSE ");
                    return false;
                }
            } else {
                if (bPrint) {
                    System.out.println("compareAnswerData: oldAns.getDisplayText(): " + answerFrom.getDisplayText() + " ;newAns.getDisplayText(): " +
                            answerTo.getDisplayText());
                }
                if (answerFrom.getDisplayText() != null && answerFrom.getDisplayText().trim().equals(answerTo.getDisplayText().trim())) {
                    return true;
                }
            }
        }
        if (answerFrom instanceof EmailReportData && answerTo instanceof EmailReportData) {
            if (bPrint) {
                System.out.println("compareAnswerData EmailReportData: oldAns.toString(): " + answerFrom.toString() + " ;newAns.toString(): " +
                        answerTo.toString());
            }
            if (answerFrom.getDisplayText() != null && answerFrom.toString().trim().equals(answerTo.toString().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the expression
     *
     * @param model       The data model in which the nodes referenced in the expression live
     * @param origContext The evaluation context
     * @return the result of the expression
     */
    public abstract Object eval(FormInstance model, EvaluationContext origContext);

    /**
     * Walks the form from its beginning with incrementIndexByCondition and stops at the first
     * index the model reports as EVENT_PROMPT_NEW_REPEAT. The condition accepts a repeat group
     * whose instance at the current multiplicities does not exist yet and whose generic reference
     * equals ref's. The method returns null when the form ends first or when an error is caught.
     */
    public FormIndex getAddNewFormIndex(TreeReference ref, FormInstance instance) {
        FormIndex idx = null;
        final TreeReference tempRef = ref;

        try {
            FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
                @Override
                public boolean passed(Vector names, Vector multiplicities, Vector siblingNames, FormDef def) {
                    // Level -1 stands for an empty name path. It passes the first test but fails
                    // the level >= 0 check, so it returns false.
                    int level = names.size() - 1;

                    if (level == -1 || siblingNames.elementAt(level) instanceof GroupDef) {
                        if (level >= 0 && ((GroupDef) siblingNames.elementAt(level)).getRepeat()) {
                            TreeReference nameRef = def.getChildInstanceRef(siblingNames, multiplicities);

                            if (def.getInstance().resolveReference(nameRef) == null &&
                                    nameRef.genericize().equals(tempRef.genericize())) {
                                return true;
                            }
                        }
                    }

                    return false;
                }
            };

            FormIndex tempFormIdx = FormIndex.createBeginningOfFormIndex();

            do {
                // The model of the instance's root supplies both the form definition to step
                // through and the element type at each index.
                tempFormIdx = instance.getRoot().model.formDef.incrementIndexByCondition(tempFormIdx, condition);

                if (instance.getRoot().model.getElementType(tempFormIdx) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    idx = tempFormIdx;
                    break;
                }
            } while (tempFormIdx.isInForm());
        } catch (OutOfMemoryError e) {
            System.out.println("getAddNewFormIndex OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            System.out.println("getAddNewFormIndex StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (idx != null) {
            System.out.println("getAddNewFormIndex ret: "
                    + idx.getReference() + ", canCreateModelIfNecessary:" + instance.getRoot().model.canCreateModel(idx));
        }
        return idx;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException,
            DeserializationException {
        // Fields are read in the order writeExternal writes them: tagged expression, contextRef, a
        // count followed by that many TreeReferences, then bEnabled.
        expr = (IConditionExpr) ExtUtil.read(in, new TaggedWrapper(), ec);
        contextRef = (TreeReference) ExtUtil.read(in, TreeReference.class, ec);
        ClassWrapper tr = new ClassWrapper(TreeReference.class);
        if (ec == null) ec = ExtUtil.defaultContext();

        Vector v = new Vector();
        long sz = ExtUtil.readNumeric(in);
        for (int i = 0; i < sz; i++) {
            v.addElement(ExtUtil.read(in, tr, ec));
        }

        targets = v;
        try {
            // If reading the final boolean throws, the exception is printed and bEnabled keeps its
            // value, which is true for an instance made by the no-argument constructor.
            bEnabled = in.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        // The order here must match readExternal.
        ExtUtil.write(out, new TaggedWrapper(expr));
        ExtUtil.write(out, contextRef);
        ExtUtil.write(out, new ListWrapper(targets, null));
        out.writeBoolean(bEnabled);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the expressions are equal and the anchored trigger lists hold the same
        // references in both directions, whatever their order or duplicates. Triggers [a,b] and
        // [b,a,a], for example, are equal. Targets are not compared.
        if (o instanceof Triggerable) {
            Triggerable that = (Triggerable) o;

            if (this == that)
                return true;
            else if (this.expr.equals(that.expr)) {
                Vector a = this.getTriggers();
                Vector b = that.getTriggers();

                for (int i = 0; i < 2; i++) {
                    Vector x = (i == 0 ? a : b);
                    Vector y = (i == 0 ? b : a);

                    for (int j = 0; j < x.size(); j++) {
                        if (y.indexOf(x.elementAt(j)) == -1)
                            return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a lookup table into destination nodes. The hashtable maps each generic destination
     * reference to an array holding one value per result row. The arrays are turned into rows,
     * rows with no value are dropped, and each remaining row is written column by column, creating
     * repeat rows as needed. Surplus rows are deleted afterwards. An exception stops the rest of
     * the work and is only printed.
     */
    private void applyFillLUDestinationTable(TreeReference ref, Hashtable<TreeReference, Object> tempTargetHashtable, boolean bAppliedByFunction,
                                             FormInstance instance, FormDef def) {
        try {
            System.out.println("applyFillLUDestinationTable affectedRef:" + ref);
            instance.getTemplatePath(ref.getParentRef());
            String debug = "";
            int rowIdx = 0;
            int colIdx = 0;
            Vector<IAnswerData[]> tempNotEmptyRows = new Vector<IAnswerData[]>();
            IAnswerData[][] matrix = null;
            // targetRefs keeps the hashtable's key order, and that order fixes the column order
            // for every row. The matrix is indexed as [row][column]; the first array's length sets
            // the row count. Two references with arrays of length 3, for example, give a 3 by 2
            // matrix.
            TreeReference[] targetRefs = new TreeReference[tempTargetHashtable.size()];

            Enumeration<TreeReference> k = tempTargetHashtable.keys();
            while (k.hasMoreElements()) {
                targetRefs[rowIdx] = k.nextElement();
                IAnswerData[] vAnswerData = (IAnswerData[]) tempTargetHashtable.get(targetRefs[rowIdx]);

                if (matrix == null) {
                    matrix = new IAnswerData[vAnswerData.length][tempTargetHashtable.size()];
                }

                for (colIdx = 0; colIdx < vAnswerData.length; colIdx++) {
                    matrix[colIdx][rowIdx] = vAnswerData[colIdx];
                }
                rowIdx++;
            }

            rowIdx = 0;
            colIdx = 0;

            // A row is kept when any of its columns is non-null. Of [x,null] and [null,null], for
            // example, only the first is kept.
            for (IAnswerData[] vRows : matrix) {
                colIdx = 0;
                debug = "";
                boolean hasValue = false;

                while (colIdx < tempTargetHashtable.size()) {
                    if (vRows[colIdx] != null) {
                        hasValue = true;
                        debug += vRows[colIdx].getDisplayText() + "|";
                    }
                    colIdx++;
                }

                if (hasValue) {
                    tempNotEmptyRows.add(vRows);
                    System.out.println("applyFillLUDestinationTable notEmptyRows add: " + debug);
                }
                rowIdx++;
            }
            rowIdx = 0;
            colIdx = 0;

            // Caches, for each generic parent reference, the form index where the next repeat row
            // would be added. The same cache later drives the deletion of surplus rows.
            Hashtable<TreeReference, FormIndex> tempParentRef2FormIdx = new Hashtable<TreeReference, FormIndex>();
            FormIndex tempFormIdx;
            Vector reps = null;

            for (IAnswerData[] va : tempNotEmptyRows) {
                colIdx = 0;
                debug = "";
                TreeReference targetRef;

                while (colIdx < tempTargetHashtable.size()) {
                    targetRef = targetRefs[colIdx];
                    TreeReference parentRef = targetRef.getParentRef();
                    parentRef = parentRef.genericize();
                    TreeElement elm2 = instance.getTemplatePath(parentRef);

                    System.out.println("applyFillLUDestinationTable applyRef: " + targetRef + ", parent ref:" + ((elm2 != null) ? (elm2.getRef() + ", repeatable:" + elm2.repeatable + ", dataType:" + elm2.dataType) : "null"));

                    // For a repeatable parent, the rowIdx-th existing instance of the column's
                    // reference is the destination.
                    if (elm2.repeatable) {
                        tempFormIdx = tempParentRef2FormIdx.get(parentRef);
                        if (tempFormIdx == null) {
                            tempFormIdx = getAddNewFormIndex(parentRef, instance);
                            tempParentRef2FormIdx.put(parentRef, tempFormIdx);
                        }

                        debug += (va[colIdx] != null ? (va[colIdx].getDisplayText() + "|") : "");

                        reps = instance.expandReference(targetRefs[colIdx]);
                        // When too few instances exist, a row is created at the cached add index.
                        // The listener is told with code 18 when the parent's dataType is not 18.
                        // The add index is computed again for the next row, and the new row's
                        // children have their state cleared.
                        if (rowIdx >= reps.size()) {
                            System.out.println("applyFillLUDestinationTable createNewRepeatN: " + tempFormIdx.getReference());
                            instance.getRoot().model.formDef.createNewRepeatN(tempFormIdx);
                            if (elm2.dataType != 18 && def.formElmStateListener != null) {
                                def.formElmStateListener.formElementStateChanged(elm2, 18, null);
                            }

                            tempFormIdx = getAddNewFormIndex(parentRef, instance);
                            tempParentRef2FormIdx.put(parentRef, tempFormIdx);

                            reps = instance.expandReference(targetRefs[colIdx]);

                            TreeElement rowElm = instance.resolveReference(((TreeReference) reps.get(rowIdx)).getParentRef());
                            for (int idx = 0; idx < rowElm.getNumChildren(); idx++) {
                                rowElm.getChildAt(idx).clearState();
                                if (idx == 0) {
                                    System.out.println("applyFillLUDestinationTable clearState children of: " + rowElm.getRef());
                                }
                            }
                        }

                        TreeReference destRef = (TreeReference) reps.get(rowIdx);
                        targetRef = destRef;
                    } else {
                        // A non-repeatable parent holds a single node, so only the first kept row
                        // is written to it, and later rows skip that column.
                        if (rowIdx > 0) {
                            System.out.println("applyFillLUDestinationTable continue due to repeatable == false && rowIdx > 0 , ref:" + targetRefs[colIdx]);
                            colIdx++;
                            continue;
                        }
                    }

                    TreeElement destElm = instance.resolveReference(targetRef);
                    if (destElm != null) {
                        // A cell equal to the current value under compareAnswerData is not written
                        // again, so unchanged cells fire no dependents. A changed cell is applied,
                        // and then its generic column reference is triggered.
                        if (!compareAnswerData(destElm.getValue(), va[colIdx], false)) {
                            System.out.println("applyFillLUDestinationTable applyRef: " + targetRef + ", value:" + ((va[colIdx] != null) ? va[colIdx].getDisplayText() : ""));
                            apply(targetRef, va[colIdx], instance, def);

                            def.triggerTriggerables(targetRefs[colIdx]);
                        } else {
                            System.out.println("applyFillLUDestinationTable not apply due to not changed applyRef: " + targetRef + ", old value:" + destElm.getValue() + ", new value:" + ((va[colIdx] != null) ? va[colIdx].getDisplayText() : ""));
                        }
                    }
                    colIdx++;
                }
                System.out.println("applyFillLUDestinationTable val: " + debug);
                rowIdx++;
            }

            FormEntryModel tempModel = instance.getRoot().model;

            // For each repeat that received an add index, the index just before it is taken as the
            // last row. From there, rows beyond the number of kept rows are deleted one by one,
            // stepping back each time; 5 existing rows and 3 kept rows, for example, delete 2. The
            // row count is read before any deletion.
            Enumeration<TreeReference> formIdxKeys = tempParentRef2FormIdx.keys();
            while (formIdxKeys.hasMoreElements()) {
                TreeReference r = formIdxKeys.nextElement();
                tempFormIdx = tempParentRef2FormIdx.get(r);
                FormIndex tempFormIdx2 = instance.getRoot().model.formDef.decrementIndex(tempFormIdx);

                Vector<TreeReference> vr = instance.expandReference(r);
                if ((vr.size() - tempNotEmptyRows.size()) > 0) {
                    System.out.println("applyFillLUDestinationTable need for delete: " + tempFormIdx2.getReference() + ", " + (vr.size() - tempNotEmptyRows.size()));
                }
                for (int i = 0; i < (vr.size() - tempNotEmptyRows.size()); i++) {
                    System.out.println("applyFillLUDestinationTable deleteRepeat: " + tempFormIdx2.getReference());
                    tempFormIdx2 = tempModel.formDef.deleteRepeat(tempFormIdx2);
                    tempFormIdx2 = instance.getRoot().model.formDef.decrementIndex(tempFormIdx2);
                }

                TreeElement repeatTemplate = instance.getTemplatePath(r);
                // An auto-add repeat then gets one empty row appended. When there were surplus
                // rows, the listener is told with code 18, unless the template's dataType is
                // already 18.
                if (repeatTemplate.isAutoAddNewRow()) {
                    FormIndex addNewFormIdx = getAddNewFormIndex(r, instance);
                    System.out.println("applyFillLUDestinationTable createNewRepeatN spare row: " + addNewFormIdx.getReference());
                    instance.getRoot().model.formDef.createNewRepeatN(addNewFormIdx);
                }
                if (vr.size() > tempNotEmptyRows.size() && repeatTemplate.dataType != 18 && def.formElmStateListener != null) {
                    def.formElmStateListener.formElementStateChanged(repeatTemplate, 18, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Marks matching destination rows as delivered and adds destination rows
     * for source items that are not in the destination yet.
     * */
    private void applyInterFormPOD(TreeReference ref, Object value, FormInstance instance, Hashtable<String, Integer> PODColumnIndex, Hashtable<String, Integer> PODDeliveredIndex, FormDef def) {
        // Works in two passes, each guarded so that it runs once per apply call for this
        // destination name (the reference's last step). The first pass matches destination rows to
        // source rows by __AutoID text. Where a destination status reads 256, it sets the status
        // to 1, copies the source data in and remembers the source row. The second pass appends
        // destination rows for eligible source rows that have none yet.
        String uniqueID = ref.getNameLast();
        System.out.println("applyInterFormPOD, affectedRef: " + ref.genericize() + ", hashDest [in manifest]: " + PODDeliveredIndex.get(uniqueID + "256") + ", [not in manifest]: " + PODDeliveredIndex.get(uniqueID + "128") + ", result:" + ((value instanceof Vector) ? ((Vector) value).size() : value));

        int countS = 0;
        int countD = 0;
        TreeReference tempRef, tempRef2;
        TreeElement tempElm, tempElm2, tempElm3;
        Vector inManfestList = new Vector();

        if (value instanceof Vector && ((Vector) value).size() > 0) {
            Vector revs = instance.expandReference(ref.genericize());

            Vector vToBeInvestigate = new Vector();

            TreeElement tempTemplate = instance.getTemplatePath(ref);
            TreeElement firstElement = (TreeElement) ((Vector) value).get(0);

            if (PODDeliveredIndex.get(uniqueID + "256") == null) {
                // Source column positions are read once from the first source row by matching
                // substrings of the child names, so item__Qty maps to __Qty. A later child that
                // matches the same tag overwrites the earlier position.
                if (PODColumnIndex.size() == 0) {
                    for (int i = 0; i < firstElement.getNumChildren(); i++) {
                        tempElm = firstElement.getChildAt(i);

                        if (tempElm.getName().contains("__AutoID")) {
                            PODColumnIndex.put("__AutoID", i);
                        } else if (tempElm.getName().contains("__Status")) {
                            PODColumnIndex.put("__Status", i);
                        } else if (tempElm.getName().contains("__ID")) {
                            PODColumnIndex.put("__ID", i);
                        } else if (tempElm.getName().contains("__Actual")) {
                            PODColumnIndex.put("__Actual", i);
                        } else if (tempElm.getName().contains("__Comment")) {
                            PODColumnIndex.put("__Comment", i);
                        } else if (tempElm.getName().contains("__Qty")) {
                            PODColumnIndex.put("__Qty", i);
                        }
                    }
                }

                countS = 0;
                String status;
                for (int i = 0; i < revs.size(); i++) {
                    tempRef = (TreeReference) revs.elementAt(i);
                    tempElm = instance.resolveReference(tempRef);

                    // Destination column positions are cached under the name plus the tag, taken
                    // from the first destination row examined.
                    if (PODDeliveredIndex.get(uniqueID + "__AutoID") == null) {
                        for (int j = 0; j < tempElm.getNumChildren(); j++) {
                            tempElm2 = tempElm.getChildAt(j);

                            if (tempElm2.getName().contains("__AutoID")) {
                                PODDeliveredIndex.put(uniqueID + "__AutoID", j);
                            } else if (tempElm2.getName().contains("__Status")) {
                                PODDeliveredIndex.put(uniqueID + "__Status", j);
                            } else if (tempElm2.getName().contains("__ID")) {
                                PODDeliveredIndex.put(uniqueID + "__ID", j);
                            } else if (tempElm2.getName().contains("__Actual")) {
                                PODDeliveredIndex.put(uniqueID + "__Actual", j);
                            } else if (tempElm2.getName().contains("__Comment")) {
                                PODDeliveredIndex.put(uniqueID + "__Comment", j);
                            } else if (tempElm2.getName().contains("__Qty")) {
                                PODDeliveredIndex.put(uniqueID + "__Qty", j);
                            }
                        }
                    }

                    // Each destination row is compared with the source rows in order, and the
                    // first source row with the same __AutoID text ends the search. Only a
                    // destination status whose text parses to exactly 256 is changed.
                    tempElm2 = tempElm.getChildAt(PODDeliveredIndex.get(uniqueID + "__AutoID"));
                    for (int j = 0; j < ((Vector) value).size(); j++) {
                        firstElement = (TreeElement) ((Vector) value).get(j);
                        tempElm3 = firstElement.getChildAt(PODColumnIndex.get("__AutoID"));

                        if (tempElm2.getValue() != null && tempElm2.getValue().getDisplayText().equals(tempElm3.getValue().getDisplayText())) {
                            tempElm3 = tempElm.getChildAt(PODDeliveredIndex.get(uniqueID + "__Status"));

                            if (tempElm3.getValue() != null) {
                                status = tempElm3.getValue().getDisplayText();
                                if (Integer.parseInt(status) == 256) {
                                    tempElm3.setValue(new LongData(1L));

                                    copyBasicData(firstElement, tempElm, uniqueID, PODColumnIndex, PODDeliveredIndex, def);

                                    countS++;
                                    vToBeInvestigate.addElement(firstElement);
                                    System.out.println("applyInterFormPOD set STATUS_NOT_DELIVERED:" + tempElm3.getRef());
                                } else {
                                    System.out.println("applyInterFormPOD NOT SET:" + tempElm3.getRef() + ", current: " + Integer.parseInt(status));
                                }
                            }
                            break;
                        }
                    }
                }
                // Storing the count of changed rows also marks the first pass as done for later
                // nodes with this name.
                PODDeliveredIndex.put(uniqueID + "256", countS);
            }

            // The status is tested as a bit: (status & 128) == 128, so 130 has it and 2 does not.
            int inManifestStatus = 128;

            if (PODDeliveredIndex.get(uniqueID + "128") == null) {
                Vector itemsS = (Vector) value;
                String status;

                countS = 0;
                countD = 0;
                int multi;
                for (TreeElement elm : (Vector<TreeElement>) itemsS) {
                    tempElm = elm.getChildAt(PODColumnIndex.get("__Status"));

                    if (tempElm.getValue() != null) {
                        status = tempElm.getValue().getValue().toString();
                        // A source row is eligible when the first pass did not match it or its
                        // status has the 128 bit. Eligible rows whose __AutoID already appears in
                        // some destination row are counted in countD and listed in inManfestList.
                        if (!(vToBeInvestigate.contains(elm)) || (Integer.parseInt(status) & inManifestStatus) == inManifestStatus) {
                            countS++;
                            tempElm2 = elm.getChildAt(PODColumnIndex.get("__AutoID"));
                            for (TreeReference r : (Vector<TreeReference>) revs) {
                                tempElm3 = instance.resolveReference(r).getChildAt(PODDeliveredIndex.get(uniqueID + "__AutoID"));
                                if (tempElm3.getValue() != null && tempElm3.getValue().getDisplayText().equals(tempElm2.getValue().getDisplayText())) {
                                    countD++;
                                    inManfestList.add(elm);
                                    break;
                                }
                            }
                        }
                    }
                }

                System.out.println("applyInterFormPOD [not in manifest]" + uniqueID + ", countSrc: " + countS + ", countDest: " + countD + ", inManfestList: " + vToBeInvestigate.size());
                // The difference stored here is the number of eligible source rows without a
                // destination row, and storing it also marks this pass as done.
                PODDeliveredIndex.put(uniqueID + "128", (countS - countD));

                if (countS > countD) {
                    int multi2 = 0;
                    for (TreeElement elm : (Vector<TreeElement>) itemsS) {
                        if (inManfestList.contains(elm)) {
                            System.out.println("applyInterFormPOD CONTINUE due to existed dest:" + elm.getRef());
                            continue;
                        }

                        tempElm = elm.getChildAt(PODColumnIndex.get("__Status"));
                        if (tempElm.getValue() != null) {
                            status = tempElm.getValue().getValue().toString();
                            if (!(vToBeInvestigate.contains(elm)) || (Integer.parseInt(status) & inManifestStatus) == inManifestStatus) {
                                tempRef2 = ref.clone();
                                multi = tempRef2.size() - 1;

                                // New rows get multiplicities after the existing ones, so with 4
                                // existing rows the new ones are 4, 5 and so on. copyNode builds
                                // each from the repeat template, and its status is set to 1 when a
                                // status column is known.
                                tempRef2.setMultiplicity(multi, (revs.size() + multi2));

                                try {
                                    tempElm2 = instance.copyNode(tempTemplate, tempRef2);
                                    if (PODDeliveredIndex.get(uniqueID + "__Status") != null) {
                                        tempElm2.getChildAt(PODDeliveredIndex.get(uniqueID + "__Status")).setValue(new LongData(1L));
                                    }

                                    copyBasicData(elm, tempElm2, uniqueID, PODColumnIndex, PODDeliveredIndex, def);
                                    multi2++;

                                    System.out.println("applyInterFormPOD STATUS_NOT_IN_MANIFEST: -->" + tempElm2.getRef());
                                } catch (InvalidReferenceException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the same column-position caches as applyInterFormPOD without changing any data. This
     * lets undoDeliverInterFormPOD read columns when the result holds no rows; with an empty
     * result only the destination positions are filled.
     */
    private void collectPODColumnIndex(TreeReference ref, Object value, FormInstance instance, Hashtable<String, Integer> PODColumnIndex, Hashtable<String, Integer> PODDeliveredIndex) {
        String uniqueID = ref.getNameLast();

        TreeReference tempRef;
        TreeElement tempElm, tempElm2;
        Vector revs = instance.expandReference(ref.genericize());

        if (value instanceof Vector && ((Vector) value).size() > 0) {
            TreeElement firstElement = (TreeElement) ((Vector) value).get(0);
            if (PODColumnIndex.size() == 0) {
                for (int i = 0; i < firstElement.getNumChildren(); i++) {
                    tempElm = firstElement.getChildAt(i);

                    if (tempElm.getName().contains("__AutoID")) {
                        PODColumnIndex.put("__AutoID", i);
                    } else if (tempElm.getName().contains("__Status")) {
                        PODColumnIndex.put("__Status", i);
                    } else if (tempElm.getName().contains("__ID")) {
                        PODColumnIndex.put("__ID", i);
                    } else if (tempElm.getName().contains("__Actual")) {
                        PODColumnIndex.put("__Actual", i);
                    } else if (tempElm.getName().contains("__Comment")) {
                        PODColumnIndex.put("__Comment", i);
                    } else if (tempElm.getName().contains("__Qty")) {
                        PODColumnIndex.put("__Qty", i);
                    }
                }
            }
        }

        for (int i = 0; i < revs.size(); i++) {
            tempRef = (TreeReference) revs.elementAt(i);
            tempElm = instance.resolveReference(tempRef);

            if (PODDeliveredIndex.get(uniqueID + "__AutoID") == null) {
                for (int j = 0; j < tempElm.getNumChildren(); j++) {
                    tempElm2 = tempElm.getChildAt(j);

                    if (tempElm2.getName().contains("__AutoID")) {
                        PODDeliveredIndex.put(uniqueID + "__AutoID", j);
                    } else if (tempElm2.getName().contains("__Status")) {
                        PODDeliveredIndex.put(uniqueID + "__Status", j);
                    } else if (tempElm2.getName().contains("__ID")) {
                        PODDeliveredIndex.put(uniqueID + "__ID", j);
                    } else if (tempElm2.getName().contains("__Actual")) {
                        PODDeliveredIndex.put(uniqueID + "__Actual", j);
                    } else if (tempElm2.getName().contains("__Comment")) {
                        PODDeliveredIndex.put(uniqueID + "__Comment", j);
                    } else if (tempElm2.getName().contains("__Qty")) {
                        PODDeliveredIndex.put(uniqueID + "__Qty", j);
                    }
                }
            }
        }
    }

    /**
     * Copies a source row into a destination row in two steps. First come the fixed tag columns
     * whose positions are known on both sides. Then each other source child is matched by its
     * localized question caption to a destination child, skipping __Actual and __Status and any
     * child already written. Each destination child is written at most once, and the first caption
     * match wins.
     */
    private void copyBasicData(TreeElement src, TreeElement dest, String uniqueID, Hashtable<String, Integer> PODColumnIndex, Hashtable<String, Integer> PODDeliveredIndex, FormDef def) {
        TreeElement tempElm, tempElm2;
        String[] colIds = new String[]{"__Qty", "__AutoID", "__ID", "__Comment", "__Rejected", "__Damaged"};
        ArrayList alDestCopied = new ArrayList();
        for (int i = 0; i < colIds.length; i++) {
            if (PODColumnIndex.get(colIds[i]) != null && PODDeliveredIndex.get(uniqueID + colIds[i]) != null) {
                tempElm = src.getChildAt(PODColumnIndex.get(colIds[i]));
                tempElm2 = dest.getChildAt(PODDeliveredIndex.get(uniqueID + colIds[i]));

                if (tempElm.getValue() != null) {
                    System.out.println("copyBasicData " + colIds[i] + ":" + tempElm.getValue().getDisplayText());
                    tempElm2.setValue(tempElm.getValue());
                    alDestCopied.add(tempElm2);
                }
            }
        }

        TreeReference tempRef, tempRef2;
        QuestionDef tempQdef, tempQdef2;

        String caption, caption2;
        for (int i = 0; i < src.getNumChildren(); i++) {
            tempElm = src.getChildAt(i);

            tempRef = tempElm.getRef();
            tempRef = tempRef.genericize();
            // The question is looked up through the generic reference, and a child with no
            // question gets an empty caption and is not matched.
            tempQdef = FormDef.findQuestionByRef(tempRef, def);

            if (tempQdef != null) {
                caption = def.getLocalizer().getLocalizedText(tempQdef.getTextID());
            } else {
                caption = "";
            }

            System.out.println("copyBasicData src child: " + tempElm.getName() + ", caption src: " + caption);

            if (!"".equals(caption)) {
                for (int j = 0; j < dest.getNumChildren(); j++) {
                    tempElm2 = dest.getChildAt(j);

                    tempRef2 = tempElm2.getRef();
                    tempRef2 = tempRef2.genericize();
                    tempQdef2 = FormDef.findQuestionByRef(tempRef2, def);

                    if (tempQdef2 != null) {
                        caption2 = def.getLocalizer().getLocalizedText(tempQdef2.getTextID());
                    } else {
                        caption2 = "";
                    }

                    if (!alDestCopied.contains(tempElm2)) {
                        if (!tempElm2.getName().contains("__Actual") && !tempElm2.getName().contains("__Status") && caption.equals(caption2) && tempElm.getValue() != null) {
                            System.out.println("copyBasicData MATCH dest child: " + tempElm2.getName() + ", caption dest: " + caption2 + ", value: " + tempElm.getValue().getDisplayText());
                            tempElm2.setValue(tempElm.getValue());

                            alDestCopied.add(tempElm2);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the display text of the child at the cached column for COL_NAME, or an empty string
     * when that child has no value. The key must be present in the table.
     */
    private String getPODColumnDisplayText(TreeElement tempTemplate, Hashtable<String, Integer> PODColumnIndex, String COL_NAME) {
        String ret = "";
        TreeElement tempElm = tempTemplate.getChildAt(PODColumnIndex.get(COL_NAME));
        if (tempElm.getValue() != null) {
            ret = tempElm.getValue().getDisplayText();
        }
        return ret;
    }

    /**
     * True when aStatus is non-empty numeric text that contains every bit of bStatus. "768" with
     * 256, for example, is true, and "128" with 256 is false. Null or empty text gives false.
     */
    private boolean hasPODStatus(String aStatus, int bStatus) {
        if (aStatus instanceof String && !"".equals(aStatus) && (Integer.parseInt(aStatus) & bStatus) == bStatus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts destination rows whose __Status child holds a value other than 256. The status
     * position comes from the first row that has such a child. The method returns true when that
     * count equals the number of source rows; 3 such rows and 3 source rows, for example, give
     * true.
     */
    private boolean isInterFormPODFilled(Vector vector, Vector vSrc, FormInstance instance) {
        System.out.println("isInterFormPODFilled src size:" + vSrc.size());

        boolean ret = false;
        int notDeliveredCount = 0;
        int statusColIdx = -1;
        TreeReference tempRef;
        TreeElement tempElement, tempElement2;
        for (int i = 0; i < vector.size(); i++) {
            tempRef = (TreeReference) vector.elementAt(i);

            tempElement = instance.resolveReference(tempRef);

            if (statusColIdx == -1) {
                for (int j = 0; j < tempElement.getNumChildren(); j++) {
                    tempElement2 = tempElement.getChildAt(j);

                    if (tempElement2.getName().contains("__Status")) {
                        statusColIdx = j;
                        break;
                    }
                }
            }

            if (statusColIdx != -1) {
                tempElement2 = tempElement.getChildAt(statusColIdx);

                if (tempElement2.getValue() != null) {
                    String status = tempElement2.getValue().getValue().toString();

                    if (!(Integer.parseInt(status) == 256)) {
                        notDeliveredCount++;
                        System.out.println("isInterFormPODFilled:" + Integer.parseInt(status) + " at: " + tempRef);
                    }
                }
            } else {
                System.out.println("isInterFormPODFilled there is not Status column");
            }
        }

        if (notDeliveredCount == vSrc.size()) {
            ret = true;
        }
        System.out.println("isInterFormPODFilled " + ret);
        return ret;
    }

    @SuppressWarnings("unused")
    private void printInterFormPOD(TreeReference ref, Object value, FormInstance instance, Hashtable<String, Integer> vColumns, Hashtable<String, Integer> vColumns2) {
        String uniqueID;

        TreeReference tr;
        TreeElement te;
        Vector revs = instance.expandReference(ref.genericize());

        String debug = "printInterFormPOD, " +
                "affectedRef: " + ref.genericize() +
                ", affectedRef size:" + ((revs instanceof Vector) ? revs.size() : revs) +
                ", result:" + ((value instanceof Vector) ? ((Vector) value).size() : value);

        if (value instanceof Vector && ((Vector) value).size() > 0) {
            Vector vAutoID = ((Vector) value);
            for (TreeElement in : (Vector<TreeElement>) vAutoID) {
                debug += "\nprintInterFormPOD src autoID:" + getPODColumnDisplayText(in, vColumns, "__AutoID") + ", status: " + PODWidget.describeStatus(getPODColumnDisplayText(in, vColumns, "__Status"));
            }
        }

        uniqueID = ref.getNameLast();
        for (int i = 0; i < revs.size(); i++) {
            tr = (TreeReference) revs.elementAt(i);
            te = instance.resolveReference(tr);
            debug += "\nprintInterFormPOD dest autoID:" + getPODColumnDisplayText(te, vColumns2, uniqueID + "__AutoID") + ", status: " + PODWidget.describeStatus(getPODColumnDisplayText(te, vColumns2, uniqueID + "__Status")) + ", relevant: " + te.isRelevant();
        }

        debug += "\nprintInterFormPOD END";
        Log.i("", debug);
    }

    /**
     * For each destination row, looks for a source row with the same __AutoID text. A destination
     * row without a match whose status text is non-empty and has neither the 512 nor the 256 bit
     * is marked not relevant. An empty result matches nothing, so every such row is hidden. The
     * collected text is logged at the end.
     */
    private void undoDeliverInterFormPOD(TreeReference ref, Object value, FormInstance instance, Hashtable<String, Integer> vColumns, Hashtable<String, Integer> vColumns2) {
        String uniqueID;

        TreeElement te;
        Vector vDest = instance.expandReference(ref.genericize());
        String debug = "undoDeliverInterFormPOD, " +
                "affectedRef: " + ref.genericize() +
                ", affectedRef size:" + ((vDest instanceof Vector) ? vDest.size() : vDest) +
                ", result:" + ((value instanceof Vector) ? ((Vector) value).size() : value);

        if (value instanceof Vector && ((Vector) value).size() > 0) {
            Vector vSrc = (Vector) value;
            for (TreeElement in : (Vector<TreeElement>) vSrc) {
                debug += "\nundoDeliverInterFormPOD src autoID:" + getPODColumnDisplayText(in, vColumns, "__AutoID") + ", status: " + PODWidget.describeStatus(getPODColumnDisplayText(in, vColumns, "__Status"));
            }
        }

        uniqueID = ref.getNameLast();
        String autoIDDest;
        String statusDest;
        boolean bFound;
        String caseBehavior;
        for (int i = 0; i < vDest.size(); i++) {
            caseBehavior = "";
            te = instance.resolveReference((TreeReference) vDest.elementAt(i));
            autoIDDest = getPODColumnDisplayText(te, vColumns2, uniqueID + "__AutoID");
            // Both destination lookups need the destination caches filled first, which is why both
            // callers in apply record column positions before this runs.
            statusDest = getPODColumnDisplayText(te, vColumns2, uniqueID + "__Status");
            bFound = false;
            if (value instanceof Vector && ((Vector) value).size() > 0) {
                Vector vSrc = ((Vector) value);
                for (TreeElement in : (Vector<TreeElement>) vSrc) {
                    if (getPODColumnDisplayText(in, vColumns, "__AutoID").equals(autoIDDest)) {
                        bFound = true;
                        break;
                    }
                }
            }

            if (!bFound && !(hasPODStatus(statusDest, 512)) && !(hasPODStatus(statusDest, 256))) {
                te.getChildAt(vColumns2.get(uniqueID + "__Status"));
                te.getChildAt(vColumns2.get(uniqueID + "__AutoID"));

                if (!"".equals(statusDest) && !(hasPODStatus(statusDest, 512))) {
                    // Change relevant trigger
                    caseBehavior = "change relevant";
                    te.setRelevant(false);
                }
            }

            debug += "\nundoDeliverInterFormPOD dest autoID:" + autoIDDest + ", status: " + PODWidget.describeStatus(statusDest) + ", bFound:" + bFound + ", case:" + caseBehavior;
        }

        debug += "\nundoDeliverInterFormPOD END";
        Log.i("", debug);
    }

    public void setPlaceHolderName(TreeElement element, Object result, FormInstance instance,
                                   TreeReference contextRef) {
        // With no placeholder list the element keeps its attributes unchanged.
        if (placeHolderName == null || "".equals(placeHolderName)) {
            return;
        }

        String placeHolderNameCopy = placeHolderName;
        String[] splits = placeHolderName.split("\\|");
        for (String s : splits) {
            if ("".equals(s)) {
                continue;
            }
            // Each non-empty path is resolved against contextRef. A path whose node exists and
            // whose value is null or non-empty text is removed from the copy together with its
            // trailing pipe. For example, "a|b|", where a has a value and b is empty, leaves "b|".
            TreeReference ref2 = XPathReference.getPathExpr(s).getReference().contextualize(contextRef);

            if (instance.resolveReference(ref2) != null) {
                Object o = XPathPathExpr.getRefValue(instance, ref2);
                if (o == null || !"".equals(o.toString())) {
                    placeHolderNameCopy = placeHolderNameCopy.replace(s + "|", "");
                }
            }
        }

        if (placeHolderNameCopy != null && !"".equals(placeHolderNameCopy)) {
            System.out.println("setPlaceHolderName ref:" + element.getRef() + ", placeHolderNameCopy:" + placeHolderNameCopy);

            element.setAttribute("", "placeHolderName", placeHolderNameCopy);
            // The remaining list is stored together with the Base64 form of the result text. Line
            // breaks are stripped from it so the attribute holds a single line.
            element.setAttribute("", "placeHolderText", Base64.encodeToString(((String) result).getBytes(), Base64.DEFAULT).replace("\n", ""));
        }
    }
}
