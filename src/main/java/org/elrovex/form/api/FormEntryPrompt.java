/*
 * Wraps one question of a loaded form for the UI: it pairs the form's question definition with the
 * instance node that stores the answer, and most getters read a display or behaviour option from
 * that node. Answer accessors rebuild select answers from itemset choices, which load into the
 * question's itemset on first use and stay cached behind two per-prompt flags that
 * expireDynamicChoices clears. Text getters try the active localizer with the question's text ID
 * and fall back to the definition's raw text. Other methods evaluate the node's XPath settings
 * (skip and jump conditions, trending dates, key filters, lookups, copy counts) against the form
 * instance. Pipe-separated option strings for shading, GPS and label-printer templates are parsed
 * into colors, flags and numbers, and per-question settings are combined with form-wide settings
 * from CustomLayoutUtils. Registering a widget makes the prompt observe its node so that state
 * changes refresh the widget.
 */
package org.elrovex.form.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.RoundCornerBorderShape;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.formmanager.view.IQuestionWidget;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import android.device.DeviceStringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import java.math.BigInteger;

/**
 * FormEntryPrompt represents a question which the user will see and interact
 * with.
 *
 */
public class FormEntryPrompt extends FormEntryCaption {
	private static final String TAG = "FormEntryPrompt";

	/**
	 * Field positions inside the pipe-separated custom shading string; each ordinal is the index
	 * the parsers read, so "TRUE|#336699|#FFFFFF|TRUE|#FFFF00" gives the enable flag at 0, heading
	 * color at 1, text color at 2, border flag at 3 and active text color at 4. Reordering
	 * constants shifts every lookup.
	 */
	enum CustomShading {
		ENABLE, HEADING_COLOR, TEXT_COLOR, BORDER, ACTIVE_TEXT_COLOR
	}

	/**
	 * Field positions in the row shading string: enable flag at 0, row background color at 1, row
	 * text color at 2.
	 */
	enum RowShading {
		ENABLE, ROW_COLOR, ROW_TEXT_COLOR
	}

	/**
	 * Field positions in the button shading string: enable flag 0, fill color 1, text color 2,
	 * active text color 3, border color 4, rounded-corner flag 5.
	 */
	enum CustomButtonShading {
		ENABLE, HEADING_COLOR, TEXT_COLOR, ACTIVE_TEXT_COLOR, BORDER_COLOR, ROUNDED_CORNER
	}

	/**
	 * Positions in the pipe-separated label-printer template setting: download link, file name and
	 * key take the first three fields, and FIELDS marks index 3, where repeating triplets of
	 * object name, skip condition and index begin (see getTemplateFields).
	 */
	public enum PTouchTemplate {
		DOWNLOAD_LINK, FILE_NAME, KEY, FIELDS
	}

	/**
	 * Instance node that holds this question's answer and its display options; nearly every getter
	 * below reads through it, and register and unregister attach this prompt to it as a state
	 * observer.
	 */
	public TreeElement mTreeElement; // A reference to the node associated with this
	// prompt
	// Lazy eval of choices.
	boolean dynamicChoicesPopulated = false;

	/**
	 * Leaves form, index and node unset, so any accessor that dereferences mTreeElement needs them
	 * filled in first.
	 */
	protected FormEntryPrompt() {};

	/**
	 * Constructs a new prompt for the question at the given index in the given
	 * form.
	 */
	public FormEntryPrompt(FormDef form, FormIndex index) {
		super(form, index);
		// The (QuestionDef) casts throughout this class rely on this check, since only question
		// definitions carry control types, choices and text IDs.
		if (!(element instanceof QuestionDef)) {
			throw new IllegalArgumentException("FormEntryPrompt can only be created for QuestionDef elements");
		}
		// Resolves the node from the live instance through the index's reference, so the prompt
		// reads the answer of that exact repeat instance.
		mTreeElement = form.getInstance().resolveReference(index.getReference());
	}

	/**
	 * Takes the node as given: unlike the other constructor it neither checks that the element is
	 * a question nor resolves the node from the instance, so the caller must pass a matching pair.
	 */
	public FormEntryPrompt(FormDef form, FormIndex index, TreeElement element) {
		super(form, index);
		mTreeElement = element;
	}

	/**
	 * @return int control type of the question
	 */
	public int getControlType() {
		return ((QuestionDef) element).getControlType();
	}

	/**
	 * @return int from TreeReference for data type of this Node
	 */

	public int getDataType() {
		return mTreeElement.dataType;
	}

	/**
	 * This subclass of formEntryCaption can answer the following question:
	 * 'What answer is currently associated with this prompt?'
	 *
	 * @return The IAnswerData in the tree referenced by this prompt
	 */
	public IAnswerData getAnswerValue() {
		// Rebuilds the answer for itemset-backed selects: the stored choice values are collected
		// first, then each is mapped back to the SelectChoice with the same value, so the returned
		// Selection objects come from the current choice list. Questions without an itemset return
		// the node's raw value.
		QuestionDef q = (QuestionDef) element;
		ItemsetBinding itemset = q.getDynamicChoices();

		if (itemset != null) {
			if (itemset.valueRef != null) { // no 'label-only' support
				// Calling getSelectChoices here fills the itemset on the first call for this
				// prompt, so the matching loop below searches the loaded choices.
				Vector<SelectChoice> choices = getSelectChoices(); // no filtering performed here

				Vector matchedValues = new Vector();
				// In copy mode the answer lives as copied itemset nodes under the destination
				// reference rather than as a selection value, so the values are read back from
				// those nodes.
				if (itemset.copyMode) {
					// we are copying all itemset nodes that match selected SelectChoice
					// value into our current tree location.
					TreeReference destRef = itemset.getDestRef().contextualize(mTreeElement.getRef());
					// Expands the contextualized destination into one reference per copied node;
					// an empty expansion leaves matchedValues empty and the method returns null
					// below.
					Vector<TreeReference> selectedRefs = form.getInstance().expandReference(destRef); // copy set

					for (int i = 0; i < selectedRefs.size(); ++i) {
						TreeReference selectedRef = selectedRefs.elementAt(i);
						TreeElement selectedElem = form.getInstance().resolveReference(selectedRef);
						// Each copied node becomes the evaluation context, so the itemset's
						// relative value expression reads that node's own value.
						EvaluationContext selectedContext = new EvaluationContext(form.exprEvalContext, selectedElem.getRef()); //use all refs
						Object value = itemset.getRelativeValue().evalReadable(form.getInstance(), selectedContext);
						matchedValues.addElement(value);
					}
				} else {
					// Non-copy mode reads the stored selections: a multi-select answer yields its
					// vector of Selection objects, a single select is wrapped in a one-element
					// vector, and any other answer type or no answer leaves the set empty.
					Vector selectedSet = new Vector();
					IAnswerData answerData = mTreeElement.getValue();
					if (answerData instanceof SelectMultiData) {
						selectedSet = (Vector) (answerData).getValue();
					} else if (answerData instanceof SelectOneData) {
						selectedSet = new Vector();
						selectedSet.addElement((Selection) (answerData).getValue());
					}

					for (int i = 0; i < selectedSet.size(); i++) {
						Selection s = (Selection) selectedSet.elementAt(i);
						matchedValues.addElement(s.xmlValue);
					}
				}

				//iterate over selected matched values.
				Vector selections = new Vector();
				// Linear scan per stored value taking the first choice with an equal value; with
				// choices a, b, c and stored values c, a the selections come out in stored order,
				// c then a.
				for (int i = 0; i < matchedValues.size(); i++) {
					String val = (String) matchedValues.elementAt(i);
					SelectChoice match = null;
					for (int j = 0; j < choices.size(); j++) {
						SelectChoice sc = choices.elementAt(j);
						if (val.equals(sc.getValue())) {
							match = sc;
							break;
						}
					}
					selections.addElement(match.selection());
				}

				// No stored values means no answer, so null is returned instead of an empty
				// selection.
				if (selections.size() == 0)
					return null;

				IAnswerData data = null;
				// Control type 3 builds a multi-select answer with every match, 2 a single select
				// with only the first match; these are the only two codes handled.
				if (q.getControlType() == 3) {
					data = new SelectMultiData(selections);
				} else if (q.getControlType() == 2) {
					data = new SelectOneData((Selection) selections.elementAt(0));
				} else {
					throw new RuntimeException("can't happen");
				}
				return data;
			} else {
				return null;
			}
		} else {
			// Without an itemset the stored value is returned as is, and a null node gives null.
			return mTreeElement == null ? null : mTreeElement.getValue();
		}
	}

	public String getAnswerText() {
		// Display text of the stored value, or null when the node has no value.
		if (mTreeElement.getValue() == null) {
			return null;
		}

		return mTreeElement.getValue().getDisplayText();
	}

	/**
	 * @return The constraint message of this prompt, or null if there is no
	 *         constraint
	 */

	public String getConstraintText() {
		// Null when the node carries no constraint, otherwise that constraint's message.
		if (mTreeElement.getConstraint() == null) {
			return null;
		}
		return mTreeElement.getConstraint().constraintMsg;
	}

	/**
	 * @return The data structure containing the choices in a multiple choice
	 *         question
	 */
	public Vector<SelectChoice> getSelectChoices() {
		// Returns the itemset's choices for questions with dynamic choices, loading them into the
		// itemset against this node's absolute reference on the first call; static questions
		// return the definition's fixed choice list.
		QuestionDef q = (QuestionDef) element;
		ItemsetBinding itemset = q.getDynamicChoices();

		if (itemset != null) {
			if (!dynamicChoicesPopulated) {
				//we've yet to populate the actual choices for this itemset, need to parse
				//xml instance

				form.populateDynamicChoices(itemset, mTreeElement.getRef()); //NOTE: we use the absolute ref, not the relative one
                // Set only after populateDynamicChoices returns, so an exception there leaves the
                // flag false and the next call tries the load again.
                dynamicChoicesPopulated = true;
			}
			// only supporting non-localized labels for now.
			return itemset.getChoices();
		} else {
			return q.getChoices();
		}
	}

	public void expireDynamicChoices() {
		// Clears both lazy-load flags (this one for getSelectChoices, choicesLoaded for
		// getChoices) and empties the itemset, so the next call of either method reloads choices
		// from the current instance data.
		dynamicChoicesPopulated = false;
		choicesLoaded = false;

		QuestionDef q = (QuestionDef) element;
		ItemsetBinding itemset = q.getDynamicChoices();
		if (itemset != null) {
			itemset.clearChoices();
		}
	}

