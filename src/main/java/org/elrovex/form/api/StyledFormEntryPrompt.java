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

/**
 * Prompt for a single question bound to a tree element. It adds styling lookups taken from the
 * element's '|'-separated attributes and from per-form preferences. Fields are addressed by
 * ordinals of the FormEntryPrompt$ enums, so their order must match the attribute layout.
 */
public final class StyledFormEntryPrompt extends FormEntryPrompt {
	public boolean choicesLoaded = false;

	public StyledFormEntryPrompt(FormDef form, FormIndex index) {
		super(form, index);

		// Only questions can be prompted. Groups and repeats are refused here.
		if (!(element instanceof QuestionDef)) {
			throw new IllegalArgumentException(
					"FormEntryPrompt can only be created for QuestionDef elements");
		}

		mTreeElement = form.getInstance().resolveReference(index.getReference());
	}

	public StyledFormEntryPrompt(FormDef form, FormIndex index,
			TreeElement element) {
		// Unlike the other constructor, this one neither checks for a QuestionDef nor resolves the
		// element from the index.
		super(form, index, element);
	}

	/**
	 * @return the select choices of this question
	 */
	public Vector getChoices() {
		QuestionDef question = (QuestionDef) this.element;
		ItemsetBinding itemset = question.getDynamicChoices();

		if (itemset != null) {
			// load the dynamic choices only once
			if (!choicesLoaded) {
				TreeReference regexRef = getElement().getRef();
				form.populateDynamicChoices(itemset, regexRef);
				choicesLoaded = true;
			}
			return itemset.getChoices();
		} else {
			return question.getChoices();
		}
	}

	/**
	 * @return a pure text representation of the current answer.
	 */
	public String getAnswerDisplayText() {
		// Null when the element has no value yet.
		if (getElement().getValue() == null) {
			return null;
		}
		return getElement().getValue().getDisplayText();
	}

	/**
	 * @return The data object containing the answer to this dialog at the
	 *         FormIndex of this FormEntryPrompt, or null if no answer was
	 *         found.
	 */
	public IAnswerData getAnswerData() {
		QuestionDef question = (QuestionDef) this.element;
		ItemsetBinding itemset = question.getDynamicChoices();

		if (itemset != null) {

			// For multiselects we want to assign the next value from
			// the answer pool to the array of answers.
			if (itemset.valueRef != null) {
				// The stored answer is rebuilt from the current choice list. Each value maps to
				// the first choice with an equal value.
				Vector choices = getChoices();
				Vector values = new Vector<String>();
				// In copy mode the values come from each destination node, read through the
				// itemset's relative value. Otherwise they are the xmlValue of each selection in
				// the stored answer.
				if (itemset.copyMode) {

					TreeReference dataRef = itemset
							.getDestRef().contextualize(
									getElement().getRef());

					Vector<TreeReference> v = form.getInstance()
							.expandReference(dataRef);
					for (int i = 0; i < v.size(); i++) {
						TreeElement node = form.getInstance()
								.resolveReference(v.elementAt(i));
						values
								.addElement(itemset
										.getRelativeValue()
										.evalReadable(
												form.getInstance(),
												new EvaluationContext(
														form.exprEvalContext,
														node.getRef())));
					}
				} else {
					Vector selections = new Vector();
					IAnswerData data = getElement().getValue();

					if (data instanceof SelectMultiData) {
						selections = (Vector) data.getValue();
					} else if (data instanceof SelectOneData) {
						selections.addElement((Selection) data
								.getValue());
					}

					for (int i = 0; i < selections.size(); i++) {
						Selection s = (Selection) selections.elementAt(i);
						values.addElement(s.xmlValue);
					}
				}
				Vector selections = new Vector();
				for (int i = 0; i < values.size(); i++) {
					String value = (String) values.elementAt(i);
					SelectChoice choice = null;
					for (int j = 0; j < choices.size(); j++) {
						SelectChoice c = (SelectChoice) choices
								.elementAt(j);
						if (value.equals(c.getValue())) {
							choice = c;
							break;
						}
					}
					selections.addElement(choice.selection());
				}
				// No values gives null. A select-one question keeps only the first selection.
				if (selections.size() == 0)
					return null;
				// 3: select multi, 2: select one
				if (question.getControlType() == 3)
					return new SelectMultiData(selections);
				else if (question.getControlType() == 2)
					return new SelectOneData(
							(Selection) selections.elementAt(0));
				else
					throw new RuntimeException("can't happen");

			}
			// An itemset without a value reference always yields null, even if the element holds a
			// value.
			return null;
		} else if (getElement() == null) {
			return null;
		}

		return getElement().getValue();
	}
	
