/*
 * Answers extra display, printing and skip-logic questions for one form question, on top of the
 * base prompt. Most getters read attributes from mTreeElement, the instance node resolved for the
 * prompt's index. Others compile an XPath string and evaluate it against the form instance, with
 * an EvaluationContext anchored at the index reference, or split pipe-delimited styling strings
 * into color ints. XPath syntax errors are printed and the method returns its default value.
 */
package org.elrovex.form.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.device.DeviceStringUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.RoundCornerBorderShape;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;

public final class StyledFormEntryPrompt extends FormEntryPrompt {

	/**
	 * The element field is filled by the superclass constructor, so a non-QuestionDef element is
	 * rejected only after that constructor runs. The node at the index reference is then resolved
	 * from the instance and kept in mTreeElement for the getters below.
	 */
	public StyledFormEntryPrompt(FormDef form, FormIndex index) {
		super(form, index);

		if (!(element instanceof QuestionDef)) {
			throw new IllegalArgumentException(
					"FormEntryPrompt can only be created for QuestionDef elements");
		}

		mTreeElement = form.getInstance().resolveReference(index.getReference());
	}

	/**
	 * This constructor passes the element straight to the superclass and does not repeat the
	 * QuestionDef check.
	 */
	public StyledFormEntryPrompt(FormDef form, FormIndex index,
			TreeElement element) {
		super(form, index, element);
	}
	