	public String getHelpText() {
		// Lookup pattern shared by the text getters below: the text ID is resolved in the active
		// locale; when it has no localized entry the raw text on the definition is used; when no
		// locale is registered or anything else fails, a warning is printed and null returned.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getHelpTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getHelpText();
		} catch (UnregisteredLocaleException nre) {
			// This branch falls through to the final return, so the result is null rather than the
			// raw help text.
			System.err.println("Warning: No Locale set yet (while attempting to getHelpText())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionParamProjectText() {
		// Localized project text for the action parameter, with the definition's raw text as
		// fallback; getActionParamProjectText2 follows the same rules.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamProjectTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamProjectText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamProjectText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getActionParamText() {
		// Same pattern, with a NullPointerException caught ahead of the generic handler and logged
		// with its own message; every failure branch still returns null. getActionParam delegates
		// here.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (NullPointerException nre) {
			System.err.println("getActionParamText NullPointerException");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionParamQuestionText() {
		// Localized question path for the action parameter; getActionParamQuestion delegates here.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamQuestionID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamQuestion();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionStatusText() {
		// Localized status text for the action, falling back to the raw status text;
		// getActionStatusText2 returns the same.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionStatusTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionStatusText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionBtnText() {
		// Localized action button caption; getActionButtonText returns the same result.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionBtnTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionBtnText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionParamSendValues() {
		// Localized list of values the action sends, raw text when no localized entry exists.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamSendValuesID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamSendValues();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionParamReturnValues() {
		// Localized list of values the action returns, with the same fallback.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamReturnValuesID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamReturnValues();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamReturnValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getPrinterSettingFileValues() {
		// Localized printer setting file value, keyed by the printer setting file ID.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getPrinterSettingFileID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getPrinterSettingFileValues();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getPTouchttingFileValues() {
		// Localized label-printer template setting; getTemplateFields, getTemplateFileName and
		// getTemplateKey split its result on pipes directly, so they need it to be non-null.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getPTouchSettingFileID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getPTouchSettingFileValues();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getPTouchttingFileValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSetDestinationFieldsValues() {
		// Localized list of destination fields, with the raw definition value as fallback.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getSetDestinationFieldsID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getSetDestinationFieldsValues();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getSetDestinationFieldsValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList<HashMap<String, Object>> getTemplateFields() {
		// Turns the template setting into one map per complete triplet after the fixed header;
		// "link|file|key|Name|true()|2|Addr|cond|5" gives {Type=10024, Index="2", Text="Name"} and
		// {Type=10024, Index="5", Text="Addr"}, and a trailing partial triplet is dropped.
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		// The pipe is escaped because split takes a regular expression, in which a bare "|" is an
		// empty alternation that would split between every character.
		String[] strT = getPTouchttingFileValues().split("\\|");
		String skipCond = "";
		String objectName = "";
		int nSeq = 0;
		for (int i = PTouchTemplate.FIELDS.ordinal(); i < strT.length; i++) {
			// nSeq cycles 0, 1, 2: the first field of a triplet is kept as the object name, the
			// second as its skip condition, and the third completes the item and resets the cycle.
			if (nSeq == 0) {
				// 0.Template Field object name
				objectName = strT[i];
				nSeq++;
			} else if (nSeq == 1) {
				// 1.Skip Condition
				skipCond = strT[i];
				nSeq++;
			} else if (nSeq == 2) {
				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("Type", 10024);
				if ("true()".equals(skipCond)) {
					item.put("Index", strT[i]);
				} else {
					item.put("Index", strT[i]);
				}
				// The map pairs the template object name under "Text" with the triplet's third
				// field under "Index".
				item.put("Text", objectName);

				Log.d(TAG, "getTemplateFields objectName:" + strT[i] + " = " + objectName);

				listItems.add(item);

				nSeq = 0;
			}
		}

		Log.d(TAG, "getTemplateFields listItems.size:" + listItems.size());
		return listItems;
	}

	public String getTemplateFileName() {
		// The file name sits at index 1; a setting with fewer than two fields throws
		// ArrayIndexOutOfBoundsException to the caller.
		String[] strT = getPTouchttingFileValues().split("\\|");
		String strFileName = strT[PTouchTemplate.FILE_NAME.ordinal()];
		Log.d(TAG, "getTemplateFileName:" + strFileName);
		return strFileName;
	}

	public String getTemplateKey() {
		// Index 2 holds the key and is read without a length check, like the file name.
		String[] strT = getPTouchttingFileValues().split("\\|");
		String strKey = strT[PTouchTemplate.KEY.ordinal()];
		Log.d(TAG, "getTemplateKey:" + strKey);
		return strKey;
	}

	public String getActionImgText() {
		// Localized image text for the action; getActionImageText returns the same result.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionImgTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionImgText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getActionParamValue() {
		// Localized action parameter value with raw fallback; getActionParamValue2 follows the
		// same rules.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamValueID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getActionParamValue();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamValue())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isRequired() {
		return mTreeElement.required;
	}

	/**
	 * @return 'true' if the question is read only. Otherwise, 'false'.
	 */
	public boolean isReadOnly() {
		// Read-only is derived from the node's enabled state; isDisabled returns the same.
		return !mTreeElement.isEnabled();
	}

	/**
	 * @return The QuestionDef structure containing the underlying question
	 *         definition
	 */
	public QuestionDef getQuestion() {
		return (QuestionDef) element;
	}

	/**
	 * Register this prompt to receive value changed events, along with an
	 * implementation of an answer widget interface.
	 */
	@Override
	public void register(IQuestionWidget qew) {
		// The widget is registered with the superclass before this prompt starts observing the
		// node, so events arriving from then on have a widget to refresh.
		super.register(qew);
		mTreeElement.registerStateObserver(this);
	}

	/**
	 * Remove registered widget as state changes listener for this node.
	 */
	@Override
	public void unregister() {
		// Observation stops before the superclass unregisters the widget, the reverse of the order
		// in register.
		mTreeElement.unregisterStateObserver(this);
		super.unregister();
	}

	/**
	 * Handler for value change events. Called in response to data entry and
	 * triggering of dependencies.
	 */
	public void formElementStateChanged(TreeElement instanceNode, int changeFlags) {
		// A prompt observes only its own node, so an event from any other node throws rather than
		// refreshing the wrong widget.
		if (mTreeElement != instanceNode) {
			throw new IllegalStateException("Widget received event from foreign question");
		}

		// call common implementation
		if (viewWidget != null) {
			// With no widget registered the event is ignored.
			viewWidget.refreshWidget(changeFlags);
		}
	}

	public String getRetrieveLookupCondString() {
		// Evaluates the lookup condition at this question with an empty string as candidate and
		// returns the retrieved-condition entry of the resulting table; "" when no lookup is
		// configured or the result is not a table, null when the table has no such entry.
		String lookupCondStr = "";
		if (isLookupAvailable()) {
			Object value = form.evaluateLookupCond(getIndex().getReference(), new StringData(""));
			if (value instanceof Hashtable) {
				Hashtable<String, String> dic = (Hashtable<String, String>) value;
				lookupCondStr = dic.get(XPathFuncExpr.RETRIEVED_CONDITION);
			}
		}
		Log.d(TAG, "getRetrieveLookupCondString:" + lookupCondStr);
		return lookupCondStr;
	}

	public Hashtable<String, String> getLookupCondQueryString() {
		// Evaluates the same lookup condition but returns the other entries as query parameters;
		// the retrieved-condition entry is removed from the table before it is returned. Null when
		// there is no lookup or no table.
		if (isLookupAvailable()) {
			Object value = form.evaluateLookupCond(getIndex().getReference(), new StringData(""));
			if (value instanceof Hashtable) {
				Hashtable<String, String> dic = (Hashtable<String, String>) value;
				dic.remove(XPathFuncExpr.RETRIEVED_CONDITION);
				return dic;
			}
		}

		return null;
	}

	public Lookup getLookup() {
		return mTreeElement.getLookup();
	}

	public boolean isLookupAvailable() {
		// A lookup counts as available only when the node has both a Lookup and a lookupField in
		// it.
		return getLookup() != null && getLookup().lookupField != null;
	}

	public String getInputType() {
		return mTreeElement.inputType;
	}

	public boolean isSearchUndValue() {
		return mTreeElement.bIsSearchUndValue;
	}

	public String getHintLink() {
		return mTreeElement.hintLink;
	}

	public boolean isDisplayMobile() {
		return mTreeElement.dispMobile;
	}

	public boolean isHideInMobile() {
		// Decides visibility on the device in a fixed order where the first matching case wins;
		// data type 15 and score summary controls are hidden unless flagged for mobile display.
		if (getDataType() == 15) {
			return !mTreeElement.dispMobile;
		} else {
			if (isScoreSummaryControl()) {
				return !mTreeElement.dispMobile;
			} else {
				// Control types 2 and 3 (single and multi select) use the node's hide flag
				// directly and skip the retrieve and printing rules below.
				if (getControlType() == 2 || getControlType() == 3) {
					return mTreeElement.hideInMobile;
				} else {
					// Data type 19 combined with action 14 is hidden in every case.
					if (getDataType() == 19 && getAction() == 14) {
						return true;
					} else {
						// For a node not hidden by its own flag and marked as retrieved: when a
						// retrieve data-source flag exists, the node is hidden unless that flag is
						// set; otherwise it is hidden only in modify-only mode.
						if (!mTreeElement.hideInMobile && mTreeElement.isRetrieve()) { // record retrieved from the server
							if (mTreeElement.hasRetrieveDS()) {
								return !mTreeElement.isRetrieveDS();
							} else {
								return mTreeElement.isModifyOnly();
							}
						} else {
							// Remaining case: the node's model is fetched so the printing state of
							// its form's context can be checked; a node flagged hide-in-printing
							// is hidden while printing, and otherwise the plain hide flag decides.
							FormEntryModel fem = mTreeElement.getModel(mTreeElement);
							if (mTreeElement.isHideInPrinting() && fem != null && AppUtils.getInstance().isPrinting(fem.getFormDef().appContext)) {
								Log.d(TAG, "isHideInMobile in PRINTING:" + mTreeElement.getRef());
								return true;
							} else {
								return mTreeElement.hideInMobile;
							}
						}
					}
				}
			}
		}
	}

	public String getCategory() {
		return mTreeElement.category;
	}

	public boolean isAutoStamp() {
		return mTreeElement.autoStamp;
	}

	public boolean isShowDecimalValue() {
		return mTreeElement.isShowDecimalValue();
	}

	public double getGPSMinError() {
		return mTreeElement.gpsMinError;
	}

	public int getAutoStampTrigger() {
		return mTreeElement.getAutoStampTrigger();
	}

	public boolean isNumberInput() {
		// True only for input type "int"; a null input type gives false. isIntInput is identical.
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("int");
	}

	public boolean isForwardInput() {
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("forward");
	}

	public String getMaxRows() {
		return mTreeElement.getMaxRows();
	}

	public String getDataName() {
		// Builds the node name plus a 1-based instance number for each repeat level, walking from
		// the outer index level inward and stopping at the first level whose instance index is -1.
		// getIndexedName computes the same string.
		String indexNamePart = "";
		{ // append the 1-based instance index of each repeat level
			FormIndex f = index;
			while (f != null && f.getInstanceIndex() != -1) {
				// Each number is prepended, so deeper levels end up first: instance 0 at the outer
				// level and instance 2 at the next give "(3)(1)", and a node named item becomes
				// "item(3)(1)".
				indexNamePart = "(" + (f.getInstanceIndex() + 1) + ")" + indexNamePart;
				f = f.getNextLevel();
			}
		}
		return mTreeElement.getName() + indexNamePart;
	}

	public boolean isDecPlaceNull() {
		return mTreeElement.isDecPlaceNull();
	}

	public int getDecPlace() {
		return mTreeElement.decPlace;
	}

	public boolean isCalculate() {
		return mTreeElement.bCalculate;
	}

	public boolean isUseCheckList() {
		// True only when this node is the child at position 1 of a parent with data type 18 whose
		// check-list flag is set; isCheckListEntry is equivalent.
		return mTreeElement.getParent() != null && mTreeElement.getParent().getChildAt(1) == mTreeElement && mTreeElement.getParent().dataType == 18 && mTreeElement.getParent().bUseCheckList;
	}

	public boolean isEquallySpaceColumns() {
		// The equal-spacing flag comes from a parent with data type 18; any other parent, or none,
		// gives false. isEquallySpacedColumn is equivalent.
		return mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement.getParent().bEquallySpaceColumns;
	}

	public boolean isUseCurrencySymbol() {
		return mTreeElement.bUseCurrentcySymbol;
	}

	public String getCurrencySymbol() {
		return mTreeElement.currentcySymbol;
	}

	public boolean isNoFillDestination() {
		return mTreeElement.bNoFillDestination;
	}

	public void setNoFillDestination(boolean bNoFillDestination) {
		mTreeElement.bNoFillDestination = bNoFillDestination;
	}

	public TreeElement getTreeElement() {
		return mTreeElement;
	}

	public boolean isAutoReturnToFormView() {
		return mTreeElement.isAutoReturnToFormView();
	}

	public long getCounterStep() {
		return mTreeElement.getCounterStep();
	}

	public String getImageJustification() {
		return mTreeElement.getImageJustification();
	}

	public int getAction() {
		return mTreeElement.getAction();
	}

	public String getActionParam() {
		return getActionParamText();
	}

	public String getActionParamQuestion() {
		return getActionParamQuestionText();
	}

	public String getDefaultImage() {
		return mTreeElement.getDefaultImage();
	}

	public boolean isUseImage() {
		// Data types 20 and 11 show an image unless the node uses an action button; every other
		// case defers to the node's use-image flag. shouldShowImage applies the same rule.
		if ((getDataType() == 20 || getDataType() == 11) && !mTreeElement.isUseActionButton()) {
			return true;
		}

		return mTreeElement.isUseImage();
	}

	public boolean isUseIcon() {
		return mTreeElement.isUseImage();
	}

	public boolean isFitToContainer() {
		return mTreeElement.isFitToContainer();
	}

	public boolean isUseDispOnly() {
		return mTreeElement.isUseDispOnly();
	}

	public boolean isActionParamAutostamp() {
		return mTreeElement.isActionParamAutostamp();
	}

	public TreeElement.ShadedType getShadeKind() {
		return mTreeElement.getShadeKind();
	}

	@Override
	public boolean isRemovingSpaveAbove() {
		return mTreeElement.isRemovingSpaveAbove();
	}

	@Override
	public boolean isRemovingSpaveBelow() {
		return mTreeElement.isRemovingSpaveBelow();
	}

	public boolean isWrapText() {
		return mTreeElement.isWrapText();
	}

	public String getTextSize() {
		return mTreeElement.getTextSize();
	}

	public boolean isShowAsDropdown() {
		return mTreeElement.isShowAsDropdown();
	}

	public boolean isDispKBPortrait() {
		return mTreeElement.isDispKBPortrait();
	}

	public boolean isDispKBLandscape() {
		return mTreeElement.isDispKBLandscape();

	}

	public boolean isShowAsHM() {
		return mTreeElement.isShowAsHM();
	}

	public boolean isShowAsHMS() {
		return mTreeElement.isShowAsHMS();
	}

	public boolean isJumpOverChkLst() {
		return mTreeElement.isJumpOverChkLst();
	}

	public boolean isDispChkLstCol() {
		return mTreeElement.isDispChkLstCol();
	}

	public boolean isAllowImgSel() {
		return mTreeElement.isAllowImgSel();
	}

	public boolean isDispNFCBtn() {
		return mTreeElement.isDispNFCBtn();
	}

	public boolean isSortLookupList() {
		return mTreeElement.isSortLookupList();
	}

	public int addressType() {
		return mTreeElement.getAddressType();
	}

	public int mapAction() {
		return mTreeElement.getMapAction();
	}

	public boolean isLimitToList() {
		return mTreeElement.isLimitToList();
	}

	public boolean isLargeSize() {
		return mTreeElement.isLargeSize();
	}

	public boolean isAllowEditOption() {
		return mTreeElement.isAllowEditOption();
	}

	public boolean isDispClearBtn() {
		return mTreeElement.isDispClearBtn();
	}

	public boolean isOnClear() {
		return mTreeElement.isOnClear();
	}

	public boolean getKeyboardOptions(TreeElement.KeyBoardOptions options) {
		return mTreeElement.getKeyboardOptions(options);
	}

	public float[] getColumnWeight() {
		return mTreeElement.getColumnWeight();
	}

	public boolean isMilitaryTime() {
		return mTreeElement.isMilitaryTime();
	}

	public boolean isScoreTable() {
		// True when the node itself is a score table or its parent has data type 18 and is one;
		// isInScoreTable is equivalent.
		return mTreeElement.isScoreTable() || (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement.getParent().isScoreTable());
	}

	public boolean isShowGPSInfo() {
		return mTreeElement.isShowGPSInfo();
	}

	public boolean isShowAsTextMobile() {
		return mTreeElement.isShowAsTextMobile();
	}

	public String getMobileTextAlign() {
		return mTreeElement.getMobileTextAlign();
	}

	public boolean isInNormalTable() {
		// True for a node under a data type 18 parent that is not a grid table.
		return mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && !mTreeElement.getParent().isJLLGridTable();
	}

	public boolean isJLLGridTable() {
		return mTreeElement.isJLLGridTable() || (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement.getParent().isJLLGridTable());
	}

	public int getJLLGridTableColumn() {
		// Column count from the node when it is a grid table, else from a grid-table parent with
		// data type 18, else -1.
		if (mTreeElement.isJLLGridTable()) {
			return mTreeElement.getJLLGridTableColumns();
		} else if (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement.getParent().isJLLGridTable()) {
			return mTreeElement.getParent().getJLLGridTableColumns();
		} else {
			return -1;
		}
	}

	public boolean isScoreSummaryControl() {
		return mTreeElement.isScoreSummaryControl();
	}

	public boolean isTrendControl() {
		return mTreeElement.isTrendsControl();
	}

	public boolean isDisplayTrendButtons() {
		return mTreeElement.isDisplayTrendButtons();
	}

	public int getNumberOfPrior() {
		return mTreeElement.getNumberOfPrior();
	}

	public String getTrendingDatePath() {
		return mTreeElement.getTrendingDate();
	}

	public String getKeyFieldFilterPath() {
		return mTreeElement.getKeyFieldFilter();
	}

	public boolean isAllowParsing() {
		return mTreeElement.isAllowParsing();
	}

	public String getParsingStartDelimeter() {
		return mTreeElement.getParsingStartDelimeter();
	}

	public String getParsingSeperationDelimeter() {
		return mTreeElement.getParsingSeperationDelimeter();
	}

	public String getParsingEndDelimeter() {
		return mTreeElement.getParsingEndDelimeter();
	}

	public String getParsingDestinations() {
		return mTreeElement.getParsingDestinations();
	}

	public int getNumberOfLines() {
		return mTreeElement.getNumberOfLines();
	}

	public String getTrendingDateDataName() {
		// Returns the data name behind the trending date setting: the literal "Date_Created" is
		// returned unchanged, a plain path expression gives the name of its template node, and any
		// other expression gives "".
		String str = "Date_Created";
		String ret = "";
		try {
			if (mTreeElement.getTrendingDate() == null || !mTreeElement.getTrendingDate().equals(str)) {
				XPathConditional xpath = new XPathConditional(mTreeElement.getTrendingDate());
				if (xpath.getExpr() instanceof XPathPathExpr) {
					XPathPathExpr e = ((XPathPathExpr) xpath.getExpr());
					str = form.getInstance().getTemplatePath(e.getReference()).getName();
				} else {
					str = "";
				}
			}
			ret = str;
		} catch (XPathSyntaxException e) {
			// A syntax error leaves ret at its initial empty string.
			e.printStackTrace();
		}

		System.out.println("getTrendingDateDataName: " + ret);
		return ret;

	}

	public String getTrendingDateFormat() {
		// Chooses the trending date pattern: "MM/dd/yyyy" by default, switched to the 12- or
		// 24-hour time pattern for a time node (data type 5) or date-time pattern for data type 6,
		// following the node's military-time flag.
		String format = "MM/dd/yyyy";
		try {
			if (mTreeElement.getTrendingDate() == null || !mTreeElement.getTrendingDate().equals("Date_Created")) {
				XPathConditional xpath = new XPathConditional(mTreeElement.getTrendingDate());
				if (xpath.getExpr() instanceof XPathPathExpr) {
					XPathPathExpr e = ((XPathPathExpr) xpath.getExpr());
					TreeElement node = form.getInstance().getTemplatePath(e.getReference());
					// Other data types, non-path expressions, the "Date_Created" setting and
					// syntax errors all keep the default date pattern.
					switch (node.dataType) {
						case 5: // time
							if (node.isMilitaryTime()) {
								format = DateUtils.TIME_FORMAT_24H;
							} else {
								format = DateUtils.TIME_FORMAT_12H;
							}
							break;
						case 6: // date and time
							if (node.isMilitaryTime()) {
								format = DateUtils.DATE_TIME_FORMAT_24H;
							} else {
								format = DateUtils.DATE_TIME_FORMAT_12H;
							}
							break;
					}
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		Log.d(TAG, mTreeElement.getTrendingDate() + ":" + format);
		return format;
	}

	public String getTrendingDateValue() {
		// Evaluates the trending date expression and formats a Date result in the default locale
		// as date, time or both, chosen by the resolved node's data type; returns "" for
		// "Date_Created", non-Date results, non-path expressions or other data types.
		String ret = "";
		TreeReference ref = form.getChildInstanceRef(index);
		// The expression comes from the template node at the child instance reference, while the
		// "Date_Created" test reads this prompt's own node.
		TreeElement node = form.getInstance().getTemplatePath(ref);

		try {
			if (mTreeElement.getTrendingDate() == null || !mTreeElement.getTrendingDate().equals("Date_Created")) {
				XPathConditional xpath = new XPathConditional(node.getTrendingDate());
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				// Evaluated as a constraint relative to this question's reference, with an empty
				// string as the candidate value.
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				Object value = xpath.evalRaw(form.getInstance(), ec);
				System.out.println("getTrendingDateValue value: " + (value == null ? null : value.getClass()));
				if (value instanceof Date) {
					if (xpath.getExpr() instanceof XPathPathExpr) {
						XPathPathExpr e = ((XPathPathExpr) xpath.getExpr());
						// The path is contextualized against the evaluation context, so the node
						// whose data type picks the format is the one the expression actually
						// read.
						TreeReference data_ref = e.getReference().contextualize(ec.getContextRef());
						TreeElement data_node = form.getInstance().resolveReference(data_ref);
						System.out.println("getTrendingDateValue node.dataType: " + data_node.dataType);
						// Formatting with a space between date and time means splitting on the
						// space puts the MM/dd/yyyy part at 0 and the HH:mm:ss part at 1; type 5
						// takes the time, 4 the date, 6 both joined by a space.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
						String ss[] = sdf.format((Date) value).split(" ");
						switch (data_node.dataType) {
							case 5: // time
								ret = ss[1];
								break;
							case 4: // date
								ret = ss[0];
								break;
							case 6: // date and time
								ret = ss[0] + " " + ss[1];
								break;
						}
					}

				}
			} else {
				System.out.println("getTrendingDateValue not get value due to Date_Created");
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getTrendingDateValue ret: " + ret);
		return ret;
	}

	public String getKeyFieldFilterDataName() {
		// Name of the template node the key field filter path points to; "" when the filter is not
		// a plain path or fails to parse.
		String ret = "";
		try {
			XPathConditional xpath = new XPathConditional(mTreeElement.getKeyFieldFilter());
			if (xpath.getExpr() instanceof XPathPathExpr) {
				XPathPathExpr e = ((XPathPathExpr) xpath.getExpr());
				ret = form.getInstance().getTemplatePath(e.getReference()).getName();
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}

		System.out.println("getTrendingDateDataName: " + ret);
		return ret;
	}

	public String getKeyFieldFilterValue() {
		// Evaluates the key field filter and returns its value as text: Dates are cut to date,
		// time or full date-time by the resolved node's data type, and other values are trimmed
		// and, when numeric, written in plain decimal form. Returns "" for a null result or a
		// syntax error.
		String ret = "";
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement node = form.getInstance().getTemplatePath(ref);
		String value = null;
		try {
			XPathConditional xpath = new XPathConditional(node.getKeyFieldFilter());
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			ec.isConstraint = true;
			ec.candidateValue = new StringData("");
			Object obj = xpath.evalRaw(form.getInstance(), ec);
			System.out.println("getKeyFieldFilterValue value: " + (obj == null ? null : obj.getClass()));
			if (obj != null) {
				XPathPathExpr e = ((XPathPathExpr) xpath.getExpr());
				TreeReference data_ref = e.getReference().contextualize(ec.getContextRef());
				TreeElement data_node = form.getInstance().resolveReference(data_ref);
				System.out.println("getKeyFieldFilterValue node.dataType: " + data_node.dataType);

				if (obj instanceof Date) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
					String[] ss = sdf.format((Date) obj).split(" ");
					switch (data_node.dataType) {
						case 5: // time
							ret = ss[1];
							break;
						case 4: // date
							ret = ss[0];
							break;
						// Unlike getTrendingDateValue, any data type other than time or date gets
						// the full date-time text here.
						default:
							ret = ss[0] + " " + ss[1];
							break;
					}
				} else {
					// Non-date results are trimmed first so the number parse below sees no
					// surrounding whitespace.
					value = obj.toString().trim(); // trim whitespace

					try {
						// convert scientific notation such as '3e+27' to plain digits
						BigDecimal number_in_sci = new BigDecimal(value);
						// "3e+27" becomes a 3 followed by 27 zeros and "12.50" becomes "12.5";
						// text that is not a number throws NumberFormatException, which is caught
						// so the trimmed text stays, e.g. " AB-12 " becomes "AB-12".
						value = number_in_sci.stripTrailingZeros().toPlainString();
						if (value.endsWith(".0")) {
							value = value.replace(".0", "");
						}
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					ret = value;
				}
			}

		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}

		System.out.println("getKeyFieldFilterValue ret: " + ret);
		return ret;
	}

	public boolean isSkipable() {
		// Tells whether the skip condition currently sends the user past this question; an empty
		// or missing condition gives false.
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement node = form.getInstance().getTemplatePath(ref);

		String skipCond = node.getSkipCond();
		System.out.println("isSkipable skipCond: " + skipCond);

		boolean ret = false;
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement curNode = form.getInstance().resolveReference(index.getReference());

				// Each if( call is renamed to ifSkip( before parsing, and the value of such an
				// expression is read as a jump target below.
				XPathConditional xpath = new XPathConditional(skipCond.replace("if(", "ifSkip("));
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				// The node's stored answer is passed as the candidate value, so expressions that
				// read the candidate see the current answer.
				ec.candidateValue = curNode.getValue();
				// Jump-style conditions (calling if or ifSkip) are evaluated raw to get a target;
				// anything else is evaluated as a plain boolean further down.
				if (XPathExpression.findFunction(xpath.getExpr(), new String[] { "if", "ifSkip" })) {
					Object value = xpath.evalRaw(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);

					// The end-of-form and end-of-group markers always count as skippable.
					if ("End Of Form".equals(value) || "End Of Group".equals(value)) {
						ret = true;
					} else if (value instanceof String && !((String) value).equals("")) {
						// A non-empty target is a path resolved relative to this question, e.g.
						// "../other" names a sibling; the question counts as skippable when that
						// node is relevant, and a path that resolves to no node leaves the result
						// false.
						TreeReference triggerRef = XPathReference.getPathExpr((String) value).getReference().contextualize(index.getReference());
						TreeElement triggerNode = form.getInstance().resolveReference(triggerRef);

						if (triggerNode != null) {
							System.out.println("isSkipable ifSkip triggerNode.relevant: " + (triggerNode == null ? "null" : triggerNode.isRelevant()));
							ret = triggerNode.isRelevant();
						}
					}
				} else {
					// A plain condition's result is cast to Boolean and unboxed directly into ret.
					Boolean value = (Boolean) xpath.eval(form.getInstance(), ec);
					System.out.println("isSkipable value: " + value);
					ret = value;
				}

				// When skipping and the node has an auto-stamp trigger path, the trigger node's
				// relevance replaces the result; an unresolvable trigger keeps it.
				if (ret && !"".equals(curNode.getAutoStampTriggerPath())) { // check if relevant
					TreeReference triggerRef = XPathReference.getPathExpr(curNode.getAutoStampTriggerPath()).getReference().contextualize(index.getReference());
					TreeElement triggerNode = form.getInstance().resolveReference(triggerRef);

					if (triggerNode != null) {
						System.out.println("isSkipable triggerNode.relevant: " + (triggerNode == null ? "null" : triggerNode.isRelevant()));
						ret = triggerNode.isRelevant();
					}
				}
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}

		System.out.println("isSkipable ret: " + ret);
		return ret;
	}

	public String getJumpToIfDataName() {
		// Evaluates the jump condition as isSkipable does and returns only the last path segment
		// of the target, so "/data/page/field" gives "field"; the end markers come back whole, and
		// no condition or a non-string result gives "". getJumpToDataName returns the same.
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement node = form.getInstance().getTemplatePath(ref);

		String skipCond = node.getSkipCond();
		String ret = "";
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement curNode = form.getInstance().resolveReference(index.getReference());

				XPathConditional xpath = new XPathConditional(skipCond.replace("if(", "ifSkip("));
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = curNode.getValue();
				Object value = xpath.evalRaw(form.getInstance(), ec);
				System.out.println("getJumpToIfDataName value: " + value);

				if (value instanceof String && !((String) value).equals("")) {
					ret = ((String) value);
					if (!ret.contains("End Of Group") && !ret.contains("End Of Form")) {
						// lastIndexOf returns -1 for a target without a slash, so adding 1 keeps
						// the whole string.
						ret = ret.substring(ret.lastIndexOf("/") + 1);
					}
				}
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}

		System.out.println("getJumpToIfDataName ret: " + ret);

		return ret;
	}

	public boolean isJumpToIf() {
		// Parses the condition without the ifSkip renaming and reports only whether it calls if;
		// nothing is evaluated.
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement node = form.getInstance().getTemplatePath(ref);

		String skipCond = node.getSkipCond();
		System.out.println("isJumpToIf skipCond: " + skipCond);

		boolean ret = false;
		if (skipCond != null && !skipCond.equals("")) {
			try {
				XPathConditional xpath = new XPathConditional(skipCond);
				ret = XPathExpression.findFunction(xpath.getExpr(), new String[] { "if" });
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("isJumpToIf ret: " + ret);

		return ret;
	}

	public boolean checkCondition(String skipCond) {

		System.out.println("checkCondition skipCond: " + skipCond);

		// Evaluates any XPath condition at this question as a boolean with the stored answer as
		// candidate; a non-Boolean result, a null result or a syntax error is caught and gives
		// false.
		boolean ret = false;
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement curNode = form.getInstance().resolveReference(index.getReference());

				XPathConditional xpath = new XPathConditional(skipCond);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = curNode.getValue();

				Object value = xpath.eval(form.getInstance(), ec);
				System.out.println("checkCondition value: " + value);
				ret = (Boolean) value;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("checkCondition ret: " + ret);
		return ret;
	}

	public String getRepeatHeader() {
		// Evaluates the replacement repeat header expression with an empty candidate and returns
		// its text; a missing expression, a null result or any exception gives "".
		String str = mTreeElement.getReplaceRepeatHeader();

		System.out.println("getRepeatHeader : " + str);

		String ret = "";
		if (str != null && !str.equals("")) {
			try {
				XPathConditional xpath = new XPathConditional(str);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				Object value = xpath.evalRaw(form.getInstance(), ec);
				System.out.println("getRepeatHeader value: " + value);
				ret = value.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("getRepeatHeader ret: " + ret);
		return ret;
	}

	public int getCalType() {
		return mTreeElement.getCalcType();
	}

	public Object[] getFlintIn() {
		// Takes the first semicolon-separated part of the action parameter as an expression and
		// evaluates it to an array; a null parameter leaves the expression empty, so the result is
		// null.
		String flintInCondStr = "";
		if (getActionParam() != null) {
			// Double quotes are stripped before splitting, so a parameter written as
			// "flintIn(a)";b becomes flintIn(a);b and the first part flintIn(a) is evaluated.
			String str = getActionParam().replace("\"", "");
			String[] params = str.split(";");
			// Fewer than two parts returns null without evaluating anything.
			if (params.length < 2) {
				System.out.println("getFlintIn exit due to invalid param: " + getActionParam());
				return null;
			}
			flintInCondStr = params[0];
		}
		System.out.println("getFlintIn flintInCondStr: " + flintInCondStr);
		Object[] values = null;
		if (flintInCondStr != null && !flintInCondStr.equals("")) {
			try {
				TreeElement curNode = form.getInstance().resolveReference(index.getReference());
				XPathConditional xpath = new XPathConditional(flintInCondStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = curNode.getValue();
				// The result is cast to Object[], so the expression has to produce an array; a
				// syntax error leaves values null.
				values = (Object[]) xpath.evalRaw(form.getInstance(), ec);
				System.out.println("flintInCondStr ret: " + values);
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("getFlintIn ret: " + values);
		return values;

	}

	public Object[] getFlintIn2() {
		String flintInCondStr = "";
		if (getActionParam() != null) {
			String str = getActionParam().replace("\"", "");
			String[] params = str.split(";");
			if (params.length < 2) {
				System.out.println("getFlintIn2 exit due to invalid param: " + getActionParam());
				return null;
			}
			// Same as getFlintIn except each flintIn in the first part is rewritten to flintIn2
			// before evaluation.
			flintInCondStr = params[0].replaceAll("flintIn", "flintIn2");
		}
		System.out.println("getFlintIn2 flintInCondStr: " + flintInCondStr);
		Object[] values = null;
		if (flintInCondStr != null && !flintInCondStr.equals("")) {
			try {
				TreeElement curNode = form.getInstance().resolveReference(index.getReference());
				XPathConditional xpath = new XPathConditional(flintInCondStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = curNode.getValue();
				values = (Object[]) xpath.evalRaw(form.getInstance(), ec);
				System.out.println("flintInCondStr ret: " + values);
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("getFlintIn2 ret: " + values);
		return values;

	}

	public int getLabelShading() {
		// Label shading string layout: field 0 the shading number, 1 heading color, 2 text color,
		// 3 lines color; this returns field 0 as an int, or 0 when empty. The field is parsed
		// untrimmed, so a non-numeric value throws NumberFormatException.
		String str = mTreeElement.getLabelShading();
		if (str != null && !str.equals("")) {
			// String.split drops trailing empty fields, so "2|#FF0000||" yields only two entries;
			// the length checks in these parsers guard that case.
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 0) {
				String value = values[0];
				if (value != null && !value.trim().equals("")) {
					return Integer.parseInt(value);
				}
			}
		}
		return 0;
	}

	public int getLabelHeadingColor(Context context) { // color
		// Heading color from field 1 via Color.parseColor, which accepts forms like "#RRGGBB" and
		// throws IllegalArgumentException on text it cannot read; a missing field falls back to
		// the label heading color resource.
		String str = mTreeElement.getLabelShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 1) {
				String value = values[1]; // heading color
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_heading_color);
	}

	public int getLabelTextColor(Context context) {
		// Text color from field 2, else the label text color resource.
		String str = mTreeElement.getLabelShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 2) {
				String value = values[2]; // text color
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_text_color);
	}

	public int getLabelLinesColor(Context context) {
		// Lines color from field 3, else the label lines color resource.
		String str = mTreeElement.getLabelShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 3) {
				String value = values[3]; // lines color
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_lines_color);
	}

	public String getFormKey() {
		// "" when no form is attached; the form key prefixes every form-wide setting name looked
		// up through CustomLayoutUtils below.
		return form != null ? form.getFormKey() : "";
	}

	public boolean isSearchWildCard() {
		return mTreeElement.isSearchWildCard();
	}

	public boolean isShowLongitude() {
		// GPS setting layout: fields 0 to 3 are show flags for longitude, latitude, accuracy and
		// altitude ("TRUE" in any case), 4 the maximum error in meters, 5 the seconds before
		// prompting. This reads field 0; isGpsOption0 is identical.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 0) {
				String value = values[0]; // longitude
				if (value != null && value.equalsIgnoreCase("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isShowLatitude() {
		// Field 1, compared case-insensitively with "TRUE"; isGpsOption1 is identical.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 1) {
				String value = values[1]; // latitude
				if (value != null && value.equalsIgnoreCase("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isShowAccuracy() {
		// Field 2, the accuracy flag; isGpsOption2 is identical.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 2) {
				String value = values[2]; // accuracy
				if (value != null && value.equalsIgnoreCase("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isShowAltitude() {
		// Field 3, the altitude flag; isGpsOption3 is identical.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 3) {
				String value = values[3]; // altitude
				if (value != null && value.equalsIgnoreCase("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public double getGpsMaxError() {
		// Maximum GPS error: field 4 when present and non-blank; with no GPS setting at all the
		// node's minimum error if positive; otherwise 100.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 4) {
				String value = values[4]; // max error
				if (value != null && !value.trim().equals("")) {
					return Double.parseDouble(value);
				}
			}
		} else {
			// return default setting
			if (getGPSMinError() > 0) {
				// Only reached when the GPS setting is missing; a setting like "TRUE|TRUE|||"
				// splits to two fields and returns 100 even when a minimum error is set.
				return getGPSMinError();
			}
		}

		// The float literal widens to 100.0 as the double result.
		return 100.0f; //default 100 meter
	}

	public int getGpsSecondsPromtUser() {
		// Seconds before prompting the user, from field 5 parsed untrimmed, else 5; getRowColor2
		// reads and returns the same field.
		String str = mTreeElement.getGpsSetting();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 5) {
				String value = values[5]; // seconds
				if (value != null && !value.trim().equals("")) {
					return Integer.parseInt(value);
				}
			}
		}

		return 5; // default 5 seconds
	}

	public boolean isHideGpsInf() {
		// True when none of the four show flags is set, including when there is no GPS setting;
		// hasNoGpsFlags is equivalent.
		return (!isShowLatitude()) && (!isShowLongitude()) && (!isShowAccuracy()) && (!isShowAltitude());
	}

	public boolean isCheckForUpdates() {
		return mTreeElement.isCheckForUpdates();
	}

	public String getCustomShading() {
		return mTreeElement.getCustomShading();
	}

	public boolean isDefaultShading() {
		// Default shading means the question has no custom shading string of its own; form-wide
		// shading only applies in that case throughout the color methods below.
		String str = mTreeElement.getCustomShading();
		return str == null || str.equals("");
	}

	public boolean isCustomShading() {
		return !isDefaultShading();
	}

	public boolean isCustomHeadingShading() {
		// True when field 0 of the custom shading string is "TRUE" after trimming, in any case;
		// isCustomShadingEnabled is equivalent.
		String str = mTreeElement.getCustomShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 0) {
				String value = values[CustomShading.ENABLE.ordinal()];
				if (value != null && value.trim().toUpperCase().equals("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isRowShading() {
		// Same test on the row shading string; isRowShadingEnabled is equivalent.
		String str = mTreeElement.getRowShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 0) {
				String value = values[RowShading.ENABLE.ordinal()];
				if (value != null && value.trim().toUpperCase().equals("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public int getRowColor() {
		// Row background from field 1 of the row shading string, or 0 meaning no color.
		String str = mTreeElement.getRowShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 1) {
				String value = values[RowShading.ROW_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public int getRowTextColor() {
		// Row text color from field 2, or 0.
		String str = mTreeElement.getRowShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 2) {
				String value = values[RowShading.ROW_TEXT_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public boolean isBorderAroundHeading() {
		// Border flag from field 3 of the custom shading string; isCustomBorderShading is
		// equivalent.
		String str = mTreeElement.getCustomShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 3) {
				String value = values[CustomShading.BORDER.ordinal()];
				if (value != null && value.trim().toUpperCase().equals("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isCustomButtonShading() {
		// Enable flag of the button shading string; isButtonShadingEnabled is equivalent.
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 0) {
				String value = values[CustomButtonShading.ENABLE.ordinal()];
				if (value != null && value.trim().toUpperCase().equals("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public int getCustomHeadingColor() {
		// Heading background from field 1 of the custom shading string, 0 when absent;
		// getHeadingColor() returns the same, and an unreadable color throws out of the method.
		String str = mTreeElement.getCustomShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 1) {
				String value = values[CustomShading.HEADING_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public int getCustomTextColor() {
		// Text color from field 2 of the custom shading string, 0 when absent.
		String str = mTreeElement.getCustomShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 2) {
				String value = values[CustomShading.TEXT_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public int getCustomActiveTextColor(Context context, int deftextColor) {
		// Active text color from field 4, or the supplied default; the context parameter is not
		// read.
		String str = mTreeElement.getCustomShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 4) {
				String value = values[CustomShading.ACTIVE_TEXT_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return deftextColor;
	}

	public int getCustomButtonColor() {
		// Button fill from field 1 of the button shading string, 0 when absent;
		// getButtonHeadingColor is equivalent.
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 1) {
				String value = values[CustomButtonShading.HEADING_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public int getCustomButtonTextColor() {
		// Button text color from field 2; getButtonTextColor is equivalent.
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 2) {
				String value = values[CustomButtonShading.TEXT_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return 0;
	}

	public int getCustomButtonActiveTextColor(int defTextColor) {
		// Active button text color from field 3, else the caller's default;
		// getActiveButtonTextColor is equivalent.
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 3) {
				String value = values[CustomButtonShading.ACTIVE_TEXT_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return defTextColor;
	}

	public int getCustomButtonBorderColor(int defBorderColor) {
		// Button border color from field 4, else the caller's default.
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 4) {
				String value = values[CustomButtonShading.BORDER_COLOR.ordinal()];
				if (value != null && !value.trim().equals("")) {
					return Color.parseColor(value);
				}
			}
		}
		return defBorderColor;
	}

	public boolean isCustomButtonRoundedCorner() {
		// Rounded-corner flag from field 5, matched case-insensitively against "TRUE".
		String str = mTreeElement.getCustomButtonShading();
		if (str != null && !str.equals("")) {
			String[] values = str.toString().split("\\|");
			if (values != null && values.length > 5) {
				String value = values[CustomButtonShading.ROUNDED_CORNER.ordinal()];
				if (value != null && value.trim().toUpperCase().equals("TRUE")) {
					return true;
				}
			}
		}
		return false;
	}

	public int getBorderAnswerColor(Context context) {
		// Starts from the selected-border color resource and replaces it with the form-wide
		// BORDER_ANSWER_COLOR setting; an exception keeps the resource color.
		int color = context.getResources().getColor(R.color.cell_border_selected_color);
		try {
			color = CustomLayoutUtils.getInstance().getCustomColor(context, getFormKey() + "_BORDER_ANSWER_COLOR", R.color.cell_border_selected_color);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	public boolean isTurnOffOutline() {
		return mTreeElement.isTurnOffOutline();
	}

	public int getPrintColumns() {
		return mTreeElement.getPrintColumns();
	}

	public int getPrintNumOfCopy() {
		// Evaluates the numberOfCopy option as an expression at this question and returns at least
		// 1: "3" gives 3, "0" or a negative count gives 1, and any evaluation error also gives 1.
		// getPrintCopyCount is equivalent.
		String strNumberOfCopy = mTreeElement.mOptions.getValue("numberOfCopy");
		int n = 1;
		try {
			XPathConditional xpath = new XPathConditional(strNumberOfCopy);
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			Object obj = xpath.evalRaw(form.getInstance(), ec);
			int count = XPathFuncExpr.toInt(obj).intValue();
			if (count < 1) {
				System.out.println("getPrintNumOfCopy set ret=1 due to " + count + "<1");
			} else {
				n = count;
			}
			System.out.println("getPrintNumOfCopy ret: " + n);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return n;
	}

	public String getPrintType() {
		return mTreeElement.getPrintType();
	}

	public String getPaperLength() {
		return mTreeElement.getPaperLength();
	}

	public float getPrintImageScale() {
		return mTreeElement.getPrintImageScale();
	}

	public String getPrintPaperStyle() {
		return mTreeElement.getPrintPaperStyle();
	}

	public String getPrintMediaType() {
		return mTreeElement.getPrintMediaType();
	}

	public boolean isPrintShowColon() {
		return mTreeElement.isPrintShowColon();
	}

	public boolean isShowCaption() {
		return mTreeElement.isShowCaption();
	}

	public int getPrintFontSize() {
		return mTreeElement.getPrintFontSize();
	}

	public int getPrintFontSizeInPixel(String text) {
		return mTreeElement.getPrintFontSizeInPixel(text);
	}

	public boolean isCaseSensitiveCmp() {
		return mTreeElement.isCaseSensitiveCmp();
	}

	public int getTextColor(Context context) {
		// Heading text color: the question's own text color when its custom heading shading is
		// enabled (0 if that field is empty), else the form-wide TEXT_COLOR setting when the form
		// is shaded and the question has no custom shading, else black; an exception keeps black.
		int color = Color.BLACK;
		try {
			// Custom shading that is present but not enabled falls to the form-wide branch, fails
			// its isDefaultShading test there, and leaves black.
			if (this.isCustomShading() && this.isCustomHeadingShading()) {
				color = this.getCustomTextColor();
			} else if (CustomLayoutUtils.getInstance().isShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				color = CustomLayoutUtils.getInstance().getCustomColor(context, this.getFormKey() + "_TEXT_COLOR", R.color.shading_text_color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	public int getActiveTextColor(Context context, int deftextColor) {
		// Same precedence for the active text color, with the caller's default when neither custom
		// nor form-wide shading applies.
		int color = deftextColor;
		try {
			if (this.isCustomShading() && this.isCustomHeadingShading()) {
				color = this.getCustomActiveTextColor(context, deftextColor);
			} else if (CustomLayoutUtils.getInstance().isShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				color = CustomLayoutUtils.getInstance().getCustomColor(context, this.getFormKey() + "_activeTextColor", R.color.cell_border_selected_color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	public int getHeadingColor(Context context) {
		// Heading background with the same precedence; 0 means no shading color, and when that
		// happens every input of the decision is logged. getShadingColor follows the same rules.
		int color = 0;
		try {
			if (this.isCustomShading() && this.isCustomHeadingShading()) {
				color = this.getCustomHeadingColor();
			} else if (CustomLayoutUtils.getInstance().isShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				color = CustomLayoutUtils.getInstance().getHeadingColor(context, this.getFormKey());
			}
			// The log line re-evaluates each condition, so it can show why neither branch produced
			// a color.
			if (color == 0) {
				Log.i("", "isCustomShading: " + isCustomShading() +
						", isDefaultShading: " + isDefaultShading() +
						", getCustomHeadingColor: " + getCustomHeadingColor() +
						", getHeadingColor: " + CustomLayoutUtils.getInstance().getHeadingColor(context, this.getFormKey()) +
						", isShading: " + CustomLayoutUtils.getInstance().isShaded(context, this.getFormKey()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	public int getRowColor(Context context) {
		// Row background: enabled question row shading wins (0 if its color field is empty), else
		// the form-wide row color when the form uses row shading and the question has no custom
		// shading, else 0. getRowBackgroundColor is equivalent.
		int color = 0;
		try {
			if (this.isRowShading()) {
				color = this.getRowColor();
			} else if (CustomLayoutUtils.getInstance().isRowShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				color = CustomLayoutUtils.getInstance().getRowColor(context, this.getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}

	public boolean hasShadedRowColumnColor(Context context) {
		// True when enabled row shading has a non-zero color, or when form-wide row shading
		// applies; hasRowBackground is equivalent.
		boolean res = false;
		try {
			if (isRowShading()) {
				res = getRowColor() != 0;
			} else if (CustomLayoutUtils.getInstance().isRowShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public boolean isShadedHeading(Context context) {
		// && binds tighter than ||, so this reads (form shaded and no custom shading) or (custom
		// heading shading enabled); isShading is equivalent.
		return CustomLayoutUtils.getInstance().isShaded(context, this.getFormKey()) && this.isDefaultShading() || (this.isCustomShading() && this.isCustomHeadingShading());
	}

	public boolean isShadedRow(Context context) {
		// Same shape for rows; usesRowShading is equivalent.
		return CustomLayoutUtils.getInstance().isRowShaded(context, this.getFormKey()) && this.isDefaultShading() || this.isRowShading();
	}

	public boolean isShadedButton(Context context) {
		// Same shape for buttons; isButtonStyled is equivalent.
		return CustomLayoutUtils.getInstance().isButtonShaded(context, this.getFormKey()) && this.isDefaultShading() || this.isCustomButtonShading();
	}

	public boolean isBorderAroundHeading(Context context) {
		// With custom shading the question's own border flag decides, otherwise the form-wide
		// BORDER_AROUND_HEADING setting with default false; hasHeadingBorder is equivalent.
		boolean res = false;
		try {
			if (this.isCustomShading()) {
				res = this.isBorderAroundHeading();
			} else if (this.isDefaultShading()) {
				res = CustomLayoutUtils.getInstance().getCustomBoolean(context, this.getFormKey() + "_BORDER_AROUND_HEADING", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public boolean isBorderAroundAnswer(Context context) {
		// The node's remove-border flag only counts with custom shading; default shading replaces
		// it with the form-wide BORDER_AROUND_ANSWER setting, default false. hasAnswerBorder is
		// equivalent.
		boolean res = !mTreeElement.isRemoveBorderAnswer();
		try {
			if (this.isDefaultShading()) {
				res = CustomLayoutUtils.getInstance().getCustomBoolean(context, this.getFormKey() + "_BORDER_AROUND_ANSWER", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public Drawable getShadedButtonDrawable(Context context) {
		// Builds a two-state button background from the question's button shading or form-wide
		// settings, starting from the fill color resource, a black border, square corners and a
		// border width from a dimension resource.
		int buttonColor = context.getResources().getColor(R.color.shading_button_fill_color);
		float res = context.getResources().getDimension(R.dimen.shading_border_width);
		int borderColor = Color.BLACK;
		float cornerRadius = 0.0f;
		boolean isRounded = false;
		try {
			// A custom button with no border field keeps a black border, and an empty fill field
			// gives fill 0.
			if (this.isCustomButtonShading()) {
				buttonColor = this.getCustomButtonColor();
				borderColor = this.getCustomButtonBorderColor(Color.BLACK);
				isRounded = this.isCustomButtonRoundedCorner();
			} else if (CustomLayoutUtils.getInstance().isButtonShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				buttonColor = CustomLayoutUtils.getInstance().getButtonShadedColor(context, this.getFormKey());
				borderColor = CustomLayoutUtils.getInstance().getCustomColor(context, this.getFormKey() + "_buttonBorderColor", R.color.shading_button_fill_color);
				isRounded = CustomLayoutUtils.getInstance().getCustomBoolean(context, this.getFormKey() + "_buttonRoundedCorner", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		StateListDrawable drawable = new StateListDrawable();
		if (isRounded) {
			// Rounded corners use a 5 dp radius converted to pixels for the screen density, e.g.
			// 10 px at density 2.0.
			cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, context.getResources().getDisplayMetrics());
		}
		// StateListDrawable takes the first state set that matches and a pressed button is also
		// enabled, so the pressed shape must be added before the enabled one or it would never
		// show.
		drawable.addState(new int[] {android.R.attr.state_pressed}, new ShapeDrawable(new RoundCornerBorderShape(context, context.getResources().getColor(R.color.shading_button_pressed_color), borderColor, res, cornerRadius)));
		drawable.addState(new int[] {android.R.attr.state_enabled}, new ShapeDrawable(new RoundCornerBorderShape(context, buttonColor, borderColor, res, cornerRadius)));
		return drawable;
	}

	public ColorStateList getShadedButtonTextColor(Context context) {
		// Button text colors: the question's button shading or the form-wide button colors
		// override the enabled and selected color resources.
		int enableTxtColor = context.getResources().getColor(R.color.shading_enabled_text_color);
		int activeTxtColor = context.getResources().getColor(R.color.shading_selected_text_color);
		try {
			if (this.isCustomButtonShading()) {
				enableTxtColor = this.getCustomButtonTextColor();
				activeTxtColor = this.getCustomButtonActiveTextColor(activeTxtColor);
			} else if (CustomLayoutUtils.getInstance().isButtonShaded(context, this.getFormKey()) && this.isDefaultShading()) {
				enableTxtColor = CustomLayoutUtils.getInstance().getButtonTextColor(context, this.getFormKey());
				activeTxtColor = CustomLayoutUtils.getInstance().getButtonActiveTextColor(context, this.getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First match wins: selected and enabled takes the active color, a disabled button the
		// disabled color resource, an enabled one the normal color. getButtonTextColorList builds
		// the same list.
		return new ColorStateList(new int[][] {new int[] {android.R.attr.state_selected, android.R.attr.state_enabled}, new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {activeTxtColor, context.getResources().getColor(R.color.shading_disable_text_color), enableTxtColor});
	}

	public ColorStateList getHeadingTextColor(Context context, boolean intCreateForm) {
		// Wraps getTextColor in a state list; the create-form variant puts a selected state first
		// so it beats the enabled state. getTextColorList is equivalent.
		int textColor = getTextColor(context);
		if (intCreateForm) {
			return new ColorStateList(new int[][] {new int[] {android.R.attr.state_selected}, new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {context.getResources().getColor(R.color.shading_selected_text_color), context.getResources().getColor(R.color.shading_disable_text_color), textColor});

		} else {
			// Outside form creation only disabled and enabled states exist.
			return new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {context.getResources().getColor(R.color.shading_disable_text_color), textColor});
		}
	}

	public ColorStateList getRowTextColor(Context context, boolean intCreateForm) {
		// Row text color: enabled row shading gives its field 2 (0 when empty), form-wide row
		// shading gives its ROW_TEXT_COLOR setting, else black; getRowTextColorList is equivalent.
		int textColor = Color.BLACK;
		if (this.isRowShading()) {
			textColor = this.getRowTextColor();
		} else if (CustomLayoutUtils.getInstance().isRowShaded(context, this.getFormKey()) && this.isDefaultShading()) {
			textColor = CustomLayoutUtils.getInstance().getCustomColor(context, this.getFormKey() + "_ROW_TEXT_COLOR", R.color.shading_text_color);
		}
		if (intCreateForm) {
			return new ColorStateList(new int[][] {new int[] {android.R.attr.state_selected}, new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {context.getResources().getColor(R.color.shading_selected_text_color), context.getResources().getColor(R.color.shading_disable_text_color), textColor});

		} else {
			// Outside form creation both states share the row color, so disabled rows keep the
			// same text color.
			return new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {textColor, textColor});
		}
	}

	public String getCustomButtonShading() {
		return mTreeElement.getCustomButtonShading();
	}

	public boolean isIgnoreRequiredForward() {
		return mTreeElement.isIgnoreRequiredForward();
	}

	public boolean isAcrossSelects() {
		// True only for "across" in any case; a null type gives false because the literal is the
		// receiver.
		String str = mTreeElement.getChooseOneType();
		return "across".equalsIgnoreCase(str);
	}

	public boolean isAllowEdit() {
		return mTreeElement.isAllowEdit();
	}

	public boolean isIgnoreAcross() {
		return mTreeElement.isIgnoreAcross();
	}

	public double getAcrossScreenSize() {
		return mTreeElement.getAcrossScreenSize();
	}

	public boolean isKeyBoardFirst() {
		return mTreeElement.isKeyBoardFirst();
	}

	public double getKeyBoardFirstScreenSize() {
		return mTreeElement.getKeyBoardFirstScreenSize();
	}

	public String getDisplayFormat() {
		// Reads the display format, localized when the definition has a format ID and raw
		// otherwise; every lookup failure falls back to the raw format, and day-name tokens are
		// then rewritten into SimpleDateFormat's E letters.
		String str = null;
		try {
			if (((QuestionDef) element).getAdvancedFormatID() != null) {
				// Attempt to get a localized value for this text.
				str = localizer().getLocalizedText(((QuestionDef) element).getAdvancedFormatID());
			} else {
				str = ((QuestionDef) element).getAdvancedFormat();
			}

		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			str = ((QuestionDef) element).getAdvancedFormat();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			str = ((QuestionDef) element).getAdvancedFormat();
		} catch (Exception e) {
			e.printStackTrace();
			str = ((QuestionDef) element).getAdvancedFormat();
		}

		// convert day names to the SimpleDateFormat syntax
		if (str != null) {
			//1. day
			str = str.replace("DDDD", "EEEE");
			// The four-letter form is replaced first because replacing DDD first would turn "DDDD"
			// into "EEED"; likewise "dddd, MM/dd" becomes "EEEE, MM/dd", while "dd" stays day of
			// month.
			str = str.replace("DDD", "EEE");
			//2. force day format to be recognized
			str = str.replace("dddd", "EEEE");
			str = str.replace("ddd", "EEE");
		}

		System.err.println("displayFormat " + str);
		return str;
	}

	public boolean isPOD() {
		return mTreeElement.isPOD();
	}

	public boolean hasJustification() {
		return mTreeElement.hasJustification();
	}

	public int getCaptionJustification() {
		return mTreeElement.getCaptionJustification();
	}

	public int getHintJustification() {
		return mTreeElement.getHintJustification();
	}

	public int getAnswerJustification() {
		return mTreeElement.getAnswerJustification();
	}

	public String getSortType() {
		return mTreeElement.getSortType();
	}

	public boolean isImgFitToScreen() {
		return mTreeElement.isImgFitToScreen();
	}

	public boolean isShowNowBtn() {
		return mTreeElement.isShowNowBtn();
	}

	public boolean isShowSeconds() {
		return mTreeElement.isShowSeconds();
	}

	public boolean hasAnswerTextColor(Context context) {
		// An answer text color applies when the chosen value is non-blank: the form-wide
		// ANSWER_TEXT_COLOR setting under default shading, else the node's own color.
		String value = mTreeElement.getAnswerTextColor();
		try {
			if (this.isDefaultShading()) {
				value = CustomLayoutUtils.getInstance().getCustomText(context, this.getFormKey() + "_ANSWER_TEXT_COLOR", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value != null && !value.trim().equals("");
	}

	public ColorStateList getAnswerTextColor(Context context, ColorStateList defColor) {
		// Same choice of value, returning a list with one color for enabled and disabled; an
		// unreadable color is logged and the caller's default list returned.
		// getAnswerTextColorList is equivalent.
		String value = mTreeElement.getAnswerTextColor();
		try {
			if (this.isDefaultShading()) {
				value = CustomLayoutUtils.getInstance().getCustomText(context, this.getFormKey() + "_ANSWER_TEXT_COLOR", "");
			}
			if (value != null && !value.trim().equals("")) {
				int color = Color.parseColor(value);
				return new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_enabled}}, new int[] {color, color});
			}
		} catch (Exception e) {
			Log.e(TAG, "getAnswerTextColor val:" + value);
			e.printStackTrace();
		}
		return defColor;
	}

	public boolean hasAnswerBGColor(Context context) {
		// Same choice for the answer background, stored under the form key plus
		// _ANSWER_BG_TEXT_COLOR; hasAnswerBackground is equivalent.
		String value = mTreeElement.getAnswerBGColor();
		try {
			if (this.isDefaultShading()) {
				value = CustomLayoutUtils.getInstance().getCustomText(context, this.getFormKey() + "_ANSWER_BG_TEXT_COLOR", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value != null && !value.trim().equals("");
	}

	public int getAnswerBGColor(Context context, int defColor) {
		// Parsed background color, or the caller's default when blank or unreadable;
		// getAnswerBackgroundColor is equivalent.
		String value = mTreeElement.getAnswerBGColor();
		try {
			if (this.isDefaultShading()) {
				value = CustomLayoutUtils.getInstance().getCustomText(context, this.getFormKey() + "_ANSWER_BG_TEXT_COLOR", "");
			}
			if (value != null && !value.trim().equals("")) {
				return Color.parseColor(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defColor;
	}

	public int getMinuteInterval() {
		return mTreeElement.getMinuteInterval();
	}

	public boolean isShowCoordinatesAsDecimal() {
		return mTreeElement.isShowCoordinatesAsDecimal();
	}

	public float getAdjustWidthNormal() {
		return mTreeElement.getAdjustWidthNormal();
	}

	public boolean isPercent() {
		return mTreeElement.isPercent();
	}

	public boolean isSocialFormat() {
		return mTreeElement.isSocialFormat();
	}

	public boolean isPhoneFormat() {
		return mTreeElement.isPhoneFormat();
	}

	public boolean isHideCompanyLogo() {
		return mTreeElement.isHideCompanyLogo();
	}

	public int getPhoneFormat() {
		return mTreeElement.getPhoneFormat();
	}

	public boolean isAllowUncheck() {
		return mTreeElement.isAllowUncheck();
	}

	public boolean isShowAdvancedToolbar() {
		return mTreeElement.isShowAdvancedToolbar();
	}

	public boolean isFaxWidget() {
		return mTreeElement.isFaxWidget();
	}

	public boolean isAutoAddNewRow() {
		return mTreeElement.isAutoAddNewRow();
	}

	public int getNegativeNumberFormat() {
		return mTreeElement.getNegativeNumberFormat();
	}

	public boolean isLockNumericKeyboard() {
		return mTreeElement.isLockNumericKeyboard();
	}

	public boolean isGrayCaptionText() {
		return mTreeElement.isGrayCaption();
	}

	public boolean isAllowManualEntry() {
		return mTreeElement.isAllowManualEntry();
	}

	public boolean isDisplayCCIcon() {
		return mTreeElement.isDisplayCCIcon();
	}

	public float getTableTextSize() {
		// Text size offset for children of a data type 18 parent that is neither a score table nor
		// a grid table: "small" gives -0.25, "large" 0.25, anything else 0. getTextSizeOffset is
		// equivalent.
		TreeElement tbl = mTreeElement.getParent();
		if (tbl != null && tbl.dataType == 18 && !tbl.isScoreTable() && !tbl.isJLLGridTable()) {

			String size = tbl.getTextSize();
			if (size != null && !size.equals("")) {
				if (size.equals("small")) {
					return -0.25f;
				} else if (size.equals("large")) {
					return 0.25f;
				}
			}
		}
		return 0.0f;
	}

	public boolean isRequiredCond() {
		return mTreeElement.isRelevantCondition();
	}

	public boolean isTemplateRequired() {
		// Needs a relevant condition whose text contains "and required", matched as a plain
		// substring.
		return mTreeElement.isRelevantCondition() && mTreeElement.getRelevantCondition().contains("and required");
	}

	public boolean isUseActionButton() {
		return mTreeElement.isUseActionButton();
	}

	public boolean isGeoAdvanced() {
		return mTreeElement.isGeoAdvanced();
	}

	public boolean isGeoAutoRun() {
		// Automatic run needs both the advanced geo option and auto-stamp.
		boolean ret = mTreeElement.isGeoAdvanced() && mTreeElement.autoStamp;
		Log.i(TAG, "isGeoAutoRun " + ret);
		return ret;
	}

	public int getMaxLen() {
		return mTreeElement.getMaxLen();
	}

	public boolean isUpperCaseLock() {
		return mTreeElement.isUpperCaseLock();
	}

	public boolean isShowSymbols() {
		return mTreeElement.isShowSymbols();
	}

	public boolean cannotExceedMaximum() {
		return mTreeElement.cannotExceedMaximum();
	}

	public BigDecimal getMaxNum() {
		return mTreeElement.getMaxNum();
	}

	public BigDecimal getMinNum() {
		return mTreeElement.getMinNum();
	}

	public boolean isAllowSketch() {
		return mTreeElement.isAllowSketch();
	}

	public String getCustomErrorMessage() {
		// Localized custom error message with raw fallback; getErrorMessage is equivalent.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getCustomErrorMessageID());

		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getCustomErrorMessage();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isAutoStartSketch() {
		return mTreeElement.isAutoStartSketch();
	}

	public String getCounterType() {
		return mTreeElement.getCounterType();
	}

	public int getCounterStars() {
		return mTreeElement.getCounterStars();
	}

	public boolean isCounterFitImageToScreen() {
		return mTreeElement.isCounterFitImageToScreen();
	}

	public int getSliderStart() {
		return mTreeElement.getSliderStart();
	}

	public int getSliderEnd() {
		return mTreeElement.getSliderEnd();
	}

	public boolean isHideKeyboard() {
		return mTreeElement.isHideKeyboard();
	}

	public boolean isEncrypt() {
		return mTreeElement.isEncrypt();
	}

	public boolean isShowIncompletedNoneReviewStatusForms() {
		return mTreeElement.isShowIncompletedNoneReviewStatusForms();
	}

	public boolean isShowIncompletedAwaitingApprovalForms() {
		return mTreeElement.isShowIncompletedAwaitingApprovalForms();
	}

	public boolean isShowIncompletedNeedsPartsForms() {
		return mTreeElement.isShowIncompletedNeedsPartsForms();
	}

	public boolean isShowIncompletedNeedsSignatureForms() {
		return mTreeElement.isShowIncompletedNeedsSignatureForms();
	}

	public boolean isShowIncompletedNeedsQuoteApprovalForms() {
		return mTreeElement.isShowIncompletedNeedsQuoteApprovalForms();
	}

	public boolean isShowCompletedNoneReviewStatusForms() {
		return mTreeElement.isShowCompletedNoneReviewStatusForms();
	}

	public boolean isShowCompletedAwaitingApprovalForms() {
		return mTreeElement.isShowCompletedAwaitingApprovalForms();
	}

	public boolean isShowCompletedNeedsPartsForms() {
		return mTreeElement.isShowCompletedNeedsPartsForms();
	}

	public boolean isShowCompletedNeedsSignatureForms() {
		return mTreeElement.isShowCompletedNeedsSignatureForms();
	}

	public boolean isShowCompletedNeedsQuoteApprovalForms() {
		return mTreeElement.isShowCompletedNeedsQuoteApprovalForms();
	}

	public boolean isShowSentForms() {
		return mTreeElement.isShowSentForms();
	}

	public boolean isUsedDateTimePicker() {
		// Needs the image rule of isUseImage plus a non-empty icon action.
		return isUseImage() && mTreeElement.getIconAction() != null && !mTreeElement.getIconAction().equals("");
	}

	public String getCalculatePath() {
		return mTreeElement.getCalculatePath();
	}

	public TreeElement.ACTION_JUMP getActionJump() {
		return mTreeElement.getActionJump();
	}

	public boolean isShowAsSwitch() {
		return mTreeElement.isShowAsSwitch();
	}

	public int getSliderActiveColor() {
		return mTreeElement.getSliderActiveColor();
	}

	public boolean isDisplayFirtMatch() {
		return mTreeElement.isDisplayFirtMatch();
	}

	public boolean isDisplayFirtMatchBC() {
		return mTreeElement.isDisplayFirtMatchBC();
	}

	public boolean isSecure() {
		return mTreeElement.isSecure();
	}

	public boolean isRetrieve() {
		return mTreeElement.isRetrieve();
	}

	public String getModifyFieldList() {
		return mTreeElement.getModifyFieldList();
	}

	public String getLookupValue() {
		return mTreeElement.getLookupValue();
	}

	public boolean isAutoRunModify() {
		return mTreeElement.isAutoRunModify();
	}

	public boolean isUseVerticalCaption() {
		return mTreeElement.isUseVerticalCaption();
	}

	public int getCaptionHeight() {
		return mTreeElement.getCaptionHeight();
	}

	public boolean isReadOnlyOnRetrieve() {
		return mTreeElement.isReadOnlyOnRetrieve();
	}

	public boolean isClearOnRetrieve() {
		return mTreeElement.isClearOnRetrieve();
	}

	public boolean isRequiredOnRetrieve() {
		return mTreeElement.isRequiredOnRetrieve();
	}

	public boolean isHideOnRetrieve() {
		return mTreeElement.isHideOnRetrieve();
	}

	public boolean isChooseOneField() {
		return mTreeElement.isChooseOneField();
	}

	public boolean isShowViewImageButton() {
		return mTreeElement.isShowViewImageButton();
	}

	public boolean isCustomFormat() {
		return mTreeElement.isCustomFormat();
	}

	public String getCustomFormat() {
		return mTreeElement.getCustomFormat();
	}

	public boolean isLEBluetooth() {
		return mTreeElement.isLEBluetooth();
	}

	public String getBluetoothInf() {
		return mTreeElement.getBluetoothInf();
	}

	public String getParsing() {
		return mTreeElement.getParsing();
	}

	public String getShowDeviceListType() {
		return mTreeElement.getShowDeviceListType();
	}

	public String getLookupKey() {
		return mTreeElement.getLookupKey();
	}

	public String getParsingInfo() {

		// Localized parsing information with raw fallback; getParsingInfo2 is equivalent.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getParsingInfoID());

		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getParsingInfo();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public boolean isStartAutoScan() {
		return mTreeElement.isStartAutoScan();
	}

	public boolean isShowFormatString() {
		return mTreeElement.isShowFormatString();
	}

	public String getCustomFormatTextChar() {
		return mTreeElement.getCustomFormatTextChar();
	}

	public String getCustomFormatNumChar() {
		return mTreeElement.getCustomFormatNumChar();
	}

	public int getZoomLevel() {
		return mTreeElement.getZoomLevel();
	}

	public boolean isDispMapInMobile() {
		return mTreeElement.isDispMapInMobile();
	}

	public boolean isShowListMatching() {
		return mTreeElement.isShowListMatching();
	}

	public boolean isShowComma() {
		return mTreeElement.isShowComma();
	}

	public boolean isIgnoreScanIf() {
		// Logs the flag at error level on every call before returning it; isScanIgnored does the
		// same.
		Log.e(TAG, "isIgnoreScanIf ref:" + mTreeElement.getRef() + ", ret:" + mTreeElement.isIgnoreScanIf());
		return mTreeElement.isIgnoreScanIf();
	}

	public long getIgnoreScanTimeout() {
		return mTreeElement.getIgnoreScanTimeout();
	}

	public boolean isHideAfterParse() {
		return mTreeElement.isHideAfterParse();
	}

	public boolean isDeleteFormJobList() {
		return mTreeElement.isDeleteFormJobList();
	}

	public boolean isAllowReplace() {
		return mTreeElement.isAllowReplace();
	}

	public boolean isAllowClear() {
		return mTreeElement.isAllowClear();
	}

	public boolean isShowDuplicateValue() {
		return mTreeElement.isShowDuplicateValue();
	}

	public boolean isModifyOnly() {
		return mTreeElement.isModifyOnly();
	}

	public BarcodeFormat getImageBarcodeType() {
		return mTreeElement.getImageBarcodeType();
	}

	public boolean isDisplayImageBarcode() {
		return mTreeElement.isDisplayImageBarcode();
	}

	public boolean isHideScanValue() {
		return mTreeElement.isHideScanValue();
	}

	public TreeElement.OpenFileRequire getOpenFileRequire() {
		return mTreeElement.getOpenFileRequire();
	}

	public TreeElement.OpenFileSource getOpenFileSource() {
		return mTreeElement.getOpenFileSource();
	}

	public boolean isReadonlyAddNew() {
		return mTreeElement.isReadonlyAddNew();
	}

	public boolean isHorizontalPrint() {
		return mTreeElement.isHorizontalPrint();
	}

	public boolean isInvertedPrint() {
		return mTreeElement.isInvertedPrint();
	}

	public boolean isShowDateOnly() {
		return mTreeElement.isShowDateOnly();
	}

	public boolean isRetrieveDS() {
		return mTreeElement.isRetrieveDS();
	}

	public boolean isNotDisplayRecNotFound() {
		return mTreeElement.isNotDisplayRecNotFound();
	}

	public boolean hasIconColor() {
		return mTreeElement.hasIconColor();
	}

	public int getIconColor() {
		return mTreeElement.getIconColor();
	}

	public boolean isDuplicateCheck() {
		return mTreeElement.isDuplicateCheck();
	}

	public String getRoute() {
		return mTreeElement.getRoute();
	}

	public String getRouteType() {
		return mTreeElement.getRouteType();
	}

	public String[] getRoutePoints() {
		return mTreeElement.getRoutePoints();
	}

	public String getRouteDistanceUnit() {
		return mTreeElement.getRouteDistanceUnit();
	}

	public String getRouteDistancePath() {
		return mTreeElement.getRouteDistancePath();
	}

	public String getRouteTravelTimeUnit() {
		return mTreeElement.getRouteTravelTimeUnit();
	}

	public String getRouteTravelTimePath() {
		return mTreeElement.getRouteTravelTimePath();
	}

	public String getRouteMapPath() {
		return mTreeElement.getRouteMapPath();
	}

	public boolean isHoldingUntilDepart() {
		return mTreeElement.isHoldingUntilDepart();
	}

	public int sendDispatchAfter() {
		return mTreeElement.sendDispatchAfter();
	}

	public boolean isShippingWidget() {
		// Data type 23 marks the shipping widget.
		return getDataType() == 23;
	}

	public int getMaxRowNumber() {
		return mTreeElement.getMaxRowNumber();
	}

	public String getPurchaseBtnText() {
		// Localized purchase button text; getPurchaseButtonText is equivalent.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getPurchaseBtnTextID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getPurchaseBtnText();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getPurchaseBtnText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isRoundDown() {
		return mTreeElement.isRoundDown();
	}

	public String getMiPosAmountPath() {
		return mTreeElement.getMiPosAmountPath();
	}

	public String getMiPosCardHolderNamePath() {
		return mTreeElement.getMiPosCardHolderNamePath();
	}

	public String getMiPosCardHolderNumberPath() {
		return mTreeElement.getMiPosCardHolderNumberPath();
	}

	public String getMiPosAuthorizationCodePath() {
		return mTreeElement.getMiPosAuthorizationCodePath();
	}

	public String getMiPosPayMethodPath() {
		return mTreeElement.getMiPosPayMethodPath();
	}

	public String getMiPosRefPath() {
		return mTreeElement.getMiPosRefPath();
	}

	public int getImageCaptionJustification() {
		return mTreeElement.getImageCaptionJustification();
	}

	public String getRetrieveInfo() {
		return mTreeElement.getRetrieveInfo();
	}

	public boolean isApplyForScreen() {
		return mTreeElement.isApplyForScreen();
	}

	public double getApplyForScreenScreenSize() {
		return mTreeElement.getApplyForScreenScreenSize();
	}

	public String getApplyForScreenButtonSize() {
		return mTreeElement.getApplyForScreenButtonSize();
	}

	public String getApplyButtonSizeIfScreenSmaller() {
		return mTreeElement.getApplyButtonSizeIfScreenSmaller();
	}

	public boolean isRestrictByMobile() {
		return mTreeElement.isRestrictByMobile();
	}

	public boolean isRemoveFromReview() {
		return mTreeElement.isRemoveFromReview();
	}

	public String getRetrieveDateQuestion() {
		return mTreeElement.getRetrieveDateQuestion();
	}

	public String getRounding() {
		return mTreeElement.getRounding();
	}

	public boolean isLimitUserToIntervalValue() {
		return mTreeElement.isLimitUserToIntervalValue();
	}

	public String getCameraApp() {
		// Camera app setting, localized with raw fallback; other failures leave null, and the
		// result is printed before return. getCameraApp2 is equivalent.
		String str = null;
		try {
			str = localizer().getLocalizedText(((QuestionDef) element).getCameraAppID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			str = ((QuestionDef) element).getCameraApp();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getCameraApp())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("getCameraApp: " + str);
		return str;
	}

	public String getAttachFormInfo() {
		// Localized attach-form information with raw fallback.
		try {
			// Attempt to get a localized value for this text.
			return localizer().getLocalizedText(((QuestionDef) element).getAttachFormInfoID());

		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			return ((QuestionDef) element).getAttachFormInfo();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getAttachFormInfo())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getAndroidApp() {
		// Android app setting with the same fallback; getAndroidApp2 returns the same.
		String str = null;
		try {
			str = localizer().getLocalizedText(((QuestionDef) element).getAndroidAppID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			str = ((QuestionDef) element).getAndroidApp();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getAttachFormInfo())");
			str = null;
		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		}

		System.out.println("getAndroidApp: " + str);
		return str;
	}

	public boolean isSaveAsIncomplete() {
		return mTreeElement.isSaveAsIncomplete();
	}

	public String getRetrieveRecordKind() {
		return mTreeElement.getRetrieveRecordKind();
	}

	public String getButtonSize() {
		return mTreeElement.getButtonSize();
	}

	public boolean isAddAsSpace() {
		return mTreeElement.isAddAsSpace();
	}

	public boolean isShowImageIcon() {
		return mTreeElement.isShowImageIcon();
	}

	public String getActionMessage() {
		// Action message with the same fallback, printed before return; getActionMessage2 is
		// equivalent.
		String str = null;
		try {
			str = localizer().getLocalizedText(((QuestionDef) element).getActionMessageID());
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			str = ((QuestionDef) element).getActionMessage();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionMessage())");
			str = null;
		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		}

		System.out.println("getActionMessage: " + str);
		return str;
	}

	public boolean isKeyboardOnly() {
		return mTreeElement.isKeyboardOnly();
	}

	public String getFilterCondVal() {
		// Only a non-null ID is looked up, so with no ID the result is null and the raw value is
		// not consulted; the raw value is used only when the localized entry is missing.
		String str = null;
		try {
			if (((QuestionDef) element).getFilterCondValID() != null) {
				str = localizer().getLocalizedText(((QuestionDef) element).getFilterCondValID());
			}
		} catch (NoLocalizedTextException nlte) {
			// Not found, bad localization string
			str = ((QuestionDef) element).getFilterCondVal();
		} catch (UnregisteredLocaleException nre) {
			System.err.println("Warning: No Locale set yet (while attempting to getFilterCondVal())");
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("getFilterCondVal: " + str);
		return str;
	}

	public String getPromptAttributes() {
		// Returns null in every case.
		return null;
	}

	/**
	 * Lazy-load flag used only by getChoices, separate from dynamicChoicesPopulated;
	 * expireDynamicChoices clears both.
	 */
	public boolean choicesLoaded = false;

	/**
	 * @return the select choices of this question
	 */
	public Vector getChoices() {
		// Same choice source as getSelectChoices but guarded by choicesLoaded, so each of the two
		// accessors triggers its own first load of the itemset.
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
		// Same result as getAnswerText.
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
		// Same reconstruction as getAnswerValue, but through getChoices and its own load flag.
		QuestionDef question = (QuestionDef) this.element;
		ItemsetBinding itemset = question.getDynamicChoices();

		if (itemset != null) {

			// For multiselects we want to assign the next value from
			// the answer pool to the array of answers.
			if (itemset.valueRef != null) {
				Vector choices = getChoices();
				Vector values = new Vector<String>();
				// Copy mode reads each value from the copied node it belongs to, evaluated in that
				// node's context.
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
					// Non-copy mode turns the stored single or multiple selection into a list of
					// values.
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
				// First choice with an equal value wins, and selections keep the stored order.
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
				// Control type 3 gives every match as a multi-select answer, 2 only the first; any
				// other code throws.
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
			// An itemset without a value reference gives no answer.
			return null;
		} else if (getElement() == null) {
			return null;
		}

		// Without an itemset a null node gives null, otherwise its stored value.
		return getElement().getValue();
	}

	/**
	 * @return the tree element of this question
	 */
	public TreeElement getElement() {
		// The same node as mTreeElement and getTreeElement.
		return mTreeElement;
	}

	/**
	 * P-Touch setting file values
	 * @return
	 */
	public String getPTouchSettingFile() {
		// Same result as getPTouchttingFileValues.
		String barcodeProperties;
		try {
			barcodeProperties = localizer().getLocalizedText(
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
	
	public String getAndroidApp2(){
		// Same result as getAndroidApp.
		String att = null;
		try {
			att = localizer().getLocalizedText(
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
		// Same result as getActionParamText, including the separate NullPointerException branch.
		String actionParamText;
		try {
			actionParamText = localizer().getLocalizedText(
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
		// Same result as getActionParamQuestionText.
		String actionParamQuestionText;
		try {
			actionParamQuestionText = localizer().getLocalizedText(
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
		// Same result as getActionParamProjectText.
		String actionParamProjectText;
		try {
			actionParamProjectText = localizer().getLocalizedText(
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
		// Same result as getActionParamValue.
		String actionParamValuesText;
		try {
			actionParamValuesText = localizer().getLocalizedText(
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
		// Same result as getActionParamSendValues.
		String actionParamValuesText;
		try {
			actionParamValuesText = localizer().getLocalizedText(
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
		// Same result as getActionBtnText.
		String btnText;
		try {
			btnText = localizer().getLocalizedText(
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
		// Same result as getPurchaseBtnText.
		String btnText;
		try {
			btnText = localizer().getLocalizedText(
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
		// Same result as getActionImgText.
		String imgText;
		try {
			imgText = localizer().getLocalizedText(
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
		// Same result as getActionStatusText.
		String imgText;
		try {
			imgText = localizer().getLocalizedText(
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
		// Same result as getActionMessage.
		String closeMessage = null;
		try {
			closeMessage = localizer().getLocalizedText(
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

	public String getJumpToDataName() {
		// Same result as getJumpToIfDataName.
		TreeReference tr = form.getChildInstanceRef(index);
		TreeElement template = form.getInstance().getTemplatePath(tr);
		String skipCond = template.getSkipCond();
		String ret = "";
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement tempNode = null;
				tempNode = form.getInstance().resolveReference(index.getReference());

				XPathConditional jumpToCond = new XPathConditional(skipCond
						.replace("if(", "ifSkip("));
				EvaluationContext ec = new EvaluationContext(
						form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = tempNode.getValue();
				Object value = jumpToCond.evalRaw(form.getInstance(), ec);
				System.out.println("getJumpToIfDataName value: " + value);
				if (value instanceof String && !((String) value).equals("")) {
					ret = (String) value;
					// The empty statement keeps the end markers whole; only other targets are cut
					// to their last segment.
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

	@Override
	public boolean isRemovingSpaceAbove() {
		// Delegates to the node's isRemovingSpaveAbove, so both spellings give the same answer.
		return mTreeElement.isRemovingSpaveAbove();
	}

	@Override
	public boolean isRemovingSpaceBelow() {
		// Delegates to the node's isRemovingSpaveBelow.
		return mTreeElement.isRemovingSpaveBelow();
	}
	
	public boolean isEquallySpacedColumn() {
		return mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18
				&& mTreeElement.getParent().bEquallySpaceColumns;
	}

	/**
	 * Control type of the question
	 * 
	 * @return
	 */
	public int getControlType2() {
		// Same result as getControlType.
		return ((QuestionDef) element).getControlType();
	}

	public boolean isIntInput(){
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("int");
	}

	public boolean isDisabled() {
		return !mTreeElement.isEnabled();
	}

	public boolean isButtonStyled(Context c) {
		// Same rule as isShadedButton, reaching the layout utilities through INSTANCE.
		return CustomLayoutUtils.INSTANCE.isButtonShaded(c, getFormKey()) && isDefaultShading()
				|| isButtonShadingEnabled();
	}

	public boolean isInJLLGridTable() {
		// Same result as isJLLGridTable.
		return mTreeElement.isJLLGridTable()
				|| (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement
						.getParent().isJLLGridTable());
	}

	public boolean isInScoreTable() {
		return mTreeElement.isScoreTable()
				|| (mTreeElement.getParent() != null && mTreeElement.getParent().dataType == 18 && mTreeElement
						.getParent().isScoreTable());
	}

	public boolean isHiddenAfterParse(){
		// Same result as isHideAfterParse.
		return mTreeElement.isHideAfterParse();
	}
	
	public boolean hasAnswerBorder(Context c) {
		boolean border = !mTreeElement.isRemoveBorderAnswer();
		try {
			if(isDefaultShading()){
				border = CustomLayoutUtils.INSTANCE
				.getCustomBoolean(c, getFormKey() +  "_BORDER_AROUND_ANSWER", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return border;
	}

	public int getHeadingColor() {
		// Same result as getCustomHeadingColor.
		int backColor = 0;
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 1) {
				String colorHex = params[FormEntryPrompt.CustomShading.HEADING_COLOR.ordinal()];
				if (colorHex != null && !colorHex.trim().equals(""))
					backColor = Color.parseColor(colorHex);
			}
		}
		return backColor;
	}
	
	public int getRowColor2() {
		// Reads field 5 of the GPS setting as an int, or 5; same result as getGpsSecondsPromtUser.
		String gpsSettingStr = mTreeElement.getGpsSetting();
		if (gpsSettingStr != null && !gpsSettingStr.equals("")) {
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
		return !isGpsOption1() && !isGpsOption0() && !isGpsOption2() && !isGpsOption3();
}
	
	public int getButtonHeadingColor() {
		// Same result as getCustomButtonColor.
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
			att = localizer().getLocalizedText(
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
			att = localizer().getLocalizedText(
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
		// Same result as getLookupCondQueryString.
		if (hasLookup()) {
			TreeReference tr = index.getReference();
			StringData data = new StringData("");
			Object results = form.evaluateLookupCond(tr, data);
			if (results instanceof Hashtable) {
				Hashtable values = (Hashtable) results;
				values.remove(XPathFuncExpr.RETRIEVED_CONDITION);
				return values;
			}
		}
		return null;
	}
	
	public String getRetrieveLookupCondition() {
		// Same result as getRetrieveLookupCondString, logged through DeviceStringUtils.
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
		// Same result as isLookupAvailable.
		return mTreeElement.getLookup() != null
				&& mTreeElement.getLookup().lookupField != null;
	}

	/**
	 * @return the element name followed by the 1-based instance number of
	 *         each repeat level
	 */
	public String getIndexedName() {
		String suffix = "";
		// Same string as getDataName, walking the levels in a for loop.
		for (FormIndex level = index; level != null && level.getInstanceIndex() != -1; level = level.getNextLevel()) {
			suffix = "(" + (level.getInstanceIndex() + 1) + ")" + suffix;
		}
		return mTreeElement.getName() + suffix;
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
		// Same result as getTextColor: enabled custom shading gives field 2 or 0, form-wide
		// shading its TEXT_COLOR, else black.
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
			// Enabled custom shading without a text color returns 0 here, not black.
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
		// Wraps getShadingTextColor in a state list, adding a selected state first for headings.
		int color = getShadingTextColor(c);
			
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
		// Starts at black, but enabled row shading resets it to 0 so that an empty color field
		// yields 0.
		int color = Color.BLACK;	
		if(isRowShadingEnabled()){
			color = 0;
			String rowShading = mTreeElement.getRowShading();
			if (rowShading != null && !rowShading.equals("")) {
				String[] params = rowShading.split("\\|");
				if (params != null && params.length > 2) {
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
		// Same result as getHeadingColor(Context).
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

	public boolean isCustomShadingEnabled(){
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] params = customShading.split("\\|");
			if (params != null && params.length > 0) {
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
		// Counterpart of getShadedButtonDrawable: enabled button shading takes its fill from field
		// 1, border from field 4 and rounded corners from field 5; otherwise form-wide settings
		// apply. An exception keeps the values set so far.
		StateListDrawable drawable = new StateListDrawable();
		Drawable pressedDrawable;

		int fill = c.getResources().getColor(R.color.shading_button_fill_color);
		int border = Color.BLACK;
		int activeColor = c.getResources().getColor(R.color.shading_button_pressed_color);
		float borderWidth = c.getResources().getDimension(R.dimen.shading_border_width);
		boolean roundedCorner = false;
		try {
			if(isButtonShadingEnabled()){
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
			radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
		}
		
		// The pressed shape uses the pressed-color resource with the same border and radius, and
		// is added first for the first-match reason given in getShadedButtonDrawable.
		pressedDrawable = new ShapeDrawable(new RoundCornerBorderShape(c, activeColor, border, borderWidth, radius));		
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable); 
		
		drawable.addState(new int[]{android.R.attr.state_enabled}, 
				new ShapeDrawable(new RoundCornerBorderShape(c, fill, border, borderWidth, radius)));

		return drawable;
	}

	public String getHelpText2() {
		// Same result as getHelpText.
		String helpText;
		try {
			helpText = localizer().getLocalizedText(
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
		// Same result as getCustomErrorMessage.
		String errorMsg;
		try {
			errorMsg = localizer().getLocalizedText(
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
	
	/**
	 * Same rule as isUseImage, reading the data type field directly.
	 */
	public boolean shouldShowImage() {
		// 20 and 11: image and video types
		if ((mTreeElement.dataType != 20 && mTreeElement.dataType != 11)
				|| mTreeElement.isUseActionButton())
			return mTreeElement.isUseImage();
		return true;
	}
	
	public boolean isShading(Context c) {
		// Same result as isShadedHeading.
		return CustomLayoutUtils.INSTANCE.isShaded(c, getFormKey()) && isDefaultShading() || isCustomShading() && isCustomShadingEnabled();
	}
	
	public boolean usesRowShading(Context c) {
		// Same result as isShadedRow.
		return CustomLayoutUtils.INSTANCE.isRowShaded(c, getFormKey()) && isDefaultShading() || isRowShadingEnabled();
	}

	public float getTextSizeOffset(){
		TreeElement parentNode = mTreeElement.getParent();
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
		// Same result as mapAction.
		return mTreeElement.getMapAction();
	}
	
	public int getPrintFontSizeInPixels(String text) {	
		return mTreeElement.getPrintFontSizeInPixel(text);
	}
	
	public int getPrintCopyCount() {
		// Same result as getPrintNumOfCopy.
		String expr = mTreeElement.mOptions.getValue("numberOfCopy");
		int ret = 1;
		try {
			XPathConditional cond = new XPathConditional(expr);
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			Object value = cond.evalRaw(form.getInstance(), ec);
			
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
		// Same result as sendDispatchAfter.
		return mTreeElement.sendDispatchAfter();
	}
}