	public Object[] getFlintIn2(){
		XPathConditional flintInCond = null;
		String flintInCondStr = null;
		Object[] results = null;
		try {
			if(getActionParamText2()!=null){
				// Quotes are removed before splitting on ';', and at least two parts are required.
				// Only the first part is used, with flintIn renamed, so "flintIn(/a);x" evaluates
				// "flintIn2(/a)".
				String[] params = getActionParamText2().replace("\"", "").split(";");
				
				if(params.length<2){
					System.out.println("getFlintIn2 exit due to invalid param: " + getActionParamText2());
					return null;
				}
				flintInCondStr = params[0].replaceAll("flintIn", "flintIn2");
			}else
				flintInCondStr = "";
			
			TextUtils2.printlnConcat("getFlintIn2 flintInCondStr: ", flintInCondStr, System.out);

			if (flintInCondStr != null && !flintInCondStr.equals("")) {
				TreeElement templateNode = null;
				templateNode = form.getInstance().resolveReference(index.getReference());
				
				flintInCond = new XPathConditional(flintInCondStr);
				// Evaluated as a constraint, with the question's current value as the candidate
				// value.
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = templateNode.getValue();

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
	 * @return the tree element of this question
	 */
	public TreeElement getElement() {
		return mTreeElement;
	}

	/**
	 * Whether the caption should be shown
	 * @return
	 */
	public boolean isShowCaption() {
		return mTreeElement.isShowCaption();
	}

	/**
	 * P-Touch setting file values
	 * @return
	 */
	public String getPTouchSettingFile() {
		String barcodeProperties;
		try {
			barcodeProperties = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getPTouchSettingFileID());
		} catch (NoLocalizedTextException mlte) {
			barcodeProperties = ((QuestionDef) element)
					.getPTouchSettingFileValues();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getPTouchttingFileValues())");
			barcodeProperties = null;
		} catch (Exception e) {
			e.printStackTrace();
			barcodeProperties = null;
		}
		return barcodeProperties;
	}

	public String getTemplateFileName() {
		// The index is the ordinal of FormEntryPrompt.PTouchTemplate.FILE_NAME, so reordering that
		// enum changes which '|' field is read. The pipe is escaped because split takes a regular
		// expression.
		String fileName = getPTouchSettingFile().split("\\|")[FormEntryPrompt.PTouchTemplate.FILE_NAME.ordinal()];
		DeviceStringUtils.logDebugConcat("getTemplateFileName:", fileName, "d");
		return fileName;
	}
	
	public String getAndroidApp2(){
		String att = null;
		try {
			att = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getAndroidAppID());
		} catch (NoLocalizedTextException mlte) {
			att = ((QuestionDef) element).getAndroidApp();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getAttachFormInfo())");
			att = null;
		} catch (Exception e) {
			e.printStackTrace();
			att = null;
		}
		TextUtils2.printlnConcat("getAndroidApp: ", att, System.out);
		return att;
	}
	
	public String getActionParamText2() {
		String actionParamText;
		try {
			// Localised text is looked up by ID. A missing translation falls back to the
			// question's raw value, and no locale or any other failure gives null. The getters
			// below follow the same pattern.
			actionParamText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionParamTextID());
		} catch (NoLocalizedTextException mlte) {
			actionParamText = ((QuestionDef) element)
					.getActionParamText();
		}catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			actionParamText = null;
		} catch (NullPointerException npe) {
			System.err
					.println("getActionParamText NullPointerException");
			actionParamText = null;
		}catch (Exception e) {
			e.printStackTrace();
			actionParamText = null;
		}
		
		return actionParamText;
	}

	public String getActionParamQuestion2() {
		String actionParamQuestionText;
		try {
			actionParamQuestionText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionParamQuestionID());
		} catch (NoLocalizedTextException mlte) {
			actionParamQuestionText = ((QuestionDef) element)
					.getActionParamQuestion();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
			actionParamQuestionText = null;
		} catch (Exception e) {
			e.printStackTrace();
			actionParamQuestionText = null;
		}
		return actionParamQuestionText;
	}
	
	public String getActionParamProjectText2() {
		String actionParamProjectText;
		try {
			actionParamProjectText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionParamProjectTextID());
		} catch (NoLocalizedTextException mlte) {
			actionParamProjectText = ((QuestionDef) element)
					.getActionParamProjectText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamProjectText())");
			actionParamProjectText = null;
		} catch (Exception e) {
			e.printStackTrace();
			actionParamProjectText = null;
		}

		return actionParamProjectText;
	}

	public String getActionParamValue2() {
		String actionParamValuesText;
		try {
			actionParamValuesText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionParamValueID());
		} catch (NoLocalizedTextException mlte) {
			actionParamValuesText = ((QuestionDef) element)
					.getActionParamValue();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamValue())");
			actionParamValuesText = null;
		} catch (Exception e) {
			e.printStackTrace();
			actionParamValuesText = null;
		}

		return actionParamValuesText;
	}

	public String getActionParamSendValues2() {
		String actionParamValuesText;
		try {
			actionParamValuesText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionParamSendValuesID());
		} catch (NoLocalizedTextException mlte) {
			actionParamValuesText = ((QuestionDef) element)
					.getActionParamSendValues();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
			actionParamValuesText = null;
		} catch (Exception e) {
			e.printStackTrace();
			actionParamValuesText = null;
		}
		return actionParamValuesText;
	}
	
	public String getActionButtonText() {
		String btnText;
		try {
			btnText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element).getActionBtnTextID());
		} catch (NoLocalizedTextException mlte) {
			btnText = ((QuestionDef) element).getActionBtnText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			btnText = null;
		} catch (Exception e) {
			e.printStackTrace();
			btnText = null;
		}

		return btnText;
	}

	public String getPurchaseButtonText() {
		String btnText;
		try {
			btnText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getPurchaseBtnTextID());
		} catch (NoLocalizedTextException mlte) {
			btnText = ((QuestionDef) element).getPurchaseBtnText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getPurchaseBtnText())");
			btnText = null;
		} catch (Exception e) {
			e.printStackTrace();
			btnText = null;
		}

		return btnText;
	}

	public String getActionImageText() {
		String imgText;
		try {
			imgText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element).getActionImgTextID());
		} catch (NoLocalizedTextException mlte) {
			imgText = ((QuestionDef) element).getActionImgText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			imgText = null;
		} catch (Exception e) {
			e.printStackTrace();
			imgText = null;
		}

		return imgText;
	}

	public String getActionStatusText2() {
		String imgText;
		try {
			imgText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionStatusTextID());
		} catch (NoLocalizedTextException mlte) {
			imgText = ((QuestionDef) element).getActionStatusText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
			imgText = null;
		} catch (Exception e) {
			e.printStackTrace();
			imgText = null;
		}

		return imgText;
	}

	public String getActionMessage2() {
		String closeMessage = null;
		try {
			closeMessage = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getActionMessageID());
		} catch (NoLocalizedTextException mlte) {
			closeMessage = ((QuestionDef) element).getActionMessage();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getActionMessage())");
			closeMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
			closeMessage = null;
		}
		TextUtils2.printlnConcat("getActionMessage: ", closeMessage, System.out);
		return closeMessage;
	}
	
	public int getNegativeNumberFormat(){
		return mTreeElement.getNegativeNumberFormat();
	}

	public String getJumpToDataName() {
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		String skipCond = template.getSkipCond();
		String ret = "";
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement tempNode = null;
				tempNode = form.getInstance().resolveReference(index.getReference());

				// "if(" is rewritten to "ifSkip(" so the branch evaluates to a target name instead
				// of being tested as a condition.
				XPathConditional jumpToCond = new XPathConditional(skipCond
						.replace("if(", "ifSkip("));
				EvaluationContext ec = new EvaluationContext(
						form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = tempNode.getValue();
				Object value = jumpToCond.evalRaw(form.getInstance(), ec);
				System.out.println("getJumpToIfDataName value: " + value);
				// End markers are returned whole. Any other path is cut to its last segment, so
				// "/data/grp/q5" becomes "q5". A non-string or empty result leaves "".
				if (value instanceof String && !((String) value).equals("")) {
					ret = (String) value;
					if (ret.contains("End Of Group") || ret.contains("End Of Form"))
						;
					else
						ret = ret.substring(ret.lastIndexOf("/") + 1);
				}
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		TextUtils2.printlnConcat("getJumpToIfDataName ret: ", ret, System.out);
		return ret;
	}

	public String getKeyFieldFilterValue() {
		String ret = "";
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		try {
			// The candidate value is an empty string, so the filter is evaluated independently of
			// the question's answer.
			XPathConditional filterCond = new XPathConditional(template.getKeyFieldFilter());
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			ec.isConstraint = true;
			ec.candidateValue = new StringData("");
			Object value = filterCond.evalRaw(form.getInstance(), ec);
			System.out.println("getKeyFieldFilterValue value: " + (value != null ? (Object) value.getClass() : "null"));
			if (value != null) {
				// The key-field filter must be a bare path expression. Its reference, resolved
				// against the evaluation context, gives the node whose dataType selects the date
				// or time part below.
				TreeReference targetTr = ((XPathPathExpr) filterCond.getExpr()).getReference()
						.contextualize(ec.getContextRef());
				TreeElement node = form.getInstance().resolveReference(targetTr);
				System.out.println("getKeyFieldFilterValue node.dataType: " + node.dataType);
				// The date is formatted as "MM/dd/yyyy HH:mm:ss" in the default locale, so
				// parts[0] holds the date and parts[1] the time.
				if (value instanceof Date) {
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
				// Numbers are normalised before display. "12.500" becomes "12.5", "100" stays
				// "100" because toPlainString avoids "1E+2", and any zero such as "0.000" becomes
				// "0". Text that does not parse as a number is returned trimmed as it is.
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

	@Override
	public boolean isRemovingSpaceAbove() {
		return mTreeElement.isRemovingSpaveAbove();
	}

	@Override
	public boolean isRemovingSpaceBelow() {
		return mTreeElement.isRemovingSpaveBelow();
	}
	
	public boolean isEquallySpacedColumn() {
		// True only for a parent of dataType 18 with equally spaced columns.
		return mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18
				&& mTreeElement.getParent().bEquallySpaceColumns;
	}

	public String getConstraintText() {
		// Null when the element has no constraint.
		if (mTreeElement.getConstraint() == null) {
			return null;
		}
		return mTreeElement.getConstraint().constraintMsg;
	}

	/**
	 * Control type of the question
	 * 
	 * @return
	 */
	public int getControlType2() {
		return ((QuestionDef) element).getControlType();
	}

	public boolean isIntInput(){
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("int");
	}
	
	public boolean isForwardInput(){
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("forward");
	}

	public boolean isDisabled() {
		return !mTreeElement.isEnabled();
	}

	/**
	 * The first matching branch decides. Select questions, retrieve elements and the branches
	 * above it never reach the printing check below.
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
		FormEntryModel button = mTreeElement.getModel(mTreeElement);
		if(mTreeElement.isHideInPrinting() && button!=null && AppUtils.instance.isPrinting(button.formDef.appContext)){
			Log.d("d", "isHideInMobile in PRINTING:" + mTreeElement.getRef());
			return true;
		}
		return mTreeElement.hideInMobile;
	}

	public boolean isButtonStyled(Context c) {
		// && binds tighter than ||. Form-level button shading applies only with default shading,
		// while the element's own enabled button shading applies regardless.
		return CustomLayoutUtils.INSTANCE.isButtonShaded(c, getFormKey()) && isDefaultShading()
				|| isButtonShadingEnabled();
	}

	public boolean isInJLLGridTable() {
		return mTreeElement.isJLLGridTable()
				|| (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement
						.getParent().isJLLGridTable());
	}

	public boolean isInScoreTable() {
		return mTreeElement.isScoreTable()
				|| (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement
						.getParent().isScoreTable());
	}
	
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

	public boolean isHiddenAfterParse(){
		return mTreeElement.isHideAfterParse();
	}
	
	public boolean hasAnswerBorder(Context c) {
		boolean border = !mTreeElement.isRemoveBorderAnswer();
		try {
			if(isDefaultShading()){
				// With default shading the preference, false when unset, replaces the element's
				// own border setting.
				border = CustomLayoutUtils.INSTANCE
				.getCustomBoolean(c, getFormKey() +  "_BORDER_AROUND_ANSWER", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return border;
	}

	public int getHeadingColor() {
		int backColor = 0;
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			// Returns 0 when there is no custom shading or the heading field is blank. A malformed
			// hex string makes Color.parseColor throw.
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 1) {
				String colorHex = params[FormEntryPrompt.CustomShading.HEADING_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					backColor = Color.parseColor(colorHex);
			}
		}
		return backColor;
	}

	public int getLabelTextColor(Context c) {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			// The third field is the label text colour, so "a|b|#FF0000" gives 0xFFFF0000. Blank
			// or missing falls back to the resource colour.
			String[] params = labelShading.split("\\|");
			if (params != null && params.length > 2) {
				String colorHex = params[2];
				if (colorHex != null && !colorHex.trim().equals(""))
					return Color.parseColor(colorHex);
			}
		}
		return c.getResources().getColor(R.color.shading_label_text_color);
	}
	
	public int getRowColor2() {
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
			// The sixth field is parsed as an integer, so "a|b|c|d|e|7" gives 7. A missing or
			// blank field gives 5, and non-numeric text throws NumberFormatException.
			String[] params = gpsSettingStr.split("\\|");
			if (params != null && params.length > 5) {
				String s = params[5];
				if (s != null && !s.trim().equals(""))
					return Integer.parseInt(s);
			}
		}
		return 5;
}
	
	public boolean isGpsOption0() {
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
			String[] params = gpsSettingStr.split("\\|");
			// TRUE is matched without trimming, so " TRUE" counts as false. A missing field is
			// false. The next three options read fields 1 to 3 the same way.
			if (params != null && params.length > 0) {
				String s = params[0];
				if (s != null && s.equalsIgnoreCase("TRUE"))
					return true;
			}
		}
		return false;
	}
	
	public boolean isGpsOption1() {
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
			String[] params = gpsSettingStr.split("\\|");
			if (params != null && params.length > 1) {
				String s = params[1];
				if (s != null && s.equalsIgnoreCase("TRUE"))
					return true;
			}
		}
		return false;
	}
	
	public boolean isGpsOption2() {
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
			String[] params = gpsSettingStr.split("\\|");
			if (params != null && params.length > 2) {
				String s = params[2];
				if (s != null && s.equalsIgnoreCase("TRUE"))
					return true;
			}
		}
		return false;
	}
	
	public boolean isGpsOption3() {
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
			String[] params = gpsSettingStr.split("\\|");
			if (params != null && params.length > 3) {
				String s = params[3];
				if (s != null && s.equalsIgnoreCase("TRUE"))
					return true;
			}
		}
		return false;
	}
	
	public boolean hasNoGpsFlags() {
		// Also true when the GPS setting is empty or absent.
		return !isGpsOption1() && !isGpsOption0() && !isGpsOption2() && !isGpsOption3();
}
	
	public int getButtonHeadingColor() {
		int backColor = 0;
		String customShading = mTreeElement.getCustomButtonShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 1) {
				String colorHex = params[FormEntryPrompt.CustomButtonShading.HEADING_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					backColor = Color.parseColor(colorHex);
			}
		}
		return backColor;
	}

	public boolean isScanIgnored() {
		Log.e("d", "isIgnoreScanIf ref:" + mTreeElement.getRef() + ", ret:" + mTreeElement.isIgnoreScanIf());
		boolean isScanIgnored = mTreeElement.isIgnoreScanIf();
		return isScanIgnored;
	}
	
	public String getCameraApp2(){
		String att = null;
		try {
			att = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getCameraAppID());
		} catch (NoLocalizedTextException mlte) {
			att = ((QuestionDef) element).getCameraApp();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getCameraApp())");
			att = null;
		} catch (Exception e) {
			e.printStackTrace();
			att = null;
		}
		TextUtils2.printlnConcat("getCameraApp: ", att, System.out);
		return att;
	}
	
	public String getParsingInfo2(){
		String att = null;
		try {
			att = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getParsingInfoID());
		} catch (NoLocalizedTextException mlte) {
			att = ((QuestionDef) element).getParsingInfo();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
			att = null;
		} catch (Exception e) {
			e.printStackTrace();
			att = null;
		}
		return att;
	}

	public Hashtable getLookupValues() {
		if (hasLookup()) {
			TreeReference tr = index.getReference();
			StringData data = new StringData("");
			// The lookup condition is evaluated again on every call.
			Object results = form.evaluateLookupCond(tr, data);
			if (results instanceof Hashtable) {
				Hashtable values = (Hashtable) results;
				// The retrieved-condition entry is removed so callers see only looked-up values.
				// getRetrieveLookupCondition reads that entry from a fresh evaluation.
				values.remove(XPathFuncExpr.RETRIEVED_CONDITION);
				return values;
			}
		}
		return null;
	}
	
	public String getRetrieveLookupCondition() {
		String ret = "";
		TreeReference tr = null;
		if (hasLookup()) {
			tr = index.getReference();
			StringData data2 = new StringData("");
			Object results = form.evaluateLookupCond(tr, data2);
			if (results instanceof Hashtable) {
				ret = (String) (((Hashtable) results)
						.get(XPathFuncExpr.RETRIEVED_CONDITION));
			}
		}
		DeviceStringUtils.logDebugConcat("getRetrieveLookupCondString:", ret, "d");
		return ret;
	}

	public boolean hasLookup() {
		return mTreeElement.getLookup() != null
				&& mTreeElement.getLookup().lookupField != null;
	}

	/**
	 * @return the element name followed by the 1-based instance number of
	 *         each repeat level
	 */
	public String getIndexedName() {
		String suffix = "";
		// Walks from the outer level inward and stops at the first level with instance index -1.
		// Each inner number is put in front, so an outer repeat at instance 0 with an inner one at
		// instance 2 gives "name(3)(1)".
		for (FormIndex level = index; level != null && level.getInstanceIndex() != -1; level = level.getNextLevel()) {
			suffix = "(" + (level.getInstanceIndex() + 1) + ")" + suffix;
		}
		return mTreeElement.getName() + suffix;
	}

	public boolean isJumpToIf() {
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		String skipCond = template.getSkipCond();
		boolean isJumpToIf = false;
		TextUtils2.printlnConcat("isJumpToIf skipCond: ", skipCond, System.out);
		if (skipCond != null && !skipCond.equals("")) {
			try {
				// Only parses the skip condition and looks for an if call without evaluating it. A
				// syntax error gives false.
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
				// After the replacement only ifSkip can remain. A conditional form returns a value
				// to interpret, and any other form is evaluated as a plain boolean.
				boolean hasIf = XPathExpression.findFunction(expr, new String[]{"if", "ifSkip"});
				if(hasIf) {
					Object value = skipCondition.evalRaw(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);
					// The end markers always count as skippable. A returned path counts only while
					// its target node is relevant, and a path that resolves to nothing leaves the
					// result false.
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
					Boolean value = skipCondition.eval(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);
					hasEmpty = value;
				}

				// The auto-stamp trigger is checked last and can only turn a true result into the
				// trigger node's relevance. It never turns false into true.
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
	 * Whether this element is the check list entry of its group
	 * @return
	 */
	public boolean isCheckListEntry() {
		// item at 1, which is the second item and belong to group
		boolean parentUseChecklist = mTreeElement.getParent() != null
				&& mTreeElement.getParent().getChildAt(1) == mTreeElement
				&& mTreeElement.getParent().dataType == 18
				&& mTreeElement.getParent().bUseCheckList;
		return parentUseChecklist;
	}
	
	public int getShadingTextColor(Context c) {
		int color = Color.BLACK;
		try {
		if(isCustomShading() && isCustomShadingEnabled()){
			String customShading = mTreeElement.getCustomShading();
			if (customShading != null && !customShading.equals("")) {
				String[] params = customShading.split("\\|");
				if (params != null && params.length > 2) {
					String colorHex = params[FormEntryPrompt.CustomShading.TEXT_COLOR.ordinal()];
					if (colorHex != null && !colorHex.trim().equals(""))
						return Color.parseColor(colorHex);
				}
			}
			// With custom shading enabled but no text colour field, 0 is returned and not black.
			// Black is kept only when no branch applies or an exception is thrown.
			return 0;
		}else{
			if (CustomLayoutUtils.INSTANCE
					.isShaded(c, getFormKey())
					&& isDefaultShading()) {
				color = CustomLayoutUtils.INSTANCE
						.getCustomColor(c, getFormKey() + "_TEXT_COLOR", R.color.shading_text_color);
				return color;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return color;
	}

	public ColorStateList getTextColorList(Context c, boolean isHeading) {
		int color = getShadingTextColor(c);
			
    	ColorStateList colorList;
		if(isHeading){
			// ColorStateList takes the first state set that matches, so a selected heading gets
			// the selected colour even when it is disabled.
			colorList = new ColorStateList(
	    			new int[][] {
	    				new int[] { android.R.attr.state_selected }, // 1
	    				new int[] { -android.R.attr.state_enabled }, // 2
	    				new int[] { android.R.attr.state_enabled } // 3
	    			},
	    			new int[] {
	    				c.getResources().getColor(R.color.shading_selected_text_color), // 1
	    				c.getResources().getColor(R.color.shading_disable_text_color), // 2
	    				color // 3
	    			}
	    	);
		}else{
			colorList = new ColorStateList(
    			new int[][] {
    				new int[] { -android.R.attr.state_enabled }, // 2
    				new int[] { android.R.attr.state_enabled } // 3
    			},
    			new int[] {
    				c.getResources().getColor(R.color.shading_disable_text_color), // 2
		    		 color // 3 
    			}
    	);

		}
		return colorList;
	}

	public ColorStateList getAnswerTextColorList(Context c, ColorStateList defaultList) {
		String color = mTreeElement.getAnswerTextColor();
		try {
			// With default shading the preference replaces the element's colour. A blank or
			// malformed value returns defaultList, and a parsed colour is used for both enabled
			// and disabled.
			if(isDefaultShading())
				color = CustomLayoutUtils.INSTANCE.getCustomText(c, getFormKey() + "_ANSWER_TEXT_COLOR", "");
			if(color!=null && !color.trim().equals("")) {
				int answerColor = Color.parseColor(color);
				return new ColorStateList(
						new int[][] {
							new int[] { -android.R.attr.state_enabled },
							new int[] { android.R.attr.state_enabled }
						},
						new int[] { answerColor, answerColor });
			}
		} catch (Exception e) {
			Log.e("d", "getAnswerTextColor val:" + color);
			e.printStackTrace();
		}
		return defaultList;
	}
	
	public ColorStateList getRowTextColorList(Context c, boolean isHeading) {
		int color = Color.BLACK;	
		if(isRowShadingEnabled()){
			// With element row shading enabled but no text colour field, the colour stays 0.
			color = 0;
			String rowShading = mTreeElement.getRowShading();
			if (rowShading != null && !rowShading.equals("")) {
				String[] params = rowShading.split("\\|");
				if (params != null && params.length > 1) {
					String colorHex = params[FormEntryPrompt.RowShading.ROW_TEXT_COLOR.ordinal()];
					if (colorHex != null && !colorHex.trim().equals(""))
						color = Color.parseColor(colorHex);
				}
			}
		}else{
			if(CustomLayoutUtils.INSTANCE.isRowShaded(c, getFormKey()) && isDefaultShading()){
				color = CustomLayoutUtils.INSTANCE
						.getCustomColor(c, DeviceStringUtils.concat(getFormKey(), "_ROW_TEXT_COLOR"), R.color.shading_text_color);
			}
		}

    	ColorStateList colorList;
		if(isHeading){
			colorList = new ColorStateList(
	    			new int[][] {
	    				new int[] { android.R.attr.state_selected }, // 1
	    				new int[] { -android.R.attr.state_enabled }, // 2
	    				new int[] { android.R.attr.state_enabled } // 3
	    			},
	    			new int[] {
	    				c.getResources().getColor(R.color.shading_selected_text_color), // 1
	    				c.getResources().getColor(R.color.shading_disable_text_color), // 2
	    				color // 3
	    			}
	    	);
		}else{
			// Unlike headings, non-heading rows use the same colour when disabled.
			colorList = new ColorStateList(
    			new int[][] {
    				new int[] { -android.R.attr.state_enabled }, // 2
    				new int[] { android.R.attr.state_enabled } // 3
    			},
    			new int[] {
    				color, // 2
		    		color // 3 
    			}
    	);

		}
		return colorList;
	}
	
	public int getShadingColor(Context c) {
		int color = 0;
		try {
				if (isCustomShading() && isCustomShadingEnabled()) {
					color = getHeadingColor();					
				}else {
					if (CustomLayoutUtils.INSTANCE
							.isShaded(c, getFormKey())
							&& isDefaultShading()) {
						color = CustomLayoutUtils.INSTANCE.getHeadingColor(c, getFormKey());						
					}
				}
				
				// 0 means no shading applies. The inputs are logged to show which branch gave it.
				if(color==0){
					Log.i("", "isCustomShading: " + isCustomShading() + ", isDefaultShading: " + isDefaultShading() 
							+ ", getCustomHeadingColor: " +  getHeadingColor()
							+ ", getHeadingColor: " + CustomLayoutUtils.INSTANCE.getHeadingColor(c, getFormKey())
							+ ", isShading: " + CustomLayoutUtils.INSTANCE
							.isShaded(c, getFormKey()));
				}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return color;
	}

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
	
	public int getRowBackgroundColor(Context c) {
		int color = 0;
		try {
			if(isRowShadingEnabled())
				color = getRowColor(); 
			else
				if(CustomLayoutUtils.INSTANCE.isRowShaded(c, getFormKey()) && isDefaultShading()) 
					color = CustomLayoutUtils.INSTANCE.getRowColor(c, getFormKey());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	
		return color;
	}
	
	public boolean hasRowBackground(Context c) {
		boolean hasColor = false;
		try {
			if(isRowShadingEnabled()){
				// Enabled element row shading counts only with a non-zero colour. Form-level row
				// shading always counts as a background.
				if(getRowColor()!=0){
					hasColor = true;
				}
			}else if(CustomLayoutUtils.INSTANCE.isRowShaded(c, getFormKey()) && isDefaultShading()){
				hasColor = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return hasColor;
	}


	public boolean hasHeadingBorder(Context c) {
		boolean border = false;
		try {
			if(isCustomShading())
				border = isCustomBorderShading();
			else if(isDefaultShading())
				border = CustomLayoutUtils.INSTANCE.getCustomBoolean(c, getFormKey() + "_BORDER_AROUND_HEADING", false);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return border;
	}
	
	public boolean hasAnswerBackground(Context c) {
		String color = mTreeElement.getAnswerBGColor();
		try {
			// With default shading the form preference replaces the element's colour, and an empty
			// preference means no background. The key must match getAnswerBackgroundColor.
			if(isDefaultShading())
				color = CustomLayoutUtils.INSTANCE.getCustomText(c, getFormKey() + "_ANSWER_BG_TEXT_COLOR", "");
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		
		return color!=null && !color.trim().equals("");
	}
	
	public int getAnswerBackgroundColor(Context c, int defaultColor) {
		String color = mTreeElement.getAnswerBGColor();
		try {
			if(isDefaultShading())
				color = CustomLayoutUtils.INSTANCE.getCustomText(c, getFormKey() + "_ANSWER_BG_TEXT_COLOR", "");
			if(color!=null && !color.trim().equals(""))
				return Color.parseColor(color);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		
		return defaultColor;
	}
	
	public boolean isCustomShading(){
		// Any non-empty shading string counts as custom even when its enable field is false. Such
		// elements then lose the form-level preference shading.
		return !isDefaultShading();
	}

	public boolean isCustomShadingEnabled(){
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 0) {
				// The enable field is trimmed and compared case-insensitively, so " true " enables
				// shading.
				String enable = params[FormEntryPrompt.CustomShading.ENABLE.ordinal()];
				if (enable != null && enable.trim().toUpperCase().equals("TRUE"))
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	public boolean isCustomBorderShading(){
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 3) {
				String enable = params[FormEntryPrompt.CustomShading.BORDER.ordinal()];
				if (enable != null && enable.trim().toUpperCase().equals("TRUE"))
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	public boolean isDefaultShading(){
		String customShading = mTreeElement.getCustomShading();
		return customShading == null || customShading.equals("");
	}
	
	public boolean isRowShadingEnabled(){
		String rowShading = mTreeElement.getRowShading();
		if (rowShading != null && !rowShading.equals("")) {
			String[] params = rowShading.split("\\|");
			if (params != null && params.length > 0) {
				String enable = params[FormEntryPrompt.RowShading.ENABLE.ordinal()];
				if (enable != null && enable.trim().toUpperCase().equals("TRUE"))
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	public boolean isButtonShadingEnabled(){
		String customShading = mTreeElement.getCustomButtonShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 0) {
				String enable = params[FormEntryPrompt.CustomButtonShading.ENABLE.ordinal()];
				if (enable != null && enable.trim().toUpperCase().equals("TRUE"))
					return true;
				else
					return false;
			}
		}
		return false;
	}

	public int getActiveTextColor(Context c, int defaultColor) {
		int color = defaultColor;
		try {
			if(isCustomShading() && isCustomShadingEnabled()){
				String customShading = mTreeElement.getCustomShading();
				if (customShading != null && !customShading.equals("")) {
					String[] params = customShading.split("\\|");
					if (params != null && params.length > 2) {
						// Custom shading without an active text colour keeps defaultColor.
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
	
	public int getActiveButtonTextColor(int defaultColor) {
		int color = defaultColor;
		String customShading = mTreeElement.getCustomButtonShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 3) {
				String colorHex = params[FormEntryPrompt.CustomButtonShading.ACTIVE_TEXT_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					return Color.parseColor(colorHex);
			}
		}
		return color;
	}
	
	public ColorStateList getButtonTextColorList(Context c) {
    	int color = c.getResources().getColor(R.color.shading_enabled_text_color);
    	int activeColor = c.getResources().getColor(R.color.shading_selected_text_color);

		try {
			if(isButtonShadingEnabled()){
				color = getButtonTextColor();
				activeColor = getActiveButtonTextColor(activeColor);
				
			} else{
				if(CustomLayoutUtils.INSTANCE.isButtonShaded(c, getFormKey()) && isDefaultShading()){
					color = CustomLayoutUtils.INSTANCE.getButtonTextColor(c, getFormKey());
					activeColor = CustomLayoutUtils.INSTANCE.getButtonActiveTextColor(c, getFormKey());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

    	// The selected entry also requires enabled, so a selected but disabled button falls
    	// through to the disabled colour.
    	ColorStateList colorList = new ColorStateList(
    			new int[][] {
    				new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }, // 1
    				new int[] { -android.R.attr.state_enabled }, // 2
    				new int[] { android.R.attr.state_enabled } // 3
    			},
    			new int[] {
    				activeColor, // 1
    				c.getResources().getColor(R.color.shading_disable_text_color), // 2
    				color // 3
    			}
    	);
    	
    	return colorList;
	}
	
	public int getButtonTextColor() {
		// 0 when the button shading has no text colour field.
		int color = 0;
		String customShading = mTreeElement.getCustomButtonShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 2) {
				String colorHex = params[FormEntryPrompt.CustomButtonShading.TEXT_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					return Color.parseColor(colorHex);
			}
		}
		return color;
	}

	public StateListDrawable getButtonBackground(Context c) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable pressedDrawable;

		int fill = c.getResources().getColor(R.color.shading_button_fill_color);
		int border = Color.BLACK;
		int activeColor = c.getResources().getColor(R.color.shading_button_pressed_color);
		float borderWidth = c.getResources().getDimension(R.dimen.shading_border_width);
		boolean roundedCorner = false;
		try {
			if(isButtonShadingEnabled()){
				// Fill may be 0 when the button shading has no heading colour. The border stays
				// black unless a colour is given.
				fill = getButtonHeadingColor();
				String customShading = mTreeElement.getCustomButtonShading();
				if (customShading != null && !customShading.equals("")) {
					String[] params = customShading.split("\\|");
					if (params != null && params.length > 3) {
						String colorHex = params[FormEntryPrompt.CustomButtonShading.BORDER_COLOR.ordinal()];
						if (colorHex != null && !colorHex.trim().equals(""))
							border = Color.parseColor(colorHex);
					}
				}
				String customCornerShading = mTreeElement.getCustomButtonShading();
				if (customCornerShading != null && !customCornerShading.equals("")) {
					String[] params = customCornerShading.split("\\|");
					if (params != null && params.length > 3) {
						String enable = params[FormEntryPrompt.CustomButtonShading.ROUNDED_CORNER.ordinal()];
						if (enable != null && enable.trim().toUpperCase().equals("TRUE"))
							roundedCorner = true;
					}
				}
			} else {
				if(CustomLayoutUtils.INSTANCE.isButtonShaded(c, getFormKey()) && isDefaultShading()){
					fill = CustomLayoutUtils.INSTANCE.getButtonShadedColor(c, getFormKey());
					border = CustomLayoutUtils.INSTANCE.getCustomColor(c, getFormKey() + "_buttonBorderColor", R.color.shading_button_fill_color);
					roundedCorner = CustomLayoutUtils.INSTANCE.getCustomBoolean(c, getFormKey() + "_buttonRoundedCorner", false); 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		float radius = 0;
		if(roundedCorner){
			// The 5dp radius scales with screen density. At a density of 2.0 it becomes 10 pixels.
			radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
		}
		
		// The pressed fill always comes from the resource colour. Only the border and radius
		// follow the shading.
		pressedDrawable = new ShapeDrawable(new RoundCornerBorderShape(c, activeColor, border, borderWidth, radius));		
		// StateListDrawable uses the first state that matches, so the pressed state must be added
		// before the enabled one. In the other order an enabled button would never show the
		// pressed fill.
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable); 
		
		drawable.addState(new int[]{android.R.attr.state_enabled}, 
				new ShapeDrawable(new RoundCornerBorderShape(c, fill, border, borderWidth, radius)));

		return drawable;
	}
	
	public String getDisplayFormat() {
		String displayFormat;
		try {
			// A null ID skips the localizer. Every failure falls back to the question's raw
			// format, unlike the other text getters, which return null when no locale is set.
			if (((QuestionDef) element)
					.getAdvancedFormatID() != null) {
				displayFormat = form.getLocalizer().getLocalizedText(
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
		// Day-name tokens are turned into the SimpleDateFormat weekday pattern, longest first so
		// that "DDDD" is not left as "EEED". "dddd, MMM d" becomes "EEEE, MMM d".
		if(displayFormat!=null){
			displayFormat = displayFormat.replace("DDDD", "EEEE");
			displayFormat = displayFormat.replace("DDD", "EEE");
			displayFormat = displayFormat.replace("dddd", "EEEE");
			displayFormat = displayFormat.replace("ddd", "EEE");
		}
		TextUtils2.printlnConcat("displayFormat ", displayFormat, System.err);
		return displayFormat;
	}

	public String getHelpText2() {
		String helpText;
		try {
			helpText = form.getLocalizer().getLocalizedText(
					((QuestionDef) element).getHelpTextID());
		} catch (NoLocalizedTextException mlte) {
			helpText = ((QuestionDef) element).getHelpText();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getHelpText())");
			helpText = null;
		} catch (Exception e) {
			e.printStackTrace();
			helpText = null;
		}
		return helpText;
	}

	public String getErrorMessage() {
		String errorMsg;
		try {
			errorMsg = form.getLocalizer().getLocalizedText(
					((QuestionDef) element)
							.getCustomErrorMessageID());
		} catch (NoLocalizedTextException mlte) {
			errorMsg = ((QuestionDef) element).getCustomErrorMessage();
		} catch (UnregisteredLocaleException nlse) {
			System.err
					.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
			errorMsg = null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = null;
		}

		return errorMsg;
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
				Object value = header2.evalRaw(form.getInstance(), ec);
				System.out.println("getRepeatHeader value: " + value);
				// Any failure, including a null result, leaves the header empty.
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
	
	public boolean shouldShowImage() {
		// 20 and 11: image and video types
		if ((mTreeElement.dataType != 20 && mTreeElement.dataType != 11)
				|| mTreeElement.isUseActionButton())
			return mTreeElement.isUseImage();
		return true;
	}
	
	public String getFormKey(){
		// Without a form the key is empty, so preference keys reduce to their suffix, such as
		// "_TEXT_COLOR".
		return form != null ? form.getFormKey() : "";
	}
	
	public boolean isShading(Context c) {
		return CustomLayoutUtils.INSTANCE.isShaded(c, getFormKey()) && isDefaultShading() || isCustomShading() && isCustomShadingEnabled();
	}
	
	public boolean usesRowShading(Context c) {
		return CustomLayoutUtils.INSTANCE.isRowShaded(c, getFormKey()) && isDefaultShading() || isRowShadingEnabled();
	}

	public float getTextSizeOffset(){
		TreeElement parentNode = mTreeElement.getParent();
		// Only a parent of dataType 18 that is neither a score table nor a JLL grid adjusts size.
		// "small" gives -0.25 and "large" +0.25, compared case-sensitively, and anything else
		// gives 0.
		if(parentNode!=null && parentNode.dataType == 18 && !parentNode.isScoreTable() && !parentNode.isJLLGridTable()){
			String sizeStr = parentNode.getTextSize();
			if(sizeStr!=null && !sizeStr.equals("")){
				if(sizeStr.equals("small"))
					return -0.25f;
				else if(sizeStr.equals("large"))
					return 0.25f;
			}
		}
		return 0f;
	}

	public int getMapAction() {
		return mTreeElement.getMapAction();
	}
	
	public int getPrintFontSizeInPixels(String text) {	
		return mTreeElement.getPrintFontSizeInPixel(text);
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
	
	public int getPrintCopyCount() {
		String expr = mTreeElement.mOptions.getValue("numberOfCopy");
		int ret = 1;
		try {
			XPathConditional cond = new XPathConditional(expr);
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			Object value = cond.evalRaw(form.getInstance(), ec);
			
			// A count below 1, or any failure while evaluating numberOfCopy, prints one copy. An
			// expression giving 3 prints 3.
			int count = XPathFuncExpr.toInt(value).intValue();
			if (count >= 1) {
				ret = count;
			} else {
				System.out.println("getPrintNumOfCopy set ret=1 due to " + count + "<1");
			}
			System.out.println("getPrintNumOfCopy ret: " + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	public int sendDispatchDelay(){
		return mTreeElement.sendDispatchAfter();
	}
}