	/**
	 * Strips double quotes from the action parameter text and splits it on ';'. The first field
	 * has each flintIn replaced by flintIn2 and is evaluated raw. For example `flintIn(/a,/b);x`
	 * becomes `flintIn2(/a,/b)`. Returns null when there is no usable parameter or the expression
	 * does not parse.
	 */
	public Object[] getFlintIn2(){
		XPathConditional flintInCond = null;
		String flintInCondStr = null;
		Object[] results = null;
		try {
			if(getActionParamText2()!=null){
				String[] params = getActionParamText2().replace("\"", "").split(";");
				
				// At least two ';' fields are required, even though only the first one is used.
				if(params.length<2){
					System.out.println("getFlintIn2 exit due to invalid param: " + getActionParamText2());
					return null;
				}
				flintInCondStr = params[0].replaceAll("flintIn", "flintIn2");
			}else
				flintInCondStr = "";
			
			TextUtils2.printlnConcat("getFlintIn2 flintInCondStr: ", flintInCondStr, System.out);

			// With no action parameter the string is empty, nothing is evaluated, and null is
			// returned.
			if (flintInCondStr != null && !flintInCondStr.equals("")) {
				TreeElement templateNode = null;
				templateNode = form.getInstance().resolveReference(index.getReference());
				
				flintInCond = new XPathConditional(flintInCondStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				// Marking the context as a constraint with the node's current value as the
				// candidate lets the expression refer to this question's own answer.
				ec.isConstraint = true;
				ec.candidateValue = templateNode.getValue();

				// The raw result is cast to Object[], so any non-array result throws
				// ClassCastException, which the catch below does not handle.
				results = (Object[]) flintInCond.evalRaw(form.getInstance(), ec);
				System.out.println("flintInCondStr ret: " + results);
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getFlintIn2 ret: " + results);
		return results;
	}

	public int getDataType() {
		return mTreeElement.dataType;
	}

	/**
	 * Whether the caption should be shown
	 * @return
	 */
	public boolean isShowCaption() {
		return mTreeElement.isShowCaption();
	}

	public String getTemplateFileName() {
		// The index is the ordinal of FormEntryPrompt.PTouchTemplate.FILE_NAME, so reordering that
		// enum changes which '|' field is read. The pipe is escaped because split takes a regular
		// expression.
		String fileName = getPTouchSettingFile().split("\\|")[FormEntryPrompt.PTouchTemplate.FILE_NAME.ordinal()];
		DeviceStringUtils.logDebugConcat("getTemplateFileName:", fileName, "d");
		return fileName;
	}
	
	public int getNegativeNumberFormat(){
		return mTreeElement.getNegativeNumberFormat();
	}

	/**
	 * Evaluates the template's key-field filter with an empty candidate and formats the result.
	 * The expression must be a plain path, because it is cast to XPathPathExpr to find the target
	 * node whose dataType selects the date layout.
	 */
	public String getKeyFieldFilterValue() {
		String ret = "";
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		try {
			XPathConditional filterCond = new XPathConditional(template.getKeyFieldFilter());
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			ec.isConstraint = true;
			ec.candidateValue = new StringData("");
			Object value = filterCond.evalRaw(form.getInstance(), ec);
			System.out.println("getKeyFieldFilterValue value: " + (value != null ? (Object) value.getClass() : "null"));
			if (value != null) {
				// The path is contextualized against the evaluation context's reference so that
				// relative filter paths resolve under the current repeat instance.
				TreeReference targetTr = ((XPathPathExpr) filterCond.getExpr()).getReference()
						.contextualize(ec.getContextRef());
				TreeElement node = form.getInstance().resolveReference(targetTr);
				System.out.println("getKeyFieldFilterValue node.dataType: " + node.dataType);
				if (value instanceof Date) {
					// The pattern puts exactly one space between the date and the time, so
					// splitting on it gives the date in parts[0] and the time in parts[1].
					String[] parts = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
							.format((Date) value).split(" ");
					// 4: date only, 5: time only, otherwise date and time
					if (node.dataType == 4)
						ret = parts[0];
					else if (node.dataType == 5)
						ret = parts[1];
					else
						ret = parts[0] + " " + parts[1];
					// the formatted date is kept; the exception is only reported below
					throw new XPathSyntaxException();
				}
				// Numeric results are normalized, e.g. "12.500" becomes "12.5" and "100" stays
				// "100" because toPlainString avoids the 1E+2 form. Any zero becomes an unscaled
				// zero, so "0.00" gives "0".
				String text = value.toString().trim();
				try {
					BigDecimal decimal = new BigDecimal(text);
					text = (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
							: decimal.stripTrailingZeros()).toPlainString();
					if (text.endsWith(".0"))
						ret = text.replace(".0", "");
					else
						ret = text;
				} catch (NumberFormatException e) {
					// Text that is not numeric is returned trimmed and unchanged.
					ret = text;
					e.printStackTrace();
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		TextUtils2.printlnConcat("getKeyFieldFilterValue ret: ", ret, System.out);
		return ret;
	}

	public String getConstraintText() {
		if (mTreeElement.getConstraint() == null) {
			return null;
		}
		return mTreeElement.getConstraint().constraintMsg;
	}
	
	public boolean isForwardInput(){
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("forward");
	}

	/**
	 * The branches are tried in order and the first match decides. Data type 15 and score-summary
	 * controls use the inverted dispMobile flag. Control types 2 and 3 use hideInMobile. Data type
	 * 19 with action 14 is always hidden. Retrieve fields not marked hidden are hidden unless the
	 * retrieve-DS flag is set, or, without that flag, when they are modify-only.
	 */
	public boolean isHideInMobile() {
		if (mTreeElement.dataType == 15) {
			return !mTreeElement.dispMobile;
		} else if (mTreeElement.isScoreSummaryControl()) {
			return !mTreeElement.dispMobile;
		} else if (getControlType2() == 2
				|| getControlType2() == 3) {
			return mTreeElement.hideInMobile;
		} else if(mTreeElement.dataType == 19 && mTreeElement.getAction() == 14){
			return true;
		}else if (!mTreeElement.hideInMobile && mTreeElement.isRetrieve()) {
			if (mTreeElement.hasRetrieveDS()) {
				return !mTreeElement.isRetrieveDS();
			} else {
				return mTreeElement.isModifyOnly();
			}
		}
		// getModel may return null, so it is checked before appContext is used to ask whether
		// printing is in progress.
		FormEntryModel button = mTreeElement.getModel(mTreeElement);
		if(mTreeElement.isHideInPrinting() && button!=null && AppUtils.instance.isPrinting(button.formDef.appContext)){
			Log.d("d", "isHideInMobile in PRINTING:" + mTreeElement.getRef());
			return true;
		}
		return mTreeElement.hideInMobile;
	}
	
	/**
	 * Starts from the resource color, then looks up a per-form override keyed by the form key plus
	 * "_BORDER_ANSWER_COLOR". Any exception keeps the resource default.
	 */
	public int getBorderAnswerColor(Context c) {
		int color = c.getResources().getColor(R.color.cell_border_selected_color); 
		try {
			color = CustomLayoutUtils.INSTANCE
				.getCustomColor(c, getFormKey() +  "_BORDER_ANSWER_COLOR", R.color.cell_border_selected_color);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return color;
	}

	/**
	 * The label-shading string is split on '|' and needs at least three fields; the third holds
	 * the text color, e.g. "a|b|#FF0000" gives red. A malformed color makes Color.parseColor
	 * throw, uncaught here.
	 */
	public int getLabelTextColor(Context c) {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			String[] params = labelShading.split("\\|");
			if (params != null && params.length > 2) {
				String colorHex = params[2];
				if (colorHex != null && !colorHex.trim().equals(""))
					return Color.parseColor(colorHex);
			}
		}
		return c.getResources().getColor(R.color.shading_label_text_color);
	}

	/**
	 * Only parses the skip condition to see whether it calls if(); nothing is evaluated. A syntax
	 * error leaves the result false.
	 */
	public boolean isJumpToIf() {
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		String skipCond = template.getSkipCond();
		boolean isJumpToIf = false;
		TextUtils2.printlnConcat("isJumpToIf skipCond: ", skipCond, System.out);
		if (skipCond != null && !skipCond.equals("")) {
			try {
				XPathConditional cond = new XPathConditional(skipCond);
				XPathExpression expr = cond.getExpr();
				isJumpToIf = XPathExpression.findFunction(expr, new String[]{"if"});
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("isJumpToIf ret: " + isJumpToIf);
		return isJumpToIf;
	}

	/**
	 * Expressions containing if are evaluated raw: "End Of Form" or "End Of Group" mean skippable,
	 * and any other non-empty string is taken as a path, skippable only when that node is
	 * relevant. Otherwise the boolean result is used directly.
	 */
	public boolean isSkipable() {
		boolean hasEmpty = false;
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		String skipCond = template.getSkipCond();
		TextUtils2.printlnConcat("isSkipable skipCond: ", skipCond, System.out);
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement tempNode = null;
				tempNode = form.getInstance().resolveReference(index.getReference());

				XPathConditional skipCondition = new XPathConditional(skipCond
						.replace("if(", "ifSkip("));
				EvaluationContext ec = new EvaluationContext(
						form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = tempNode.getValue();
				XPathExpression expr = skipCondition.getExpr();
				boolean hasIf = XPathExpression.findFunction(expr, new String[]{"if", "ifSkip"});
				if(hasIf) {
					Object value = skipCondition.evalRaw(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);
					if ("End Of Form".equals(value) || "End Of Group".equals(value))
						hasEmpty = true;
					else if (value instanceof String && !((String) value).equals("")) {
						TreeReference targetTr = XPathReference.getPathExpr(
								(String) value).getReference();
						targetTr = targetTr.contextualize(index.getReference());
						TreeElement triggerNode = form.getInstance().resolveReference(targetTr);
						if (triggerNode != null) {
							System.out.println("isSkipable ifSkip triggerNode.relevant: "
									+ triggerNode.isRelevant());
							hasEmpty = triggerNode.isRelevant();
						}
					}
				} else {
					// The Boolean result is unboxed into hasEmpty.
					Boolean value = skipCondition.eval(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);
					hasEmpty = value;
				}

				// A non-empty auto-stamp trigger path can only turn an existing skippable result
				// into the relevance of that trigger node.
				if (hasEmpty && !"".equals(tempNode.getAutoStampTriggerPath())) {
					String targetPath = tempNode.getAutoStampTriggerPath();
					TreeReference targetTr = XPathReference.getPathExpr(
							targetPath).getReference();
					targetTr = targetTr.contextualize(index.getReference());
					TreeElement triggerNode = form.getInstance()
							.resolveReference(targetTr);
					if (triggerNode != null) {
						System.out.println("isSkipable triggerNode.relevant: "
								+ triggerNode.isRelevant());
						hasEmpty = triggerNode.isRelevant();
					}
				}

			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("isSkipable ret: " + hasEmpty);
		return hasEmpty;
	}

	/**
	 * The row color is read at the ROW_COLOR ordinal and at least two fields are needed. Returns
	 * 0, the transparent color int, when no color is set.
	 */
	public int getRowColor() {
		String rowShading = mTreeElement.getRowShading();
		if (rowShading != null && !rowShading.equals("")) {
			String[] params = rowShading.split("\\|");
			if (params != null && params.length > 1) {
				String colorHex = params[FormEntryPrompt.RowShading.ROW_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					return Color.parseColor(colorHex);
			}
		}
		return 0;
	}
	
	public boolean isCustomShading(){
		return !isDefaultShading();
	}
	
	/**
	 * Default shading means the node has no custom shading string.
	 */
	public boolean isDefaultShading(){
		String customShading = mTreeElement.getCustomShading();
		return customShading == null || customShading.equals("");
	}

	/**
	 * With custom shading enabled, the color comes from the ACTIVE_TEXT_COLOR field of the custom
	 * shading string, which needs at least three fields. Otherwise, only for shaded forms with
	 * default shading, it comes from the per-form "_activeTextColor" key. The isDefaultShading
	 * test excludes custom shading that is turned off. Any exception returns defaultColor.
	 */
	public int getActiveTextColor(Context c, int defaultColor) {
		int color = defaultColor;
		try {
			if(isCustomShading() && isCustomShadingEnabled()){
				String customShading = mTreeElement.getCustomShading();
				if (customShading != null && !customShading.equals("")) {
					String[] params = customShading.split("\\|");
					if (params != null && params.length > 2) {
						String colorHex = params[FormEntryPrompt.CustomShading.ACTIVE_TEXT_COLOR.ordinal()];
						if (colorHex != null && !colorHex.trim().equals(""))
							return Color.parseColor(colorHex);
					}
				}
			} else{
				if (CustomLayoutUtils.INSTANCE
						.isShaded(c, getFormKey())
						&& isDefaultShading()) {
					color = CustomLayoutUtils.INSTANCE
							.getCustomColor(c, getFormKey() + "_activeTextColor", R.color.cell_border_selected_color);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return color;
	}
	
	/**
	 * Uses the localized text for the advanced format ID when one exists, and the raw advanced
	 * format in any failure case.
	 */
	public String getDisplayFormat() {
		String displayFormat;
		try {
			if (((QuestionDef) element)
					.getAdvancedFormatID() != null) {
				displayFormat = localizer().getLocalizedText(
						((QuestionDef) element)
								.getAdvancedFormatID());
			} else {
				displayFormat = ((QuestionDef) element)
						.getAdvancedFormat();
			}
		} catch (NoLocalizedTextException mlte) {
			displayFormat = ((QuestionDef) element)
					.getAdvancedFormat();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			displayFormat = ((QuestionDef) element)
					.getAdvancedFormat();
		} catch (Exception e) {
			e.printStackTrace();
			displayFormat = ((QuestionDef) element)
					.getAdvancedFormat();
		}
		// Four-letter day tokens are replaced before three-letter ones; in the other order "DDDD"
		// would become "EEED". For example "dddd, MMM d" becomes "EEEE, MMM d".
		if(displayFormat!=null){
			displayFormat = displayFormat.replace("DDDD", "EEEE");
			displayFormat = displayFormat.replace("DDD", "EEE");
			displayFormat = displayFormat.replace("dddd", "EEEE");
			displayFormat = displayFormat.replace("ddd", "EEE");
		}
		TextUtils2.printlnConcat("displayFormat ", displayFormat, System.err);
		return displayFormat;
	}

	public String getRepeatHeader() {
		String header = "";
		String headerStr = mTreeElement.getReplaceRepeatHeader();		
		TextUtils2.printlnConcat("getRepeatHeader : ", headerStr, System.out);
		
		if (headerStr != null && !headerStr.equals("")) {
			try {
				XPathConditional header2 = new XPathConditional(headerStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				// A null result makes toString throw; the broad catch then leaves the header as
				// "".
				Object value = header2.evalRaw(form.getInstance(), ec);
				System.out.println("getRepeatHeader value: " + value);
				header = value.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TextUtils2.printlnConcat("getRepeatHeader ret: ", header, System.out);

		return header;
	}

	public String getCustomFormat() {
		return mTreeElement.getCustomFormat();
	}
	
	public String getFormKey(){
		// Without a form the key is "", so key-based color lookups search for the suffix alone.
		return form != null ? form.getFormKey() : "";
	}
	
	public int getPrintFontSize() {		
		return mTreeElement.getPrintFontSize();
	}
	
	public String getPrintPaperStyle() {	
		return mTreeElement.getPrintPaperStyle();
	}
	
	public String getPrintMediaType() {		
		return mTreeElement.getPrintMediaType();
	}
}
