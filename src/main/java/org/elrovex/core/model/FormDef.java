package org.elrovex.core.model;

import android.content.Context;
import android.device.StringHelpers;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.RecalculateLU;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.model.utils.QuestionPreloader;
import org.elrovex.core.services.locale.Localizable;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.services.storage.Persistable;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathBinaryOpExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.expr.XPathStringLiteral;
import org.elrovex.xpath.expr.XPathUnaryOpExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.json.JSONObject;

import externalizable.ClassWrapper;
import externalizable.DeserializationFailedException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;
import externalizable.ListWrapper;
import externalizable.NullableWrapper;
import externalizable.PolyListWrapper;
import externalizable.TaggedWrapper;

/**
 * Container class.
 */
public class FormDef implements IFormElement, Localizable, Persistable {
	public static final String STORAGE_KEY = "FORMDEF";

	public static boolean bNotCheckVerion;

	private int id;
	private String name;
	private String title;

	/**
	 * Top-level form elements; setChildren replaces null with an empty Vector so getChild,
	 * getDeepChildCount and the index walkers can always call size() on it.
	 */
	private Vector children;

	/**
	 * Data tree the form edits; setInstance stamps it with this form's id and links its select
	 * answers to their questions.
	 */
	private FormInstance instance;
	private Localizer localizer;

	/**
	 * Maps a repeat target reference to the Condition with trueAction 1 that governs it;
	 * addTriggerable fills it only for targets that have a template in the instance, and
	 * canCreateRepeat evaluates the stored Condition to allow or refuse another repeat instance.
	 */
	private Hashtable conditionRepeatTargetIndex;

	/**
	 * Expressions addressed by number from ${n} placeholders in fillTemplateString; the number
	 * inside the placeholder is the position in this Vector, so reordering it changes which value
	 * each placeholder shows.
	 */
	private Vector outputFragments;

	private QuestionPreloader preloader = new QuestionPreloader();

	/**
	 * Base context that each evaluation wraps with new EvaluationContext(exprEvalContext, ref);
	 * setEvaluationContext installs the jr:itext handler on it before storing it.
	 */
	public EvaluationContext exprEvalContext;

	/**
	 * Bank of triggerable actions, ordered so that each one comes after the
	 * triggerables it depends on (see finalizeTriggerables).
	 */
	public Vector triggerables;

	/**
	 * Maps a generic trigger reference to the Vector of main-bank triggerables whose expressions
	 * read it; addTriggerable fills it, and triggerTriggerables, evaluateTriggerables and
	 * finalizeTriggerables look dependents up in it.
	 */
	public Hashtable triggerIndex;

	/**
	 * Told with state 1 when a repeat_count target has no nodes yet but canCreateRepeat allows its
	 * parent; it may be null, and each caller checks before using it.
	 */
	public FormElementStateListener formElmStateListener;

	/**
	 * Number of substitution passes fillTemplateString allows before treating nested <output>
	 * references as a cycle and throwing.
	 */
	public static final int TEMPLATING_RECURSION_LIMIT = 10;

	private static final String logTag = "FormDef";
	/**
	 * Set false by initialize(false) only while the first triggerable run happens, and back to
	 * true right after it.
	 */
	public boolean bTriggerRepeatCount = true;

	private String mobileID;
	private String formID;
	private String formKey;
	private String mobileNickname;
	private String deviceID;
	private String instancePath;
	public Context appContext;
	public boolean bResetTrg;
	public JSONObject autoNumOnDeviceJson;
	/**
	 * Version string written between the core section and the lookup bank by writeExternal;
	 * readExternal rejects a stream whose stored string differs.
	 */
	private String version = "1.3";
	/**
	 * While true, initializeTriggerables may replace a group contextRef with a question target; it
	 * is cleared after the first pass only when AppConstants.isRelease is set.
	 */
	boolean runOnce = true;

	public ArrayList<TreeReference> mfillLUDestinationByRelevantList = new ArrayList<TreeReference>();
	/**
	 * Pairs of (triggerable, reference) already handled by fillLUDestinationByRelevant; an entry
	 * with a null triggerable marks the whole reference as done, so later calls for it return at
	 * once. This class only adds to it, so resetting it is up to callers.
	 */
	public ArrayList<TriggerableTreeReference> mLUDestinationRelevantList = new ArrayList<TriggerableTreeReference>();

	/**
	 * Alternative ordering built by addTriggerableSort; setTriggerableSorts adopts it as the bank
	 * only when it holds the same number of entries.
	 */
	public Vector triggerablesSort = new Vector();

	/**
	 * Used in executing the cascade of model updates to the instance *
	 */
	public Vector triggerablesLU;

	/**
	 * Used in finding the triggerables that need to be evaluated when a value
	 * is updated *
	 */
	public Hashtable triggerIndexLU;

	/**
	 * Cleared by each addTriggerable that appends and set by finalizeTriggerables, so it tells
	 * whether the bank has been reordered since the last addition.
	 */
	private boolean triggerablesInOrder;

	/**
	 * Create an empty form.
	 */
	public FormDef() {
		setID(-1);
		setChildren(null);
		triggerables = new Vector();
		triggerablesInOrder = true;
		triggerIndex = new Hashtable();
		conditionRepeatTargetIndex = new Hashtable();
		setEvaluationContext(new EvaluationContext());
		outputFragments = new Vector();

		this.triggerablesLU = new Vector();
		this.triggerIndexLU = new Hashtable();
	}

	@Override
	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public Vector getChildren() {
		return children;
	}

	public FormInstance getInstance() {
		return instance;
	}

	/**
	 * DESCRIPTOR yields the form name and XMLNS the instance schema, with null turned into an
	 * empty string; any other field name throws IllegalArgumentException, and XMLNS throws
	 * NullPointerException if no instance has been set yet.
	 */
	public Object getMetaData(String fieldName) {
		String descriptor;
		if (fieldName.equals("DESCRIPTOR")) {
			// Special Name field.
			return this.name;
		} else if (fieldName.equals("XMLNS")) {
			descriptor = this.instance.schema;
			if (descriptor == null) {
				descriptor = "";
			}
			return descriptor;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public String[] getMetaDataFields() {
		return new String[]{"DESCRIPTOR", "XMLNS"};
	}

	/**
	 * Builds a table of every field from getMetaDataFields. A Hashtable rejects null values, so a
	 * null name makes put throw NullPointerException; the catch calls getMetaData again to confirm
	 * the value is null, logs an error and leaves that key out of the result.
	 */
	public Hashtable getMetaData() {
		Hashtable fieldVals = new Hashtable();
		String[] fields = this.getMetaDataFields();
		for (int i = 0; i < fields.length; ++i) {
			try {
				String key = fields[i];
				fieldVals.put(key, this.getMetaData(key));
			} catch (NullPointerException npe) {
				if (this.getMetaData(fields[i]) == null) {
					// Check to make sure it's a real problem
					System.out.println("ERROR! XFORM MUST HAVE A NAME!");
					npe.printStackTrace();
				}
			}
		}
		return fieldVals;
	}

	public QuestionPreloader getPreloader() {
		return preloader;
	}

	public void setPreloader(QuestionPreloader qp) {
		preloader = qp;
	}

	public Localizer getLocalizer() {
		return localizer;
	}

	/**
	 * Moves this form from the old localizer's observer list to the new one. Only when the form
	 * was not yet an observer of the new localizer, and that localizer already has a current
	 * locale, is the locale pushed down to the children at once through localeChanged; passing
	 * null just detaches.
	 */
	public void setLocalizer(Localizer l) {
		Localizer old = this.localizer;
		if (old != null) {
			old.observers.removeElement(this);
		}
		this.localizer = l;
		if (l != null) {
			Vector observers = l.observers;
			if (!observers.contains(this)) {
				observers.addElement(this);
				String locale = l.currentLocale;
				if (locale != null) {
					localeChanged(locale, l);
				}
			}
		}
	}

	public void setEvaluationContext(EvaluationContext ec) {
		// The handler is registered before the context is stored, so the stored context can always
		// evaluate jr:itext.
		initEvalContext(ec);
		this.exprEvalContext = ec;
	}

	// registers the "jr:itext" function handler if it is not there yet
	private void initEvalContext(EvaluationContext ec) {
		if (!ec.getFunctionHandlers().containsKey("jr:itext")) {
			final FormDef f = this;
			ec.addFunctionHandler(new IFunctionHandler() {
				@Override
				public Object eval(Object[] args) {
					// The handler takes a single String text id and looks it up in the form's
					// localizer at call time, so a later setLocalizer is picked up without
					// re-registering. A text id with no text yields the literal "[itext:" + id +
					// "]", and a NoSuchElementException from the lookup yields "[nolocale]".
					String textID = (String) args[0];
					try {
						Localizer l = f.getLocalizer();
						String text = l.getText(textID, l.currentLocale);
						return text == null ? "[itext:" + textID + "]" : text;
					} catch (NoSuchElementException nsee) {
						return "[nolocale]";
					}
				}

				@Override
				public String getName() {
					return "jr:itext";
				}

				@Override
				public Vector getPrototypes() {
					Class[] proto = {String.class};
					Vector v = new Vector();
					v.addElement(proto);
					return v;
				}

				@Override
				public boolean rawArgs() {
					return false;
				}

				@Override
				public boolean realTime() {
					return false;
				}
			});
		}
	}

	/**
	 * Flattens the index into per-level vectors and returns the instance reference of its deepest
	 * element, with each repeat level's multiplicity taken from the index.
	 */
	public TreeReference getChildInstanceRef(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		collapseIndex(index, indexes, multiplicities, elements);

		return getChildInstanceRef(elements, multiplicities);
	}

	/**
	 * Returns only the form elements along the index path, outermost first; the index and
	 * multiplicity lists that collapseIndex also fills are dropped.
	 */
	public Vector explodeIndex(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		collapseIndex(index, indexes, multiplicities, elements);

		return elements;
	}

	/**
	 * Walks the linked FormIndex levels from the outermost down, appending to the three
	 * caller-owned vectors in step: the local child position, the instance multiplicity with -1
	 * stored as 0, and the element reached. Example: a level at child 2 with instance index 1
	 * followed by a level at child 0 with instance index -1 yields indexes [2, 0] and
	 * multiplicities [1, 0]. A beginning- or end-of-form index leaves the vectors untouched.
	 */
	public void collapseIndex(FormIndex index, Vector indexes, Vector multiplicities, Vector elements) {
		if (!index.isInForm()) {
			return;
		}

		// get the first child element from form level.
		IFormElement element = this;

		while (index != null) {
			int i = index.getLocalIndex();

			// get the child element
			element = element.getChild(i);

			indexes.addElement(new Integer(i));
			multiplicities.addElement(new Integer(index.getInstanceIndex() == -1 ? 0
					: index.getInstanceIndex()));
			elements.addElement(element);

			index = index.getNextLevel();
		}
	}

	/**
	 * Starts from the deepest element's bind with every multiplicity reset to 0, then, for each
	 * repeat group on the path, writes that level's multiplicity at the position of the repeat's
	 * last step. Example: path [repeat bound to /data/rep, question bound to /data/rep/q] with
	 * multiplicities [2, 0] gives /data/rep/q whose rep step has multiplicity 2. An empty path
	 * returns null, as does a repeat whose bind is not a parent of the deepest bind.
	 */
	public TreeReference getChildInstanceRef(Vector elements, Vector multiplicities) {
		if (elements.size() == 0) {
			return null;
		}

		// Cloned so that the multiplicity writes below stay off the reference obtained from the
		// bind.
		TreeReference parentRef = FormInstance.unpackReference(
				((IFormElement) elements.lastElement()).getBind()).clone();
		for (int i = 0; i < parentRef.size(); i++) {
			parentRef.setMultiplicity(i, 0);
		}

		for (int i = 0; i < elements.size(); i++) {
			IFormElement element = (IFormElement) elements.elementAt(i);
			if ((element instanceof GroupDef) && ((GroupDef) element).getRepeat()) {
				TreeReference repRef = FormInstance.unpackReference(element.getBind());
				if (!repRef.isParentOf(parentRef, false)) {
					return null; // error case; shouldn't happen
				}
				int mult = ((Integer) multiplicities.elementAt(i)).intValue();
				parentRef.setMultiplicity(repRef.size() - 1, mult);
			}
		}

		return parentRef;
	}

	/**
	 * Rebuilds a linked FormIndex from the three parallel vectors, deepest level first, so each
	 * new FormIndex wraps the one built before it. Each level receives the instance reference of
	 * the path cut to that depth, which is why the copies of elements and multiplicities lose
	 * their last entry after every step; the caller's vectors are left unchanged.
	 */
	public FormIndex buildIndex(Vector indexes, Vector multiplicities, Vector elements) {
		Vector curMultiplicities = new Vector();
		for (int i = 0; i < multiplicities.size(); i++) {
			curMultiplicities.addElement(multiplicities.elementAt(i));
		}

		Vector curElements = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			curElements.addElement(elements.elementAt(i));
		}

		FormIndex cur = null;
		for (int i = indexes.size() - 1; i >= 0; i--) {
			int ix = ((Integer) indexes.elementAt(i)).intValue();
			int mult = ((Integer) multiplicities.elementAt(i)).intValue();
			TreeReference ref = (TreeReference) ((XPathReference) ((IFormElement) elements.elementAt(i)).getBind())
					.getReference();

			// Only repeat groups carry a multiplicity in the index; every other level is stored
			// with -1, whatever the vector held.
			if (!(elements.elementAt(i) instanceof GroupDef) || !((GroupDef) elements.elementAt(i)).getRepeat()) {
				mult = -1;
			}

			cur = new FormIndex(cur, ix, mult, getChildInstanceRef(curElements, curMultiplicities));
			curMultiplicities.removeElementAt(curMultiplicities.size() - 1);
			curElements.removeElementAt(curElements.size() - 1);
		}
		return cur;
	}

	/**
	 * Follows local indexes down from the form and returns the element reached; the first level
	 * that is not in the form stops the walk, so a beginning- or end-of-form index returns this
	 * FormDef.
	 */
	public IFormElement getChild(FormIndex index) {
		IFormElement element = this;
		while (index != null) {
			if (!index.isInForm()) {
				return element;
			}

			int i = index.getLocalIndex();

			// get the child element
			element = element.getChild(i);
			index = index.getNextLevel();
		}
		return element;
	}

	@Override
	public IFormElement getChild(int i) {
		// A negative index is passed on to Vector.elementAt, which throws its own
		// ArrayIndexOutOfBoundsException.
		if (i < children.size()) {
			return (IFormElement) children.elementAt(i);
		} else {
			throw new ArrayIndexOutOfBoundsException(
					"FormDef: invalid child index: " + i + " only " + children.size() + " children");
		}
	}

	@Override
	public IDataReference getBind() {
		// The form has no bind of its own, so reference building always starts from an element
		// below it.
		throw new RuntimeException("method not implemented");
	}

	@Override
	public int getDeepChildCount() {
		// Sums the children's deep counts; the form adds nothing for itself, so a form without
		// children counts 0.
		int current = 0;
		for (Enumeration en = children.elements(); en.hasMoreElements(); ) {
			IFormElement e = (IFormElement) en.nextElement();

			current = current + e.getDeepChildCount();
		}
		return current;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setChildren(Vector children) {
		this.children = (children == null ? new Vector() : children);
	}

	@Override
	public void addChild(IFormElement fe) {
		children.addElement(fe);
	}

	public void setInstance(FormInstance instance) {
		// An instance already tagged with another form id only causes a warning and is then
		// retagged with this form's id. Linking select answers afterwards walks the question tree,
		// so children must be set before this call, or an answer with no matching question throws
		// a RuntimeException.
		if (instance.getFormId() != -1 && this.getID() != instance.getFormId()) {
			System.err.println("Warning: assigning incompatible instance (type " + instance.getFormId() + ") to a formdef (type " + this.getID() + ")");
		}

		instance.setFormId(this.getID());
		this.instance = instance;

		attachControlsToInstanceData();
	}

	// link the selections found in the instance to their questions
	public void attachControlsToInstanceData() {
		attachControlsToInstanceData(instance.getRoot());
	}

	private void attachControlsToInstanceData(TreeElement root) {
		//depth-first traversal, to capture selections on leaf-nodes first
		for (int i = 0; i < root.getNumChildren(); i++) {
			attachControlsToInstanceData(root.getChildAt(i));
		}

		// For each node holding a single or multiple select answer, finds the question bound to
		// the node's generic reference and attaches every Selection to it; nodes with other answer
		// types are passed over.
		IAnswerData val = root.getValue();
		Vector selections = null;

		if (val instanceof SelectOneData) {
			selections = new Vector();
			selections.addElement(val.getValue());
		} else if (val instanceof SelectMultiData) {
			selections = (Vector) val.getValue();
		}

		if (selections != null) {
			QuestionDef q = findQuestionByRef(root.getRef(), this);
			if (q == null) {
				throw new RuntimeException("FormDef.attachControlsToInstanceData: can't find question to link");
			}

			q.getDynamicChoices();
			for (int i = 0; i < selections.size(); i++) {
				Selection s = (Selection) selections.elementAt(i);
				s.attachChoice(q);
			}
		}
	}

	/**
	 * Depth-first search for the QuestionDef whose bind equals ref. At the top call, when fe is
	 * the FormDef, ref is genericized once so multiplicities of a concrete repeat instance still
	 * match the generic binds; deeper calls pass the already generic ref. The first match in child
	 * order wins, and null means none.
	 */
	public static QuestionDef findQuestionByRef(TreeReference ref, IFormElement fe) {
		if (fe instanceof FormDef) {
			ref = ref.genericize();
		}

		if (fe instanceof QuestionDef) {
			QuestionDef q = (QuestionDef) fe;
			TreeReference bind = FormInstance.unpackReference(q.getBind());
			return (ref.equals(bind) ? q : null);
		} else {
			for (int i = 0; i < fe.getChildren().size(); i++) {
				QuestionDef ret = findQuestionByRef(ref, fe.getChild(i));
				if (ret != null) {
					return ret;
				}
			}
			return null;
		}
	}

	/**
	 * Same search for a GroupDef, skipping elements whose child list is null; a GroupDef whose
	 * bind does not match ends that branch without its children being searched.
	 */
	public static GroupDef findGroupDefByRef(TreeReference ref, IFormElement fe) {
		if (fe instanceof FormDef) {
			ref = ref.genericize();
		}

		if (fe instanceof GroupDef) {
			GroupDef g = (GroupDef) fe;
			TreeReference bind = FormInstance.unpackReference(g.getBind());
			return (ref.equals(bind) ? g : null);
		} else {
			if (fe.getChildren() != null) {
				for (int i = 0; i < fe.getChildren().size(); i++) {
					GroupDef ret = findGroupDefByRef(ref, fe.getChild(i));
					if (ret != null) {
						return ret;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Reset trigger
	 *
	 * @param resetElmt
	 */
	public int clearTriggger(TreeElement resetElmt) {
		int count = 0;

		if (resetElmt != null) {
			count = 1;
			if (resetElmt.triggerable != null) {
				Log.i(logTag, "clearTriggger : " + resetElmt.getRef() + ", exp:" + resetElmt.triggerable.expr);
				resetElmt.triggerable = null;
			} else {
				for (int i = 0; i < resetElmt.getNumChildren(); i++) {
					count = count + clearTriggger(resetElmt.getChildAt(i));
				}
			}
		}

		return count;
	}

	/**
	 * Traverse entire instance tree, or given root(branch) sub-tree.
	 * Populate the elements whose state has changed.
	 *
	 * @param saveLoadElementArray
	 * @return Int of the visited count.
	 */
	public int traceElementChanged(TreeElement root, Vector<TreeElement> saveLoadElementArray) {
		// A changed node is recorded and its subtree skipped, so only the topmost changed node of
		// each branch is collected; the returned count includes every node visited, changed or
		// not.
		int count = 0;
		if (root != null) {
			count = 1;
			//If this tree leaf/ group has a state change, keep record of it
			if (root.isStateChange()) {
				saveLoadElementArray.add(root);
			}
			//If this tree leaf/ group NO state change, keep searching for its child/ leafs
			else {
				for (int i = 0; i < root.getNumChildren(); i++) {
					count = count + traceElementChanged(root.getChildAt(i), saveLoadElementArray);
				}
			}
		}

		return count;
	}

	/**
	 * Count and populate element which data has been changed, and reset their state.
	 * Traverse entire instance tree, or given root(branch) sub-tree.
	 *
	 * @param saveLoadElementArray
	 * @return Int of the visited count.
	 */
	public int countElementChanged(TreeElement root, Vector<TreeElement> saveLoadElementArray) {
		boolean clearDataChanged = true;

		return countElementChanged(root, saveLoadElementArray, clearDataChanged);
	}

	/**
	 * Count and populate element which data has been changed.
	 * Traverse entire instance tree, or given root(branch) sub-tree.
	 * Decide if reset data changed flag according to resetState value.
	 *
	 * @param saveLoadElementArray
	 * @param resetState
	 * @return Int of the visited count.
	 */
	public int countElementChanged(TreeElement root, Vector<TreeElement> saveLoadElementArray, boolean resetState) {
		// Unlike traceElementChanged it logs each recorded node and, when resetState is true,
		// clears its state so the next scan does not report it again; children of a recorded node
		// are still not visited.
		int count = 0;
		if (root != null) {
			count = 1;
			//If this tree leaf/ group has data change, record it !
			if (root.isStateChange()) {
				saveLoadElementArray.add(root);
				Log.i(logTag, "countElementChanged : " + root.getRef() + ", state:" + root.state
						+ ", CHANGE_DATA:" + root.isDataChanged()
						+ ", value:" + (root.getValue() != null ? root.getValue().getDisplayText() : "")
						+ ", CHANGE_RELEVANT:" + root.isRelevantChanged());

				//Reset the change
				if (resetState) {
					root.clearState();
				}
			}
			//If this tree leaf/ group NO data change, keep searching for its child/ leafs
			else {
				for (int i = 0; i < root.getNumChildren(); i++) {
					count = count + countElementChanged(root.getChildAt(i), saveLoadElementArray, resetState);
				}
			}
		}

		return count;
	}

	/**
	 * Replaces a relevant node's StringData value with the current time shaped by dataType: case 4
	 * stores a DateData, case 6 a DateTimeData with seconds zeroed unless the node shows them, and
	 * case 5 a TimeData whose Date has year field 1970 - DateUtils.YEARSHIFT, month 0 and day 1.
	 * Each replacement sets state 1. Nodes that are not relevant, hold another value type or null,
	 * or have another dataType keep their value.
	 */
	public void setDefaultDateTime(TreeElement element) {
		IAnswerData oldValue = element.getValue();

		if (oldValue instanceof StringData && element.isRelevant()) {
			Date date = new Date();
			switch (element.dataType) {
				case 4:
					element.setValue(new DateData(date));
					element.setState(1);
					break;
				case 6:
					if (!element.isShowSeconds()) {
						date.setSeconds(0);
					}
					element.setValue(new DateTimeData((date)));
					element.setState(1);
					break;
				case 5:
					date.setYear(1970 - DateUtils.YEARSHIFT);
					date.setMonth(0);
					date.setDate(1);
					if (!element.isShowSeconds()) {
						date.setSeconds(0);
					}
					element.setValue(new TimeData(date));
					element.setState(1);
					break;
			}

			// A dataType outside the switch leaves the StringData in place, so the log line is
			// written only after a real replacement.
			if (!(element.getValue() instanceof StringData)) {
				AppUtils.logStackTrace("setDefaultDateTime");
				Log.i(logTag, "setDefaultDateTime ref" + element.getRef()
						+ ", old:" + oldValue
						+ ", new:" + element.getValue().getDisplayText());
			}
		}
	}

	/**
	 * Resolves the concrete reference in the instance and stores the answer without firing any
	 * triggerables, unlike setValue.
	 */
	public void setAnswer(IAnswerData data, TreeReference ref) {
		setAnswer(data, instance.resolveReference(ref));
	}

	public void setAnswer(IAnswerData data, TreeElement node) {
		node.setAnswer(data);
	}

	public void setValue(IAnswerData data, TreeReference ref) {
		// Stores the answer and then re-evaluates the conditions and recalculations that read ref,
		// so downstream values follow the new one.
		setValue(data, ref, instance.resolveReference(ref));
	}

	public void setValue(IAnswerData data, TreeReference ref, TreeElement node) {
		setAnswer(data, node);
		triggerTriggerables(ref);
	}

	public void createNewRepeat(FormIndex index) throws InvalidReferenceException {
		createNewRepeat(index, false);
	}

	/**
	 * Adds a repeat instance at the index's position: copies the template node, numbers it,
	 * preloads it, fires the triggerables that read the repeat reference, then initializes
	 * triggerables under it with initialInit false so top-level autoNumber calculations are held
	 * back. bEnterBySubmitForm lets preloading turn "today" and midnight text defaults into real
	 * times.
	 */
	public void createNewRepeat(FormIndex index, boolean bEnterBySubmitForm) throws InvalidReferenceException {
		TreeReference templateRef = getChildInstanceRef(index);
		TreeElement template = instance.getTemplate(templateRef);
		TreeElement node = instance.copyNode(template, templateRef);
		setRowIdAndSequenceNum(node);
		// templateRef carries the index's multiplicity, so resolving it after copyNode yields the
		// new node rather than the template.
		preloadInstance(instance.resolveReference(templateRef), bEnterBySubmitForm);
		triggerTriggerables(templateRef);
		initializeTriggerables(templateRef, false, true);
	}

	/**
	 * For a node that shows a sequence column, writes a "sequence" attribute one greater than the
	 * multiplicity of its last step, giving 1-based numbers: multiplicity 0 becomes "1" and 4
	 * becomes "5".
	 */
	public void setRowIdAndSequenceNum(TreeElement node) {
		if (node.isSequenceColumnDisplay()) {
			TreeReference templateRef = node.getRef();
			int seqNum = templateRef.getMultiplicity(templateRef.size() - 1);
			node.setAttribute("", "sequence", String.valueOf(seqNum + 1));
		}
	}

	/**
	 * Same steps as createNewRepeat but from a known reference, without submit-form preloading,
	 * and with the model's isSaving flag forced true while triggerables initialize; returns the
	 * new node.
	 */
	public TreeElement createNewRepeatN(TreeReference ref) throws InvalidReferenceException {
		TreeReference templateRef = ref;
		TreeElement template = instance.getTemplate(templateRef);
		TreeElement node = instance.copyNode(template, templateRef);
		setRowIdAndSequenceNum(node);
		preloadInstance(instance.resolveReference(templateRef));
		triggerTriggerables(templateRef);
		FormEntryModel mModel = node.getModel(node);
		boolean bInitialRun = mModel.isSaving;
		// The previous isSaving value is kept and put back rather than cleared, so a caller
		// already saving stays in that state.
		mModel.isSaving = true;
		initializeTriggerables(templateRef, false, true);
		mModel.isSaving = bInitialRun;
		return node;
	}

	/**
	 * FormIndex form of createNewRepeatN; the reference is derived from the index the same way
	 * createNewRepeat derives it.
	 */
	public TreeElement createNewRepeatN(FormIndex index) throws InvalidReferenceException {
		TreeReference templateRef = getChildInstanceRef(index);
		TreeElement template = instance.getTemplate(templateRef);
		TreeElement node = instance.copyNode(template, templateRef);
		setRowIdAndSequenceNum(node);
		preloadInstance(instance.resolveReference(templateRef));
		triggerTriggerables(templateRef);
		FormEntryModel mModel = node.getModel(node);
		boolean bInitialRun = mModel.isSaving;
		mModel.isSaving = true;
		initializeTriggerables(templateRef, false, true);
		mModel.isSaving = bInitialRun;

		return node;
	}

	/**
	 * Differs from createNewRepeatN by passing initialInit true, so autoNumber calculations under
	 * the new repeat run, and by honouring bEnterBySubmitForm while preloading.
	 */
	public TreeElement createNewRepeatWithAutoNumber(FormIndex index, boolean bEnterBySubmitForm) throws InvalidReferenceException {
		TreeReference templateRef = getChildInstanceRef(index);
		TreeElement template = instance.getTemplate(templateRef);
		System.out.println("createNewRepeatWithAutoNumber ref:" + templateRef);
		TreeElement node = instance.copyNode(template, templateRef);
		setRowIdAndSequenceNum(node);
		preloadInstance(instance.resolveReference(templateRef), bEnterBySubmitForm);
		triggerTriggerables(templateRef);
		FormEntryModel mModel = node.getModel(node);
		boolean bInitialRun = mModel.isSaving;
		mModel.isSaving = true;
		initializeTriggerables(templateRef, true, true);
		mModel.isSaving = bInitialRun;
		return node;
	}

	/**
	 * Adds empty rows to the given repeats until the wanted row count is reached,
	 * and returns the index of the first repeat prompt that is left.
	 */
	public FormIndex createNewRepeatSection(FormEntryController controller, TreeReference repeatRef, int rowCount) {
		// Walks the form from its start with incrementHelper; at a missing repeat instance whose
		// generic reference equals repeatRef, it adds a row while the index is relevant, rowCount
		// is within the model's maximum and above the current count, then keeps walking to reach
		// the next missing instance. Example: rowCount 3 with rows 0 and 1 present: the prompt at
		// multiplicity 2 has curRowCount 2, below 3, so a row is added; the walk then reaches
		// multiplicity 3, 3 is not below 3, and that index is returned.
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		collapseIndex(FormIndex.createBeginningOfFormIndex(), indexes, multiplicities, elements);

		int maxRowCount = 0;
		while (true) {
			incrementHelper(indexes, multiplicities, elements);
			// An empty path means the walk passed the last element, so no matching prompt remains
			// and end-of-form is returned.
			if (indexes.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}

			int last = indexes.size() - 1;
			if (elements.elementAt(last) instanceof GroupDef && last >= 0 && ((GroupDef) elements.elementAt(last)).getRepeat()) {
				TreeReference childRef = getChildInstanceRef(elements, multiplicities);
				if (childRef.genericize().equals(repeatRef)
						&& instance.resolveReference(getChildInstanceRef(elements, multiplicities)) == null) {
					FormIndex index = buildIndex(indexes, multiplicities, elements);
					FormEntryModel model = controller.model;
					int curRowCount = childRef.getMultLast();
					// The maximum is looked up at the first matching prompt and reused for every
					// later row of the same walk.
					if (maxRowCount == 0) {
						maxRowCount = model.getMaxRepeatByRef(childRef);
					}
					if (model.isIndexRelevant(index) && rowCount <= maxRowCount && rowCount > curRowCount) {
						Log.i(logTag, "createNewRepeatSection newRepeatN " + index.getReference() + ", curRowCount:"
								+ curRowCount);
						controller.newRepeatN(index);
						continue;
					}
					Log.i(logTag, "createNewRepeatSection ret " + index);
					return index;
				}
			}
		}
	}

	/**
	 * Adds one row to each of the given destination tables that has no row yet.
	 */
	public void createExtraRowForDestinationTable(FormEntryController controller, final Vector<TreeReference> tableList) {
		try {
			// Accepts only positions on a repeat group whose generic instance reference is listed
			// in tableList, so incrementIndexByCondition jumps straight between those positions.
			IncrementCondition condition = new IncrementCondition() {
				@Override
				public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
					int last = indexes.size() - 1;
					if ((last == -1 || elements.elementAt(last) instanceof GroupDef) && last >= 0
							&& ((GroupDef) elements.elementAt(last)).getRepeat()) {
						TreeReference childRef = form.getChildInstanceRef(elements, multiplicities);
						if (tableList.contains(childRef.genericize())) {
							return true;
						}
					}
					return false;
				}
			};
			// Walks from the form's start to each accepted position; where the model reports a
			// new-repeat prompt with multiplicity 0, one row is added, and the walk ends once the
			// index leaves the form.
			FormIndex index = FormIndex.createBeginningOfFormIndex();
			while (true) {
				FormEntryModel model = controller.model;
				index = model.formDef.incrementIndexByCondition(index, condition);
				if (model.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					int curRowCount = model.getElement(index).getIndex().getElementMultiplicity();
					Log.i(logTag, "createExtraRowForDestinationTable curRowCount:" + curRowCount);
					if (curRowCount == 0) {
						Log.i(logTag, "createExtraRowForDestinationTable newRepeatN " + index.getReference());
						controller.newRepeatN(index);
					}
				}
				if (!index.isInForm()) {
					return;
				}
			}
		} catch (OutOfMemoryError e) {
			// Every error, OutOfMemoryError and StackOverflowError included, is logged and
			// absorbed here, so the caller cannot tell whether each table got its row.
			System.out.println("createExtraRowForDestinationTable OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			System.out.println("createExtraRowForDestinationTable StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the repeat instance that contains index and returns an index at that instance's
	 * position. The path is cut back to the nearest repeat level, every leaf below the instance is
	 * emptied with its dependents fired, the node is detached, later siblings of the same name are
	 * renumbered, and dependents of the deleted reference are fired last.
	 */
	public FormIndex deleteRepeat(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();
		collapseIndex(index, indexes, multiplicities, elements);

		// loop backwards through the elements, removing objects from each
		// vector, until we find a repeat
		for (int i = elements.size() - 1; i >= 0; i--) {
			IFormElement e = (IFormElement) elements.elementAt(i);
			if (e instanceof GroupDef && ((GroupDef) e).getRepeat()) {
				break;
			}
			indexes.removeElementAt(i);
			multiplicities.removeElementAt(i);
			elements.removeElementAt(i);
		}

		// build new formIndex which includes everything
		// up to the node we're going to remove
		FormIndex newIndex = buildIndex(indexes, multiplicities, elements);

		TreeReference deleteRef = getChildInstanceRef(newIndex);
		TreeElement deleteElement = instance.resolveReference(deleteRef);
		TreeReference parentRef = deleteRef.getParentRef();
		TreeElement parentElement = instance.resolveReference(parentRef);

		// Leaves are emptied and their dependents fired while the node is still attached, so their
		// references still resolve during that cascade.
		triggerAllChild(deleteElement);

		int childMult = deleteElement.getMult();
		String childName = deleteElement.getName();
		parentElement.removeChild(deleteElement);

		// update multiplicities of other child nodes
		for (int i = 0; i < parentElement.getNumChildren(); i++) {
			TreeElement child = parentElement.getChildAt(i);
			// Example: same-named siblings at multiplicities 0, 1 and 2 with 1 deleted become 0
			// and 1, keeping multiplicities contiguous for later index walks.
			if (child.getMult() > childMult && child.getName().equals(childName)) {
				child.setMult(child.getMult() - 1);
			}
		}

		// Fired with the deleted reference so triggerables that read the repeat path see the
		// smaller set of instances.
		triggerTriggerables(deleteRef);
		return newIndex;
	}

	public boolean canCreateRepeatDummy() {
		return true;
	}

	/**
	 * Returns the next position in document order. End-of-form is returned as is;
	 * beginning-of-form starts from an empty path, so incrementHelper descends to child 0; an
	 * empty path after the step means the walk ran off the end.
	 */
	public FormIndex incrementIndex(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isEndOfFormIndex()) {
			return index;
		} else if (index.isBeginningOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		incrementHelper(indexes, multiplicities, elements);

		if (indexes.size() == 0) {
			return FormIndex.createEndOfFormIndex();
		} else {
			return buildIndex(indexes, multiplicities, elements);
		}
	}

	/**
	 * Steps forward like incrementIndex but keeps stepping until condition accepts the current
	 * path, returning end-of-form if no later position is accepted.
	 */
	public FormIndex incrementIndexByCondition(FormIndex index, IncrementCondition condition) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isEndOfFormIndex()) {
			return index;
		} else if (index.isBeginningOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		do {
			incrementHelper(indexes, multiplicities, elements);
			if (indexes.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
		} while (!condition.passed(indexes, multiplicities, elements, this));

		return buildIndex(indexes, multiplicities, elements);
	}

	// moves to the next repeat instance that does not exist yet
	public FormIndex incrementIndexByNewRepeat(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isEndOfFormIndex()) {
			return index;
		} else if (index.isBeginningOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		// The loop stops only on a repeat level whose instance does not resolve, that is the
		// prompt for another instance; existing instances and every other position are stepped
		// over.
		int last;
		do {
			incrementHelper(indexes, multiplicities, elements);
			if (indexes.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
			getChildInstanceRef(elements, multiplicities);
			last = indexes.size() - 1;
		} while (last != -1 && !(elements.elementAt(last) instanceof GroupDef) || last < 0
				|| !((GroupDef) elements.elementAt(last)).getRepeat()
				|| instance.resolveReference(getChildInstanceRef(elements, multiplicities)) != null);

		return buildIndex(indexes, multiplicities, elements);
	}

	// moves to the next element of data type 17
	public FormIndex incrementIndexByPageBreak(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isEndOfFormIndex()) {
			return index;
		} else if (index.isBeginningOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		// Positions whose instance node does not resolve, such as a missing repeat instance, are
		// stepped over as well.
		TreeElement node;
		do {
			incrementHelper(indexes, multiplicities, elements);
			if (indexes.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
			TreeReference childRef = getChildInstanceRef(elements, multiplicities);
			node = instance.resolveReference(childRef);
		} while (node == null || node.dataType != 17);

		return buildIndex(indexes, multiplicities, elements);
	}

	/**
	 * Advances the three path vectors one step in document order, in place. From the form or a
	 * group it descends to child 0, except on a missing repeat instance, which it leaves sideways.
	 * Otherwise it moves to the next instance of a repeat, else to the next sibling, else climbs a
	 * level and retries there. Example: path [repeat r at multiplicity 1, last question q] climbs
	 * from q to r and moves r to multiplicity 2; if that instance does not exist, the next call
	 * leaves r for its next sibling.
	 */
	private void incrementHelper(Vector indexes, Vector multiplicities, Vector elements) {
		int i = indexes.size() - 1;
		boolean exitRepeat;

		// A question has no children, so only the sideways or upward part below applies to it.
		if (i != -1 && !(elements.elementAt(i) instanceof GroupDef)) {
			exitRepeat = false;
		} else {
			boolean descend;
			// on a repeat instance that does not exist: leave the repeat
			if (i >= 0 && ((GroupDef) elements.elementAt(i)).getRepeat()
					&& instance.resolveReference(getChildInstanceRef(elements, multiplicities)) == null) {
				exitRepeat = true;
				descend = false;
			} else {
				descend = true;
				exitRepeat = false;
			}

			if (descend) {
				indexes.addElement(new Integer(0));
				multiplicities.addElement(new Integer(0));
				elements.addElement((i == -1 ? this : (IFormElement) elements.elementAt(i)).getChild(0));
				return;
			}
		}

		while (i >= 0) {
			// on a repeat, move to its next instance
			if (!exitRepeat && elements.elementAt(i) instanceof GroupDef && ((GroupDef) elements.elementAt(i)).getRepeat()) {
				// The new multiplicity may name an instance that does not exist yet; that position
				// is the new-repeat prompt, and the next step leaves the repeat from there.
				multiplicities.setElementAt(new Integer(((Integer) multiplicities.elementAt(i)).intValue() + 1), i);
				return;
			}

			// Level 0's parent is the form itself.
			IFormElement parent = (i == 0 ? this : (IFormElement) elements.elementAt(i - 1));
			int next = ((Integer) indexes.elementAt(i)).intValue() + 1;

			if (next < parent.getChildren().size()) {
				indexes.setElementAt(new Integer(next), i);
				multiplicities.setElementAt(new Integer(0), i);
				elements.setElementAt(parent.getChild(next), i);
				break;
			}

			// go up one level
			indexes.removeElementAt(i);
			multiplicities.removeElementAt(i);
			elements.removeElementAt(i);
			i--;
			// After climbing, the parent level is stepped normally, so finishing the last question
			// of a repeat instance moves that repeat on to its next instance.
			exitRepeat = false;
		}
	}

	/**
	 * Mirror of incrementIndex: beginning-of-form stays, end-of-form starts from an empty path so
	 * decrementHelper descends to the form's last position, and an empty path after the step means
	 * the walk passed the start.
	 */
	public FormIndex decrementIndex(FormIndex index) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isBeginningOfFormIndex()) {
			return index;
		} else if (index.isEndOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createBeginningOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		decrementHelper(indexes, multiplicities, elements);

		if (indexes.size() == 0) {
			return FormIndex.createBeginningOfFormIndex();
		} else {
			return buildIndex(indexes, multiplicities, elements);
		}
	}

	/**
	 * Steps backward like decrementIndex until condition accepts the path, or returns
	 * beginning-of-form when no earlier position is accepted.
	 */
	public FormIndex decrementIndexByCondition(FormIndex index, IncrementCondition condition) {
		Vector indexes = new Vector();
		Vector multiplicities = new Vector();
		Vector elements = new Vector();

		if (index.isBeginningOfFormIndex()) {
			return index;
		} else if (index.isEndOfFormIndex()) {
			if (children == null || children.size() == 0) {
				return FormIndex.createBeginningOfFormIndex();
			}
		} else {
			collapseIndex(index, indexes, multiplicities, elements);
		}

		do {
			decrementHelper(indexes, multiplicities, elements);
			if (indexes.size() == 0) {
				return FormIndex.createBeginningOfFormIndex();
			}
		} while (!condition.passed(indexes, multiplicities, elements, this));

		return buildIndex(indexes, multiplicities, elements);
	}

	/**
	 * Moves the path one step back in place. Inside a repeat with multiplicity above 0 it moves to
	 * the previous instance and descends to that instance's last question; at a first child it
	 * climbs to the parent; otherwise it moves to the previous sibling. Descending takes the last
	 * child at each level, but a repeat met on the way, or as the previous sibling, stops the walk
	 * on its prompt instead of entering its last instance.
	 */
	private void decrementHelper(Vector indexes, Vector multiplicities, Vector elements) {
		int size = indexes.size();
		int i = size - 1;

		if (i != -1) {
			int curIndex = ((Integer) indexes.elementAt(i)).intValue();
			int curMult = ((Integer) multiplicities.elementAt(i)).intValue();

			if (curMult > 0) {
				// move to the previous repeat instance
				multiplicities.setElementAt(new Integer(curMult - 1), i);
			} else {
				if (curIndex <= 0) {
					// go up one level
					indexes.removeElementAt(i);
					multiplicities.removeElementAt(i);
					elements.removeElementAt(i);
					return;
				}

				// move to the previous sibling
				indexes.setElementAt(new Integer(curIndex - 1), i);
				multiplicities.setElementAt(new Integer(0), i);
				IFormElement parent = (i == 0 ? this : (IFormElement) elements.elementAt(size - 2));
				elements.setElementAt(parent.getChild(curIndex - 1), i);

				// A previous sibling that is a repeat ends the step on its new-repeat prompt, with
				// the multiplicity set by setRepeatNextMultiplicity.
				if (setRepeatNextMultiplicity(elements, multiplicities)) {
					return;
				}
			}
		}

		// descend to the last question below the current element
		IFormElement element = (i < 0 ? this : (IFormElement) elements.elementAt(i));
		while (!(element instanceof QuestionDef)) {
			int lastChild = element.getChildren().size() - 1;
			element = element.getChild(lastChild);
			indexes.addElement(new Integer(lastChild));
			multiplicities.addElement(new Integer(0));
			elements.addElement(element);

			if (setRepeatNextMultiplicity(elements, multiplicities)) {
				break;
			}
		}
	}

	/**
	 * Decides whether the deepest path element stops a backward walk as a repeat prompt. It
	 * returns false only when the node resolves and is not repeatable; otherwise it sets the
	 * deepest multiplicity to the parent's getChildMultiplicity for that name, or to 0 when the
	 * node does not resolve, and returns true.
	 */
	private boolean setRepeatNextMultiplicity(Vector elements, Vector multiplicities) {
		// find out if node is repeatable
		TreeReference nodeRef = getChildInstanceRef(elements, multiplicities);
		TreeElement node = instance.resolveReference(nodeRef);
		int mult = 0;
		if (node != null && !node.repeatable) {
			return false;
		}
		if (node != null) {
			String name = node.getName();
			mult = instance.resolveReference(nodeRef.getParentRef()).getChildMultiplicity(name);
		}
		multiplicities.setElementAt(new Integer(mult), multiplicities.size() - 1);
		return true;
	}

	/**
	 * Runs every eligible triggerable over the whole instance as a first run, holding back
	 * MobileID and NickName calculations.
	 */
	public void initializeTriggerables() {
		initializeTriggerables(TreeReference.rootRef());
	}

	/**
	 * enterForm is passed as initialInit, so false also holds back top-level autoNumber
	 * calculations.
	 */
	public void initializeTriggerables(boolean enterForm) {
		initializeTriggerables(TreeReference.rootRef(), enterForm, false);
	}

	/**
	 * First run under anchorRef, with MobileID and NickName calculations held back.
	 */
	public void initializeTriggerables(TreeReference anchorRef) {
		initializeTriggerables(anchorRef, true, false);
	}

	public void initializeTriggerables(TreeReference anchorRef, boolean initialInit, boolean bTriggerMobileID) {
		initializeTriggerables(anchorRef, initialInit, bTriggerMobileID, null);
	}

	public void initializeTriggerables(TreeReference anchorRef, boolean initialInit, boolean bTriggerMobileID, String[] arrFunName) {
		// Selects the triggerables with a target under the generic form of anchorRef and evaluates
		// them in bank order. Expressions calling fillRetrieveDestination are always held back,
		// MobileID and NickName ones unless bTriggerMobileID, a top-level autoNumber call unless
		// initialInit, and any calling a name in arrFunName; triggerables without an XPath
		// expression skip all four filters.
		TreeReference genericRef = anchorRef.genericize();
		// Only feeds the log line printed for triggerables held back by arrFunName.
		String funcs = "funcs ";
		if (arrFunName != null) {
			for (String funcName : arrFunName) {
				funcs = funcs + funcName + ",";
			}
		}
		Vector v = new Vector();
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			if (t.expr instanceof XPathConditional) {
				if (XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						new String[]{"fillRetrieveDestination"})) {
					System.out.println("initializeTriggerables not trigger FUNCTION_FILL_RETRIEVE_DESTINATION: " + t.contextRef);
					continue;
				}
				if (!bTriggerMobileID && XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						new String[]{"MobileID", "NickName"})) {
					System.out.println("initializeTriggerables not trigger MobileID/NickName: " + t.contextRef);
					continue;
				}
				// Only an expression whose outermost node is the autoNumber call is held back
				// here; autoNumber nested inside another expression still runs.
				if (((XPathConditional) t.expr).getExpr() instanceof XPathFuncExpr) {
					XPathFuncExpr funcExpr = (XPathFuncExpr) ((XPathConditional) t.expr).getExpr();
					if (!initialInit && funcExpr.id.toString().equals("autoNumber")) {
						System.out.println("initializeTriggerables not trigger autonumber: ");
						funcExpr.printParseTree();
						continue;
					}
				}
				if (arrFunName != null && XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						arrFunName)) {
					System.out.println("initializeTriggerables not trigger [" + funcs + "] of " + t.contextRef);
					continue;
				}
			}
			boolean exec = false;

			for (int j = 0; j < t.getTargets().size(); j++) {
				TreeReference r = (TreeReference) t.getTargets().elementAt(j);

				// some triggerables rely on the target ref, not only the contextRef, so when the contextRef is a group it is switched to the target
				if (runOnce) {
					QuestionDef q = findQuestionByRef(r, this);
					QuestionDef q2 = findQuestionByRef(t.contextRef, this);
					if (q2 == null && q != null) {
						System.out.println("initializeTriggerables t.contextRef: " + t.contextRef + " replaced by target:" + r + " due to contextRef is a group !");
						// The rewrite changes the shared triggerable, so the new contextRef stays
						// in effect for every later evaluation.
						t.contextRef = r;
					}
				}

				// figure out which items are in the subtree we're initializing
				if (genericRef.isParentOf(r, false)) {
					exec = true;
					break;
				}
			}

			if (exec) {
				v.addElement(t);
			}
		}

		// Outside release builds runOnce stays true, so the contextRef rewrite is checked again on
		// every call.
		if (AppConstants.isRelease) {
			runOnce = false;
		}
		evaluateTriggerables(v, anchorRef);
	}

	public void resetNeededFuntions(String[] arrFunName) {
		resetNeededFuntions(arrFunName, TreeReference.rootRef());
	}

	/**
	 * For each triggerable whose XPath expression calls one of arrFunName and has a target under
	 * contextRef's generic form, empties the concrete target nodes under contextRef, except nodes
	 * that remember their value, then evaluates that triggerable alone from the root so the
	 * function produces a fresh value. A null contextRef widens the target filter to the root but
	 * empties no node.
	 */
	public void resetNeededFuntions(String[] arrFunName, TreeReference contextRef) {
		TreeReference genericRef;
		if (contextRef != null) {
			genericRef = contextRef.genericize();
		} else {
			genericRef = TreeReference.rootRef();
		}

		ElapsedTimer outerTime = new ElapsedTimer("resetNeededFuntions contextRef:" + contextRef);
		Vector v = new Vector();

		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			// v is cleared for each triggerable, so every matching triggerable is evaluated on its
			// own, in bank order.
			v.clear();

			if (t.expr instanceof XPathConditional) {
				if (XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						arrFunName)) {
					System.out.println("resetNeededFuntions " + ((XPathConditional) t.expr).getExpr());
				} else {
					continue;
				}
			} else {
				continue;
			}

			for (int j = 0; j < t.getTargets().size(); j++) {
				TreeReference r = (TreeReference) t.getTargets().elementAt(j);

				// figure out which items are in the subtree we're init()-ing
				if (!genericRef.isParentOf(r, false)) {
					continue;
				}

				// Each target expands to its concrete nodes; only those contextRef.isParentOf
				// accepts are emptied, so resetting one repeat instance leaves the others as they
				// are.
				Vector v2 = instance.expandReference(r);
				for (int k = 0; k < v2.size(); k++) {
					TreeReference r2 = (TreeReference) v2.elementAt(k);

					if (contextRef != null && contextRef.isParentOf(r2, false)) {
						TreeElement node = instance.resolveReference(r2);
						if (node.hasRememberValue()) {
							System.out.println("resetAutoNumber not reset due to hasRememberValue " + node.getRef());
						} else {
							node.setValue(null);
							// The OR keeps the node's existing state bits while adding bit 1.
							node.state = node.state | 1;
						}
					}
				}

				v.addElement(t);
				break;
			}

			evaluateTriggerables(v, TreeReference.rootRef());
		}

		outerTime.logElapsed();
	}

	/**
	 * For each triggerable whose expression is directly an autoNumber call, empties every concrete
	 * node of its targets and evaluates it once from the root. Nodes are emptied for each target
	 * before the root test, and the target loop stops at the first target under the root.
	 */
	public void resetAutoNumber() {
		TreeReference contextRef = TreeReference.rootRef();

		ElapsedTimer outerTime = new ElapsedTimer("resetAutoNumber");
		Vector v = new Vector();

		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			v.clear();

			if (t.expr instanceof XPathConditional) {
				if (((XPathConditional) t.expr).getExpr() instanceof XPathFuncExpr) {
					XPathFuncExpr fe = (XPathFuncExpr) ((XPathConditional) t.expr).getExpr();
					if (fe.id.toString().equals("autoNumber")) {
						System.out.println("resetAutoNumber: ");
						fe.printParseTree();
					} else {
						continue;
					}
				} else {
					continue;
				}
			} else {
				continue;
			}

			for (int j = 0; j < t.getTargets().size(); j++) {
				TreeReference r = (TreeReference) t.getTargets().elementAt(j);

				Vector v2 = instance.expandReference(r);
				for (int k = 0; k < v2.size(); k++) {
					TreeReference repeatRef = (TreeReference) v2.elementAt(k);
					instance.resolveReference(repeatRef).setValue(null);
				}
				// figure out which items are in the subtree we're init()-ing
				if (contextRef.isParentOf(r, false)) {
					v.addElement(t);
					break;
				}
			}

			evaluateTriggerables(v, TreeReference.rootRef());
		}

		outerTime.logElapsed();
	}

	public void clearTriggerableSorts() {
		triggerablesSort.clear();
	}

	/**
	 * With differing sizes, appends to triggerablesSort every triggerable it lacks and leaves the
	 * bank as it is; with equal sizes the bank becomes the very same Vector object as
	 * triggerablesSort, so later changes to either show in both.
	 */
	public void setTriggerableSorts() {
		System.out.println("setTriggerableSorts old:" + triggerables.size() + " <> new:" + triggerablesSort.size());

		if (triggerables.size() != triggerablesSort.size()) {
			for (Object t : triggerables) {
				if (!triggerablesSort.contains(t)) {
					Triggerable tt = (Triggerable) t;
					System.out.println("setTriggerableSorts add trig:" + ((XPathConditional) tt.expr).getExpr());
					triggerablesSort.add(t);
				}
			}

			System.out.println("setTriggerableSorts 2 old:" + triggerables.size() + " <> new:" + triggerablesSort.size());
		} else {
			triggerables = triggerablesSort;
		}
	}

	/**
	 * Appends the first triggerable whose contextRef equals ref and that is not yet in
	 * triggerablesSort; calling it for references in a chosen order builds that order.
	 */
	public void addTriggerableSort(TreeReference ref) {
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			if (t.contextRef.equals(ref) && !triggerablesSort.contains(t)) {
				System.out.println("addTriggerableSort ref:" + ref);
				triggerablesSort.add(t);
				break;
			}
		}
	}

	// evaluate all triggerables, in dependency order
	public void evaluateTriggerables(Vector v, TreeReference anchorRef) {
		// The first loop grows v while walking it: for each cascading triggerable and each target
		// whose node reports a data or relevance change, the triggerables indexed under that
		// target join v, and for score and grid tables so do those indexed under each child's
		// generic reference. Because v.size() is read on every pass, added triggerables are
		// expanded too, giving the closure. The second loop then evaluates members of v in the
		// bank's dependency order, not in the order of v.
		for (int i = 0; i < v.size(); i++) {
			Triggerable t = (Triggerable) v.elementAt(i);
			if (t.canCascade()) {
				for (int j = 0; j < t.getTargets().size(); j++) {
					TreeReference r = (TreeReference) t.getTargets().elementAt(j);
					TreeElement ele = instance.resolveReference(r);
					boolean bChanged = false;
					if (ele != null && (ele.isDataChanged() || ele.isRelevantChanged())) {
						System.out.println("evaluateTriggerable ref: " + r + ", changed:" + (ele.isDataChanged() + ", relevant:" + ele.isRelevantChanged()));
						bChanged = true;
					}

					if (bChanged && ele != null && (ele.isScoreTable() || ele.isJLLGridTable())) {
						for (int i1 = 0; i1 < ele.getNumChildren(); i1++) {
							TreeElement t2 = ele.getChildAt(i1);
							if (ele.isDataChanged() || ele.isRelevantChanged()) {
								System.out.println("evaluateTriggerable A ref: " + t2.getRef() + ", changed:" + (t2.isDataChanged() + ", relevant:" + ele.isRelevantChanged()));
								Vector triggersTable = (Vector) triggerIndex.get(t2.getRef().genericize());
								if (triggersTable != null) {
									for (Object trigger : triggersTable) {
										Triggerable cTrg = (Triggerable) trigger;
										if (!v.contains(cTrg)) {
											System.out.println("evaluateTriggerable B add child , trigger.contextRef: " + cTrg.contextRef + ", targets: " + cTrg.getTargets());
											v.addElement(trigger);
										}
									}
								}
							}
						}
					}

					Vector triggers = (Vector) triggerIndex.get(r);
					if (triggers != null) {
						for (int k = 0; k < triggers.size(); k++) {
							Triggerable cTrg = (Triggerable) triggers.elementAt(k);
							if (bChanged && !v.contains(cTrg)) {
								System.out.println("evaluateTriggerable C add child , trigger.contextRef: " + cTrg.contextRef + ", targets: " + cTrg.getTargets());
								v.addElement(cTrg);
							}
						}
					} else {
						t.contextRef.contextualize(r);
						if (AppConstants.isOffline) {
							System.out.println("evaluateTriggerable - target:" + r);
						}
						// With no dependents indexed under the target, a target that expands to no
						// node and whose parent repeat may be created is reported to the listener
						// when it is a repeat_count node.
						Vector v2 = instance.expandReference(r);
						if (v2 != null && v2.size() == 0 && canCreateRepeat(r.getParentRef())) {
							if (AppConstants.isOffline) {
								System.out.println("evaluateTriggerable v.size()==0 target:" + r
										+ ", canCreateRepeat : " + canCreateRepeat(r.getParentRef())
										+ " for target : " + r.getParentRef());
							}
							if (r.getNameLast().equals("repeat_count")) {
								if (formElmStateListener != null) {
									formElmStateListener.formElementStateChanged(r, 1);
								}
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			if (v.contains(t)) {
				System.out.println("evaluateTriggerable enable: " + t.isEnabled() + "," + ((XPathConditional) t.expr).getExpr());
			}
			// isEnabled is checked only at this point, so a triggerable pulled into v while
			// disabled is passed over.
			if (v.contains(t) && t.isEnabled()) {
				evaluateTriggerable(t, anchorRef);
			}
		}
	}

	/**
	 * After a triggerable calling previous() has run at curRef, applies it again at the instance
	 * that follows curRef among all instances of curRef's generic path. When the expression also
	 * holds curRef's generic path as a string literal, it goes on to every later instance.
	 * Example: instances 0 to 3 with curRef at 1 reapply at 2 only, or at 2 and 3 in the literal
	 * case.
	 */
	public void applyNextsForFuncPrevious(Triggerable t, TreeReference curRef) {
		XPathExpression xpathExpr = ((XPathConditional) t.expr).getExpr();

		// don't try to apply next() to the for conditional func in the focus of if() statement.
		boolean bNeedNext = isContainsRef(xpathExpr, curRef.genericize());

		Vector v = instance.expandReference(curRef.genericize());
		boolean isPrevious = false;
		for (int j = 0; j < v.size(); j++) {
			TreeReference nextRef = (TreeReference) v.elementAt(j);

			if (isPrevious) {
				System.out.println("applyNextsForFuncPrevious func[previous] for next group Ref: " + nextRef);
				EvaluationContext ec = new EvaluationContext(exprEvalContext, nextRef);
				t.apply(instance, ec, this);
				if (!bNeedNext) {
					break;
				}
			} else {
				if (nextRef.equals(curRef)) {
					isPrevious = true;
				}
			}
		}
	}

	/**
	 * Checks whether the expression holds a string literal equal to the given reference.
	 */
	public boolean isContainsRef(XPathExpression targetExpr, TreeReference ref) {
		// Compares a string literal's value with ref.toString() and recurses through binary, unary
		// and function-call nodes; other node kinds, path expressions included, never match.
		// Example: a call f("/data/a") matches ref /data/a.
		boolean isExist = false;
		if (targetExpr instanceof org.elrovex.xpath.expr.XPathStringLiteral) {
			if (((String) ((org.elrovex.xpath.expr.XPathStringLiteral) targetExpr).eval(null, null)).equals(ref.toString())) {
				return true;
			}
		} else if (targetExpr instanceof org.elrovex.xpath.expr.XPathBinaryOpExpr) {
			org.elrovex.xpath.expr.XPathBinaryOpExpr expr = (org.elrovex.xpath.expr.XPathBinaryOpExpr) targetExpr;
			isExist = isContainsRef(expr.a, ref);
			isExist = isContainsRef(expr.b, ref) || isExist;
		} else if (targetExpr instanceof org.elrovex.xpath.expr.XPathUnaryOpExpr) {
			org.elrovex.xpath.expr.XPathUnaryOpExpr expr = (org.elrovex.xpath.expr.XPathUnaryOpExpr) targetExpr;
			isExist = isContainsRef(expr.a, ref);
		} else if (targetExpr instanceof org.elrovex.xpath.expr.XPathFuncExpr) {
			org.elrovex.xpath.expr.XPathFuncExpr expr = (org.elrovex.xpath.expr.XPathFuncExpr) targetExpr;
			for (int i = 0; i < expr.args.length; i++) {
				isExist = isContainsRef(expr.args[i], ref) || isExist;
			}
		}

		return isExist;
	}

	/**
	 * When the node at changedRef reports a relevance change, finds calculations targeting its
	 * generic path that call fillLUDestination (lookup bank) or fillLUDestination, autoNumOnDevice
	 * or autoNumber (main bank), evaluates them at changedRef, applies the result and fires
	 * dependents, then repeats for each child. Pairs already applied are recorded in
	 * mLUDestinationRelevantList, and a finished node gets a null-triggerable marker there.
	 */
	public void fillLUDestinationByRelevant(TreeReference changedRef, FormInstance mainInstance, EvaluationContext context) {
		TriggerableTreeReference returnRef = new TriggerableTreeReference(null, changedRef);
		// Two null-triggerable entries are equal when their refs are, and returnRef has a null
		// triggerable, so this finds only the finished-node marker, never an applied pair.
		if (mLUDestinationRelevantList.contains(returnRef)) {
			System.out.println("fillLUDestinationByRelevant return due to contains: " + returnRef.ref + ", size:" + mLUDestinationRelevantList.size());
			return;
		}

		TreeElement element = mainInstance.resolveReference(changedRef);
		if (element != null && element.isRelevantChanged()) {
			Vector triggerablesBoth = new Vector();

			for (int i = 0; i < this.triggerablesLU.size(); i++) {
				if (triggerablesLU.elementAt(i) instanceof Recalculate) {
					Object expr = ((Recalculate) triggerablesLU.elementAt(i)).expr;
					if (expr instanceof XPathConditional
							&& XPathExpression.findFunction(((XPathConditional) expr).getExpr(),
							new String[]{"fillLUDestination"})) {
						triggerablesBoth.add(triggerablesLU.elementAt(i));
					}
				}
			}
			for (int i = 0; i < triggerables.size(); i++) {
				if (triggerables.elementAt(i) instanceof Recalculate) {
					Object expr = ((Recalculate) triggerables.elementAt(i)).expr;
					if (expr instanceof XPathConditional
							&& XPathExpression.findFunction(((XPathConditional) expr).getExpr(),
							new String[]{"fillLUDestination", "autoNumOnDevice", "autoNumber"})) {
						triggerablesBoth.add(triggerables.elementAt(i));
					}
				}
			}

			System.out.println("fillLUDestinationByRelevant triggerablesBoth.size: " + triggerablesBoth.size());
			for (int i = 0; i < triggerablesBoth.size(); i++) {
				if (triggerablesBoth.elementAt(i) instanceof Recalculate) {
					Recalculate t = (Recalculate) triggerablesBoth.elementAt(i);
					Object expr = t.expr;
					if (expr instanceof XPathConditional) {
						if (!XPathExpression.findFunction(((XPathConditional) expr).getExpr(),
								new String[]{"fillLUDestination", "autoNumOnDevice", "autoNumber"}))
							continue;
					} else
						continue;

					for (int j = 0; j < t.targets.size(); j++) {
						TreeReference r = (TreeReference) t.targets.elementAt(j);
						// Targets are generic, so only calculations writing exactly this node's
						// generic path are applied.
						if (!changedRef.genericize().equals(r)) {
							continue;
						}

						TriggerableTreeReference applyRef = new TriggerableTreeReference(t, changedRef);
						EvaluationContext ec = new EvaluationContext(exprEvalContext, changedRef);
						Object result = t.eval(mainInstance, ec);

						// A NotApply result means the function declined; the calculation is
						// skipped and not recorded.
						if (result instanceof org.elrovex.xpath.expr.XPathFuncExpr.NotApply) {
							System.out.println("fillLUDestinationByRelevant ref:" + changedRef + " NotApply");
							continue;
						}

						boolean doReturn;
						// A Hashtable result is keyed by generic reference, or for the
						// autoNumOnDevice functions by the last step's name. It is applied once
						// per pair and not at all when the node's own calculation contains if().
						// After an application the method returns, so neither the children nor the
						// finished-node marker are handled.
						if (result instanceof java.util.Hashtable) {
							Hashtable h = (Hashtable) result;
							boolean bIfIsChangedElement = false;
							doReturn = true;

							// Reads the triggerable stored on the node itself, which may differ
							// from t.
							Triggerable ele2 = mainInstance.resolveReference(changedRef).triggerable;
							if (ele2 instanceof Recalculate) {
								Object checkExpr = ele2.expr;
								if (checkExpr instanceof XPathConditional
										&& XPathExpression.findFunction(((XPathConditional) checkExpr).getExpr(), new String[]{"if"})) {
									bIfIsChangedElement = true;
								}
							}

							System.out.println("fillLUDestinationByRelevant ref: " + changedRef + ", changedByIf:" + bIfIsChangedElement + ", answer:" + h.get(changedRef.genericize()));

							if (!bIfIsChangedElement) {
								if (!mLUDestinationRelevantList.contains(applyRef)) {
									System.out.println("fillLUDestinationByRelevant add and apply : " + applyRef.ref);
									mLUDestinationRelevantList.add(applyRef);
									Object answer = h.get(changedRef.genericize());
									if (t.expr instanceof XPathConditional &&
											XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
													new String[]{"autoNumOnDevice", "autoNumOnDeviceSaveComplete"})) {
										answer = h.get(changedRef.genericize().getNameLast());
										System.out.println("fillLUDestinationByRelevant " + changedRef.genericize().getNameLast() + ": " + answer);
									}
									t.apply(changedRef, answer, mainInstance, this);

									triggerTriggerables(changedRef);
								} else {
									doReturn = false;
								}
							} else {
								System.out.println("fillLUDestinationByRelevant ref: " + changedRef + " NOT APPLY due to changedByIf:" + bIfIsChangedElement);
								doReturn = false;
							}
						} else {
							// Other results: autonumber functions are applied directly, while a
							// plain lookup fill is applied only when the first node of its first
							// trigger, contextualized against context or else changedRef, is
							// relevant, after which the target loop stops. These branches never
							// return, so children are still visited.
							if (t.expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
									new String[]{"autoNumber", "autoNumOnDevice", "autoNumOnDeviceSaveComplete"})) {
								t.apply(changedRef, result, mainInstance, this);
								triggerTriggerables(changedRef);
								System.out.println("fillLUDestinationByRelevant autonum, ref: " + changedRef + ": " + result);
							} else {
								TreeReference cmp = (TreeReference) t.getTriggers().elementAt(0);

								if (context == null) {
									cmp = cmp.contextualize(changedRef);
								} else {
									cmp = cmp.contextualize(context.getContextRef());
								}

								Vector v2 = mainInstance.expandReference(cmp);
								if (v2 != null && v2.size() > 0) {
									if (mainInstance.resolveReference((TreeReference) v2.get(0)).isRelevant()) {
										t.apply(changedRef, result, mainInstance, this);
										triggerTriggerables(changedRef);
										break;
									}
									System.out.println("fillLUDestinationByRelevant ref: " + changedRef + " NOT APPLY due to relevant false of luRef:" + cmp + ", v2.size():" + v2.size());
								}
							}
							doReturn = false;
						}

						if (!mLUDestinationRelevantList.contains(applyRef)) {
							System.out.println("fillLUDestinationByRelevant add 3: " + applyRef.ref + ", result2:" + result);
							mLUDestinationRelevantList.add(applyRef);
						}

						if (doReturn) {
							System.out.println("fillLUDestinationByRelevant return ref: " + changedRef);
							return;
						}
					}
				}
			}

			// Each child is handled the same way, and only acts if its own relevance also reports
			// a change.
			for (int i = 0; i < element.getNumChildren(); i++) {
				TreeElement child = element.getChildAt(i);
				fillLUDestinationByRelevant(child.getRef(), mainInstance, context);
			}
		}

		// Marks changedRef finished so later calls for it return at the first check until the list
		// is reset.
		if (element != null && element.isRelevantChanged() && !mLUDestinationRelevantList.contains(returnRef)) {
			System.out.println("fillLUDestinationByRelevant add 2: " + returnRef.ref + ", relevant" + element.isRelevant());
			mLUDestinationRelevantList.add(returnRef);
		}
	}

	/**
	 * Adds to pathList the generic parent paths of targets of lookup-bank calculations that call
	 * fillLUDestination and are triggered by ref, keeping only parents whose template has dataType
	 * 18 and is not a grid table. Returns how many new paths were added; paths already present are
	 * not counted again, and an untriggered ref returns 0.
	 */
	public int getDestinationTableFillByRetrieve(TreeReference ref, Vector<TreeReference> pathList) {
		System.out.println("getDestinationTableFillByRetrieve ref:" + ref);
		TreeReference def = ref.genericize();
		Vector triggers = (Vector) triggerIndexLU.get(def);  // finds all Triggerables that are effected by a change in this field

		if (triggers == null) {
			return 0;
		} else {
			int sz = 0;
			for (int i = 0; i < triggers.size(); i++) {
				if (triggers.elementAt(i) instanceof Recalculate) {
					Recalculate trigger = (Recalculate) triggers.elementAt(i);
					if (trigger.expr instanceof XPathConditional &&
							XPathExpression.findFunction(((XPathConditional) trigger.expr).getExpr()
									, new String[]{"fillLUDestination"})) {
						for (TreeReference target : (Vector<TreeReference>) trigger.getTargets()) {
							TreeElement gNode = this.getInstance().getTemplatePath(target.getParentRef());
							if (gNode != null && gNode.dataType == 18 && !gNode.isJLLGridTable()) {
								if (!pathList.contains(target.getParentRef().genericize())) {
									pathList.add(target.getParentRef().genericize());
									System.out.println("getDestinationTableFillByRetrieve add to table list " + target.getParentRef().genericize());
									sz = sz + 1;
								}
							}
						}
					}
				}
			}
			return sz;
		}
	}

	/**
	 * Same scan for lookup-bank calculations calling joincond, keeping target parents that use a
	 * checklist whose lookup has a lookupField.
	 */
	public int getChecklistTableTriggerByRef(TreeReference ref, Vector<TreeReference> pathList) {
		System.out.println("getChecklistTableTriggerByRef ref:" + ref);
		TreeReference def = ref.genericize();
		Vector triggers = (Vector) triggerIndexLU.get(def);  // finds all Triggerables that are effected by a change in this field

		if (triggers == null) {
			return 0;
		} else {
			int sz = 0;

			for (int i = 0; i < triggers.size(); i++) {
				if (triggers.elementAt(i) instanceof Recalculate) {
					Recalculate trigger = (Recalculate) triggers.elementAt(i);
					if (trigger.expr instanceof XPathConditional &&
							XPathExpression.findFunction(((XPathConditional) trigger.expr).getExpr()
									, new String[]{"joincond"})) {
						for (TreeReference target : (Vector<TreeReference>) trigger.getTargets()) {
							TreeElement gNode = this.getInstance().getTemplatePath(target.getParentRef());
							if (gNode != null && gNode.bUseCheckList) {
								TreeElement checklist = gNode.getCheckListLookup();
								if (checklist.getLookup() != null && checklist.getLookup().lookupField != null) {
									if (!pathList.contains(target.getParentRef().genericize())) {
										pathList.add(target.getParentRef().genericize());
										System.out.println("getChecklistTableTriggerByRef add to table checklist list " + target.getParentRef().genericize());
										sz = sz + 1;
									}
								}
							}
						}
					}
				}
			}

			return sz;
		}
	}

	/**
	 * Scans every entry of the lookup trigger index rather than one reference, keeping target
	 * parents that use a checklist whose lookup reads table tableId; actionTableRef is only
	 * logged. A calculation indexed under several triggers is visited once per trigger, while
	 * pathList keeps each path once and only new paths are counted.
	 */
	public int getChecklistTableTriggerByAction(String tableId, TreeReference actionTableRef, Vector<TreeReference> pathList) {

		System.out.println("getChecklistTableTriggerByAction ref:" + actionTableRef);

		Iterator iterator = triggerIndexLU.entrySet().iterator();
		int sz = 0;
		while (iterator.hasNext()) {
			Map.Entry triggers = (Map.Entry) iterator.next();

			Log.d("Hashtable", "Key: " + triggers.getKey() + ", Value: " + triggers.getValue());

			Vector trigg2 = (Vector) triggers.getValue();
			if (trigg2 != null) {
				for (int i = 0; i < trigg2.size(); i++) {
					if (trigg2.elementAt(i) instanceof Recalculate) {
						Vector<TreeReference> v = ((Recalculate) trigg2.elementAt(i)).getTargets();
						for (TreeReference target : v) {
							TreeElement gNode = this.getInstance().getTemplatePath(target.getParentRef());
							if (gNode != null && gNode.bUseCheckList) {
								TreeElement checklist = gNode.getCheckListLookup();

								if (checklist.getLookup() != null && checklist.getLookup().lookupTable.equals(tableId)) {
									if (!pathList.contains(target.getParentRef().genericize())) {
										pathList.add(target.getParentRef().genericize());
										System.out.println("getChecklistTableTriggerByAction add to table checklist list " + target.getParentRef().genericize());
										sz = sz + 1;
									}
								}
							}
						}
					}
				}

			}
		}

		return sz;
	}


	/**
	 * Returns every concrete instance of the contextRef of each main-bank calculation triggered by
	 * ref; an untriggered ref gives an empty Vector, never null.
	 */
	public Vector<TreeReference> getLookupTriggerable(TreeReference ref) {
		Vector<TreeReference> tg = new Vector<TreeReference>();
		TreeReference def = ref.genericize();
		Vector triggers = (Vector) triggerIndex.get(def);  // finds all Triggerables that are effected by a change in this field
		if (triggers == null) {
			return tg;
		} else {
			for (int i = 0; i < triggers.size(); i++) {
				if (triggers.elementAt(i) instanceof Recalculate) {
					Recalculate trigger = (Recalculate) triggers.elementAt(i);
					Vector<TreeReference> c = instance.expandReference(trigger.contextRef);
					for (TreeReference ref2 : c) {
						tg.add(ref2);
					}
				}
			}
			return tg;
		}
	}

	/**
	 * Returns the generic, unexpanded targets of lookup-bank calculations triggered by ref,
	 * keeping duplicates; an untriggered ref gives an empty Vector.
	 */
	public Vector<TreeReference> getLookupTriggerableLU(TreeReference ref) {
		Vector<TreeReference> tg = new Vector<TreeReference>();
		TreeReference def = ref.genericize();

		Vector triggers = (Vector) triggerIndexLU.get(def);  // finds all Triggerables that are effected by a change in this field
		if (triggers == null) {
			return tg;
		} else {
			for (int i = 0; i < triggers.size(); i++) {
				if (triggers.elementAt(i) instanceof Recalculate) {
					Recalculate trigger = (Recalculate) triggers.elementAt(i);

					for (TreeReference ref2 : (Vector<TreeReference>) trigger.getTargets()) {
						tg.add(ref2);
					}
				}
			}
			return tg;
		}
	}

	/**
	 * Returns the generic reference of the first node named name found from the instance root, or
	 * null.
	 */
	public TreeReference getTreeReferenceByName(String name) {
		TreeElement root = getTreeElementByName(getInstance().getRoot(), name);
		return root != null ? root.getRef().genericize() : null;
	}

	/**
	 * Checks root itself, then its direct children by name, and only then descends child by child,
	 * so a direct child wins over a deeper match under an earlier sibling. Returns null when
	 * nothing below matches.
	 */
	public TreeElement getTreeElementByName(TreeElement root, String name) {
		if (root != null && root.getName().equals(name)) {
			Log.i(logTag, "getTreeElementByName: OK 1 " + root.getName());
		} else {
			Vector childrenWithName = root.getChildrenWithName(name);
			if (childrenWithName.size() <= 0) {
				Vector list = new Vector();
				TreeElement element = null;
				for (int i = 0; i < root.getNumChildren(); i++) {
					element = this.getTreeElementByName(root.getChildAt(i), name);
					if (element != null) {
						Log.i(logTag, "getTreeElementByName: OK 2 " + element.getName());
						break;
					}
				}
				root = element;
			} else {
				root = (TreeElement) childrenWithName.get(0);
			}
		}
		if (root != null) {
			Log.i(logTag, "getTreeElementByName: ret " + root.getName());
		}
		return root;
	}

	/**
	 * Computes, without evaluating anything, the set of triggerables affected by a change at ref:
	 * those indexed under its generic form, plus, for each cascading member, those indexed under
	 * its targets. Returns the set in bank order, or null when ref triggers nothing.
	 */
	public Vector getTriggerTriggerables(TreeReference ref) {
		Vector l = new Vector();

		TreeReference def = ref.genericize();
		Vector triggers = (Vector) triggerIndex.get(def);  // finds all Triggerables that are effected by a change in this field

		if (triggers == null) {
			return null;
		}

		Vector closure = new Vector();

		for (int i = 0; i < triggers.size(); i++) {
			closure.addElement(triggers.elementAt(i)); // closure is build up as a list and as we traverse it, additional
			// Triggerables are added; this way we ensure we get a closuer set
			// without having to recursively call this method for each of the Triggerable targets
		}

		for (int i = 0; i < closure.size(); i++) {
			Triggerable t = (Triggerable) closure.elementAt(i);

			if (t.canCascade()) {
				for (int j = 0; j < t.getTargets().size(); j++) {
					TreeReference r = (TreeReference) t.getTargets().elementAt(j);

					Vector v = (Vector) triggerIndex.get(r);
					if (v != null) {
						for (int k = 0; k < v.size(); k++) {
							Triggerable u = (Triggerable) v.elementAt(k);

							if (!closure.contains(u)) {
								closure.addElement(u);
							}
						}
					}
				}
			}
		}

		// Filtering the bank rather than returning closure puts the result in dependency order.
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			if (closure.contains(t)) {
				l.add(t);
			}
		}

		return l;
	}

	/**
	 * Evaluates the triggerables depending on the given reference, skipping those
	 * that use one of the given functions, then triggers the elements changed by them.
	 *
	 * @param ref
	 * @param arrFunName functions whose triggerables are skipped, or null
	 */
	public void triggerTriggerables(TreeReference ref, String[] arrFunName) {

		TreeReference def = ref.genericize();

		TreeElement element = instance.resolveReference(ref);
		if (element != null && !element.isDataChanged()) {
			element.isRelevantChanged();
		}

		Vector triggers = (Vector) triggerIndex.get(def);  // finds all Triggerables that are effected by a change in this field
		if (triggers != null) {
			// avoidFuns holds the triggerables that will run: those not calling a name in
			// arrFunName, or all of them when arrFunName is null.
			Vector avoidFuns = new Vector();

			for (int i = 0; i < triggers.size(); i++) {
				Triggerable t = (Triggerable) triggers.elementAt(i);
				if (arrFunName != null && t.expr instanceof XPathConditional
						&& XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), arrFunName)) {
					System.out.println("triggerTriggerables not trigger [" + Arrays.toString(arrFunName) + "] of " + t.contextRef);
				} else {
					avoidFuns.addElement(triggers.elementAt(i));
				}
			}

			Vector<TreeElement> changes = new Vector<TreeElement>();
			Vector<TreeElement> changesAffter = new Vector<TreeElement>();
			// The changed nodes are captured before and after evaluation; a node found only in the
			// second capture was changed by this round. It fires its own dependents unless only
			// its visibility changed, and a relevance change also fires each leaf below it,
			// reaching nodes not linked through triggerIndex. Only the topmost changed node of a
			// branch is captured, and a round that changes no new node makes no recursive call.
			traceElementChanged(getInstance().getRoot(), changes);

			evaluateTriggerables(avoidFuns, ref);

			traceElementChanged(getInstance().getRoot(), changesAffter);

			for (int i = 0; i < changesAffter.size(); i++) {
				if (changes.contains(changesAffter.get(i))) {
					continue;
				}

				TreeElement element2 = changesAffter.get(i);

				if (!element2.isVisibilityChanged()) {
					this.triggerTriggerables(element2.getRef());
				}

				if (element2.isRelevantChanged()) {
					System.out.println("triggerTriggerables triggerRelevantChildren: " + element2.getRef());
					this.triggerRelevantChildren(element2);
				}
			}
		}
	}

	public void triggerTriggerables(TreeReference ref) {
		triggerTriggerables(ref, null);
	}

	/**
	 * Fires triggerTriggerables for every leaf under ref, depth-first; groups are recursed into
	 * without firing their own reference, and an exception is printed and ends the walk.
	 */
	public void triggerRelevantChildren(TreeElement ref) {
		try {
			if (AppConstants.isOffline) {
				System.out.println("triggerRelevantChildren element:" + ref.getRef());
			}
			for (int i = 0; i < ref.getNumChildren(); i++) {
				TreeElement child = ref.getChildAt(i);
				if (child.isLeaf()) {
					this.triggerTriggerables(child.getRef());
				} else {
					this.triggerRelevantChildren(child);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties every leaf under root and fires its dependents, depth-first, for deleteRepeat; an
	 * exception is printed and ends the walk.
	 */
	private void triggerAllChild(TreeElement root) {
		try {
			for (int i = 0; i < root.getNumChildren(); i++) {
				TreeElement child = root.getChildAt(i);
				if (child.isLeaf()) {
					child.setValue(null);
					this.triggerTriggerables(child.getRef());
				} else {
					this.triggerAllChild(child);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares a newly created subtree with isSaving forced true: regenerates MobileID, NickName
	 * and autoStamp values under root, then for each leaf fires its dependents and runs
	 * fillLUDestinationByRelevant with the leaf's state set to 8, putting the exact previous state
	 * back afterwards. Nested groups repeat all of this, regeneration included. Because the try
	 * covers only the work, isSaving is restored even after an exception.
	 */
	public void triggerAllChildInNew(TreeElement root) {
		FormEntryModel fModel = root.getModel(root);
		boolean b = fModel.isSaving;
		fModel.isSaving = true;

		try {
			if (AppConstants.isOffline) {
				System.out.println("triggerAllChildInNew element:" + root.getRef());
			}
			resetNeededFuntions(new String[]{"MobileID", "NickName", "autoStamp"}, root.getRef());

			for (int i = 0; i < root.getNumChildren(); i++) {
				TreeElement child = root.getChildAt(i);
				if (child.isLeaf()) {
					this.triggerTriggerables(child.getRef());

					int backup = child.state;
					child.setState(8);
					fillLUDestinationByRelevant(child.getRef(), instance, null);
					child.state = backup;
				} else {
					this.triggerAllChildInNew(child);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		fModel.isSaving = b;
	}

	public void triggerFlintDestination(FormEntryPrompt mTextWidget) {
		// Takes the second ';'-separated part of the widget's calculate path, quotes removed, as a
		// flintOut(...) argument list. Example: x;flintOut(/data/a,/data/b) gives /data/a,/data/b.
		// Calculations for those fields are added, the widget's dependents are fired, and the
		// added calculations are taken back out of the bank. With no calculate path the list stays
		// empty and nothing is added; fewer than two parts ends the method.
		TreeReference ref = mTextWidget.getIndex().getReference();

		System.out.println("triggerFlintDestination ref:" + ref);

		String flintOutCondStr = "";
		if (mTextWidget.getCalculatePath() != null) {
			String[] lifs = mTextWidget.getCalculatePath().replace("\"", "").split(";");
			if (lifs.length < 2) {
				System.out.println("triggerFlintDestination exit due to invalid param: " + mTextWidget.getCalculatePath());
				return;
			}

			flintOutCondStr = lifs[1].replace("flintOut(", "").replace(")", "");
			System.out.println("triggerFlintDestination flintOutCondStr: " + flintOutCondStr);
		}

		String fieldName = ref.genericize().toString();
		StringHelpers.logDebug("triggerFlintDestination: ", fieldName, logTag);
		Recalculate[] recList = this.addFlintOutCalculate(fieldName, flintOutCondStr);
		triggerTriggerables(ref);
		this.removeTriggerable(recList);
	}

	/**
	 * Returns the already-registered equal triggerable when there is one, so callers must keep
	 * using the return value. A new one is appended, which breaks the dependency order until
	 * finalizeTriggerables runs, and indexed under each trigger reference. A Condition with
	 * trueAction 1 also records its templated targets in conditionRepeatTargetIndex; getTemplate
	 * reads the instance, so it must be set first.
	 */
	public Triggerable addTriggerable(Triggerable t) {

		int i = triggerables.indexOf(t);
		if (i >= 0) {
			return (Triggerable) triggerables.elementAt(i);
		} else {
			triggerables.addElement(t);
			triggerablesInOrder = false; // would be nice to be more intelligent
			// about this, and only mark items
			// dirty when the conditions warrant it

			Vector v = t.getTriggers();
			for (int j = 0; j < v.size(); j++) {
				TreeReference r = (TreeReference) v.elementAt(j);
				if (!triggerIndex.containsKey(r)) {
					triggerIndex.put(r, new Vector());
				}
				Vector triggers = (Vector) triggerIndex.get(r);
				if (!triggers.contains(t)) {
					triggers.addElement(t);
				}
			}

			if (t instanceof Condition) {
				Condition c = (Condition) t;
				if (c.trueAction == 1) {
					Vector tv = t.getTargets();

					for (i = 0; i < tv.size(); i++) {
						TreeReference r = (TreeReference) tv.elementAt(i);
						// Only targets with a template count, so a Condition with trueAction 1
						// over a plain node is never consulted by canCreateRepeat.
						if (instance.getTemplate(r) != null) {
							conditionRepeatTargetIndex.put(r, c);
						}
					}
				}
			}

			return t;
		}
	}

	/**
	 * Same de-duplication and trigger indexing for the lookup bank, without the order flag or the
	 * repeat-condition index; finalizeTriggerablesLU must run afterwards to order the bank.
	 */
	public Triggerable addTriggerableLU(Triggerable t) {

		int i = triggerablesLU.indexOf(t);
		if (i >= 0) {
			return (Triggerable) triggerablesLU.elementAt(i);
		} else {
			triggerablesLU.addElement(t);

			Vector v = t.getTriggers();
			for (int j = 0; j < v.size(); j++) {
				TreeReference r = (TreeReference) v.elementAt(j);
				if (!triggerIndexLU.containsKey(r)) {
					triggerIndexLU.put(r, new Vector());
				}
				Vector triggers = (Vector) triggerIndexLU.get(r);
				if (!triggers.contains(t)) {
					triggers.addElement(t);
				}
			}
			return t;
		}
	}

	/**
	 * Takes every lookup-condition triggerable (the lookup bank) out, with its trigger index, so
	 * that values already in the instance are not checked against the lookups again.
	 */
	public void removeConditionLookup() {
		triggerablesLU.removeAllElements();
		triggerIndexLU.clear();
	}

	/**
	 * Returns the registered equal triggerable from the lookup bank, or t itself when none is
	 * registered.
	 */
	public Triggerable findTriggerableLU(Triggerable t) {
		int i = triggerablesLU.indexOf(t);
		if (i >= 0) {
			return (Triggerable) triggerablesLU.elementAt(i);
		}
		return t;
	}

	public boolean reconcileFormDef() {
		return reconcileAutoStampTriggerPage();
	}

	/**
	 * Finds main-bank calculations, RecalculateLU excluded, whose expression is a bare path equal
	 * to the autoStamp trigger path of a target's template, and replaces each with a calculation
	 * of autoStamp(path) over the same context and targets. Replacements are collected first and
	 * applied after the scan, so the bank is not changed while being iterated. Returns whether
	 * anything was replaced.
	 */
	public boolean reconcileAutoStampTriggerPage() {
		System.out.println("reconcileAutoStampTriggerPage");
		Vector<Triggerable> tRemove = new Vector<Triggerable>(), tNew = new Vector<Triggerable>();
		boolean reconcile = false;

		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);

			// Condition to find apply autostamp from trigger page
			if (t instanceof Recalculate && !(t instanceof RecalculateLU)) {
				if (!(t.expr instanceof XPathConditional)) {
					continue;
				}

				if (!(((XPathConditional) t.expr).getExpr() instanceof XPathPathExpr)) {
					continue;
				}

				XPathPathExpr expr = (XPathPathExpr) ((XPathConditional) t.expr).getExpr();
				TreeReference ref = expr.getReference();
				Vector targets = t.getTargets();

				for (int j = 0; j < targets.size(); j++) {
					TreeElement template = instance.getTemplatePath((TreeReference) targets.elementAt(j));
					if (template != null && template.autoStamp) {
						String pathTrigger = template.getAutoStampTriggerPath();
						if (pathTrigger != null && !pathTrigger.equals("")) {
							try {
								// A trigger path that fails to parse is skipped with a log line
								// rather than ending the reconcile.
								if (ref.equals(XPathReference.getPathExpr(pathTrigger).getReference())) {
									Triggerable r = new Recalculate(new XPathConditional("autoStamp(" + pathTrigger + ")"), t.contextRef);

									for (int k = 0; k < targets.size(); k++) {
										r.addTarget((TreeReference) targets.elementAt(k));
									}

									tRemove.addElement(t);
									tNew.addElement(r);

									reconcile = true;

									System.out.println("reconcileAutoStampTriggerPage rebuild calc of " + ((TreeReference) targets.elementAt(j)) + " as autoStamp(" + pathTrigger + ")");
									break;
								}
							} catch (Exception ex) {
								System.out.println("reconcileAutoStampTriggerPage skip invalid path: " + pathTrigger);
							}
						}
					}
				}
			}
		}

		if (reconcile) {
			// Each old calculation leaves the bank and every triggerIndex list; the new ones are
			// then registered and the whole bank reordered.
			for (int i = 0; i < tRemove.size(); i++) {
				Triggerable t = tRemove.elementAt(i);
				triggerables.removeElement(t);

				Enumeration en = triggerIndex.elements();
				while (en.hasMoreElements()) {
					Vector t2 = (Vector) en.nextElement();
					t2.removeElement(t);
				}
			}

			for (int i = 0; i < tNew.size(); i++) {
				Triggerable t = tNew.elementAt(i);

				this.addTriggerable(t);
			}

			this.finalizeTriggerables();
		}

		return reconcile;
	}

	/**
	 * Removes each given triggerable from the bank by equality, leaving triggerIndex as it is; a
	 * null array does nothing.
	 */
	public void removeTriggerable(Triggerable[] t) {
		if (t != null) {
			for (int i = 0; i < t.length; i++) {
				Triggerable j = t[i];
				int index = triggerables.indexOf(j);
				if (index >= 0) {
					Object element = triggerables.remove(j);
					Log.i(logTag, "removeTriggerable: " + element);
				}
			}
		}
	}

	/**
	 * Builds one calculation per non-empty comma-separated field, with expression
	 * flintOut(fieldName, i), where i is the field's position counting skipped empty ones, and
	 * with the field as context and target. Example: a,,b gives flintOut(f,0) on a and
	 * flintOut(f,2) on b. Doubled single quotes are removed first. Returns the registered
	 * calculations, or null when none were built.
	 */
	public Recalculate[] addFlintOutCalculate(String fieldName, String flintOutCondStr) {
		if (flintOutCondStr != null && !flintOutCondStr.trim().equals("")) {
			System.out.println("addFlintOutCalculate: fieldList: " + flintOutCondStr);

			flintOutCondStr = flintOutCondStr.replace("''", "");

			System.out.println("addFlintOutCalculate: fieldList 2: " + flintOutCondStr);


			String[] fields = flintOutCondStr.split(",");
			if (fields.length > 0) {
				Triggerable t;
				ArrayList<Triggerable> tRemove = new ArrayList<Triggerable>();

				for (int i = 0; i < fields.length; i++) {
					String fName = fields[i];
					System.out.println("addFlintOutCalculate: fields[" + i + "] = " + fName);

					if (fName == null || fName.trim().equals("")) {
						continue;
					}

					TreeReference ref = FormInstance.unpackReference(new XPathReference(fName));
					String calcStr = "flintOut(" + fieldName + "," + i + ")";
					try {
						t = new Recalculate(new XPathConditional(calcStr), ref);

						// addTriggerable may hand back an existing equal calculation; the target
						// is added to whichever one is registered.
						t = (Recalculate) addTriggerable(t);
						t.addTarget(ref);//Add target for flint out result updating

						tRemove.add(t);
					} catch (XPathSyntaxException e) {
						e.printStackTrace();
					}

				}
				if (tRemove.size() > 0) {
					Recalculate[] callerRec = tRemove.toArray(new Recalculate[tRemove.size()]);
					tRemove.clear();

					return callerRec;
				}
			}
		}

		return null;
	}

	public void finalizeTriggerables() {
		/*
		 * Finalize the order of triggerables, and build a chain of dependencies
		 */

		/*
		 * (Partial) list of dependent nodes before their dependencies. Will be
		 * consumed as graph is traversed
		 */
		Vector pairs = new Vector(); // pairs of Triggerables
		// Builds (t1, t2) pairs where t2 reads a target of a cascading t1, then repeatedly moves
		// into the bank each open triggerable that is no pair's second member, dropping pairs
		// whose first member has been placed. Dependents calling previous, previous1, previous3,
		// isRowNotEmpty, autoStamp or autoRunModify are never paired, so they are placed in the
		// first round. Example: A targets /x and B reads /x, so A is placed one round before B. A
		// remaining cycle throws.
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t1 = (Triggerable) triggerables.elementAt(i);
			Vector dependents = new Vector();

			if (t1.canCascade()) {
				for (int j = 0; j < t1.getTargets().size(); j++) {
					TreeReference r = (TreeReference) t1.getTargets().elementAt(j);
					Vector v2 = (Vector) triggerIndex.get(r);
					if (v2 == null) {
						continue;
					} //events for r didn't make t1 dependent on anything

					for (int k = 0; k < v2.size(); k++) {
						Triggerable t2 = (Triggerable) v2.elementAt(k);

						if (XPathExpression.findFunction(((XPathConditional) t2.expr).getExpr(),
								new String[]{"isRowNotEmpty", "previous", "previous1", "previous3"})) {
							continue;
						}

						if (!dependents.contains(t2)) {
							dependents.addElement(t2);
						}
					}
				}
			}

			for (int j = 0; j < dependents.size(); j++) {
				if (XPathExpression.findFunction(((XPathConditional) ((Triggerable) dependents.elementAt(j)).expr).getExpr(),
						new String[]{"isRowNotEmpty", "previous", "previous1", "previous3", "autoStamp", "autoRunModify"})) {
					continue;
				}

				pairs.addElement(new Triggerable[]{t1, (Triggerable) dependents.elementAt(j)});
			}
		}

		Vector open = new Vector(); // ungrounded Triggerables
		for (int i = 0; i < triggerables.size(); i++) {
			open.addElement(triggerables.elementAt(i));
		}

		// The bank is emptied and refilled in order, so it holds only part of the triggerables
		// until the loop finishes.
		triggerables.removeAllElements();

		while (open.size() > 0) {
			// build list of Triggerables that are not dependencies of remaining
			// open TAs
			Vector nodeps = new Vector();
			for (int i = 0; i < open.size(); i++) {
				nodeps.addElement(open.elementAt(i));
			}

			for (int i = 0; i < pairs.size(); i++) {
				Triggerable[] pair = (Triggerable[]) pairs.elementAt(i);
				nodeps.removeElement(pair[1]);
			}

			if (nodeps.size() == 0) {
				throw new RuntimeException("Cannot create partial ordering of " +
						"triggerables due to dependency cycle. Why wasn't this " +
						"caught during parsing?");
			}

			// remove these 'grounded' Triggerables from the pool of dependencies
			// and add them to the chain
			for (int i = 0; i < nodeps.size(); i++) {
				Triggerable t = (Triggerable) nodeps.elementAt(i);

				triggerables.addElement(t);
				open.removeElement(t);
			}

			// remove corresponding pairs, as these links in the graph have been
			// fully processed
			for (int i = pairs.size() - 1; i >= 0; i--) {
				Triggerable[] pair = (Triggerable[]) pairs.elementAt(i);

				if (nodeps.contains(pair[0])) {
					pairs.removeElementAt(i);
				}
			}
		}

		triggerablesInOrder = true;
	}

	/**
	 * Same ordering for the lookup bank and triggerIndexLU, without function exclusions and
	 * without touching triggerablesInOrder.
	 */
	public void finalizeTriggerablesLU() {
		/*
		 * Finalize the order of triggerables, and build a chain of dependencies
		 */

		/*
		 * (Partial) list of dependent nodes before their dependencies. Will be
		 * consumed as graph is traversed
		 */
		Vector pairs = new Vector(); // pairs of Triggerables
		for (int i = 0; i < this.triggerablesLU.size(); i++) {
			Triggerable t = (Triggerable) this.triggerablesLU.elementAt(i);
			Vector dependents = new Vector();

			if (t.canCascade()) {
				for (int j = 0; j < t.getTargets().size(); j++) {
					TreeReference r = (TreeReference) t.getTargets().elementAt(j);
					Vector v2 = (Vector) triggerIndexLU.get(r);
					if (v2 == null) {
						continue;
					} //events for r didn't make t dependent on anything

					for (int k = 0; k < v2.size(); k++) {
						Triggerable u = (Triggerable) v2.elementAt(k);
						if (!dependents.contains(u)) {
							dependents.addElement(u);
						}
					}
				}
			}
			for (int j = 0; j < dependents.size(); j++) {
				pairs.addElement(new Triggerable[]{t, (Triggerable) dependents.elementAt(j)});
			}
		}

		Vector open = new Vector(); // ungrounded Triggerables
		for (int i = 0; i < this.triggerablesLU.size(); i++) {
			open.addElement(this.triggerablesLU.elementAt(i));
		}

		this.triggerablesLU.removeAllElements();

		while (open.size() > 0) {
			// build list of Triggerables that are not dependencies of remaining
			// open TAs
			Vector nodeps = new Vector();
			for (int i = 0; i < open.size(); i++) {
				nodeps.addElement(open.elementAt(i));
			}

			for (int i = 0; i < pairs.size(); i++) {
				Triggerable[] pair = (Triggerable[]) pairs.elementAt(i);
				nodeps.removeElement(pair[1]);
			}

			if (nodeps.size() == 0) {
				throw new RuntimeException("Cannot create partial ordering of " +
						"triggerables due to dependency cycle. Why wasn't this " +
						"caught during parsing?");
			}

			// remove these 'grounded' Triggerables from the pool of dependencies
			// and add them to the chain
			for (int i = 0; i < nodeps.size(); i++) {
				Triggerable t = (Triggerable) nodeps.elementAt(i);

				this.triggerablesLU.addElement(t);
				open.removeElement(t);
			}

			// remove corresponding pairs, as these links in the graph have been
			// fully processed
			for (int i = pairs.size() - 1; i >= 0; i--) {
				Triggerable[] pair = (Triggerable[]) pairs.elementAt(i);

				if (nodeps.contains(pair[0])) {
					pairs.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Gathers lookup-bank triggerables affected by ref: those indexed under its generic form, plus
	 * those indexed under each concrete context of main-bank calculations ref triggers. Those
	 * calling fillLUDestination are held apart for a second evaluation pass. Returns everything
	 * evaluated, fill calculations first, then the others.
	 */
	public Vector triggerTriggerablesLU(TreeReference ref) {
		System.out.println("triggerTriggerablesLU ref:" + ref);
		TreeReference def = ref.genericize();
		Vector triggers = new Vector();
		Vector nextTriggerables = new Vector();

		Vector triggers1 = (Vector) triggerIndexLU.get(def);  // finds all Triggerables that are effected by a change in this field
		if (triggers1 != null) {
			for (int i = 0; i < triggers1.size(); i++) {
				Triggerable t = (Triggerable) triggers1.elementAt(i);
				if (t.expr instanceof XPathConditional
						&& XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						new String[]{"fillLUDestination"})) {
					System.out.println("triggerTriggerablesLU (CO-3663) ADD fill-dest t.expr: " + ((XPathConditional) t.expr).getExpr());
					nextTriggerables.add(triggers1.elementAt(i));
				} else {
					triggers.addElement(triggers1.elementAt(i));
				}
			}
		}

		Vector tg = getLookupTriggerable(ref);
		System.out.println("triggerTriggerablesLU calculation questions :  tg.size: " + tg.size());
		for (TreeReference ref2 : (Vector<TreeReference>) tg) {
			System.out.println("triggerTriggerablesLU calculation questions:  ref2: " + ref2);
			TreeReference def2 = ref2.genericize();
			// getLookupTriggerable returns concrete references, so they are genericized to match
			// the keys of triggerIndexLU.
			Vector triggers2 = (Vector) triggerIndexLU.get(def2);
			if (triggers2 != null) {
				for (int i = 0; i < triggers2.size(); i++) {
					triggers.addElement(triggers2.elementAt(i));
				}
			}
		}

		// fill-destination triggerables are evaluated after the other ones
		Vector values = evaluateTriggerablesLU(triggers, ref);
		Vector valueNext = evaluateTriggerablesLU(nextTriggerables, ref);
		System.out.println("triggerTriggerablesLU (CO-3663) res1.size:" + values.size() + ", res2.size:" + valueNext.size());
		if (values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				valueNext.add(values.get(i));
			}
		}

		return valueNext;
	}

	/**
	 * Extends triggers while walking it with lookup-bank triggerables indexed under the targets of
	 * cascading ones whose context nodes are all relevant; a context with any non-relevant node
	 * does not spread. Members that are enabled are then evaluated in lookup-bank order and
	 * returned; a member that is not in the lookup bank is never evaluated.
	 */
	private Vector evaluateTriggerablesLU(Vector triggers, TreeReference anchor) {

		Vector values = new Vector();

		for (int i = 0; i < triggers.size(); i++) {
			Triggerable t = (Triggerable) triggers.elementAt(i);

			TreeReference cmp = t.contextRef.contextualize(anchor);

			boolean relevant = true;
			Vector v2 = (Vector) instance.expandReference(cmp);
			for (int j = 0; j < v2.size(); j++) {
				TreeReference r = (TreeReference) v2.elementAt(j);
				TreeElement e = instance.resolveReference(r);
				if (e != null && !e.isRelevant()) {
					relevant = false;
					break;
				}
			}

			System.out.println("evaluateTriggerablesLU contextRef:" + cmp + ", relevant:" + relevant);

			// add the triggerables depending on the targets of relevant ones
			if (t.canCascade() && relevant) {
				for (int j = 0; j < t.getTargets().size(); j++) {
					TreeReference r = (TreeReference) t.getTargets().elementAt(j);
					Vector v3 = (Vector) triggerIndexLU.get(r);
					if (v3 != null) {
						for (int k = 0; k < v3.size(); k++) {
							Triggerable u = (Triggerable) v3.elementAt(k);
							// check if u already in triggers...
							if (!triggers.contains(u)) {
								System.out.println("evaluateTriggerablesLU ADD ref:" + u.contextRef);
								triggers.addElement(u);
							}
						}
					}
				}
			}
		}

		// execute triggerables
		for (int i = 0; i < triggerablesLU.size(); i++) {
			Triggerable t = (Triggerable) triggerablesLU.elementAt(i);

			if (triggers.contains(t) && t.isEnabled()) {
				evaluateTriggerable(t, anchor);
				values.add(t);
			}
		}

		return values;
	}

	/**
	 * Applies t at each concrete node matched by its contextRef contextualized against anchor. If
	 * the context matches nothing but a target does, that target permanently becomes t's
	 * contextRef. fillInterPod and parseCount apply once at the generic form of the first node,
	 * fillLUDestinationTable once at the first node, and geoDestination and getAddress once at
	 * anchor; any other expression applies at every node, and previous-family ones also reapply at
	 * the following instance.
	 */
	public void evaluateTriggerable(Triggerable t, TreeReference anchor) {
		TreeReference cmp = t.contextRef.contextualize(anchor);
		Vector v = instance.expandReference(cmp);
		if (v.size() == 0 && t.targets.size() > 0) {
			// no node for the context: use the first target that has nodes as context
			if (AppConstants.isOffline)
				System.out.println("evaluateTriggerable v.size()==0 && t.targets.size()>0 contextRef:" + cmp);
			for (int i = 0; i < t.targets.size(); i++) {
				TreeReference r = ((TreeReference) t.targets.elementAt(i)).contextualize(anchor);
				Vector v2 = instance.expandReference(r);
				if (t.contextRef != r && v2.size() > 0) {
					t.contextRef = (TreeReference) t.targets.elementAt(i);
					cmp = t.contextRef.contextualize(anchor);
					v = instance.expandReference(cmp);
					System.out.println("evaluateTriggerable - NEW t.contextRef:" + t.contextRef);
					break;
				}
			}
		}
		if (v.size() == 0 && canCreateRepeat(cmp.getParentRef())) {
			if (AppConstants.isOffline)
				System.out.println("evaluateTriggerable v.size()==0 contextRef:" + cmp + ", canCreateRepeat : " + canCreateRepeat(cmp.getParentRef()) + " for ref : " + cmp.getParentRef());
			if (cmp.getNameLast().equals("repeat_count")) {
				if (formElmStateListener != null)
					formElmStateListener.formElementStateChanged(cmp, 1);
			}
		}
		if (v.size() > 0 && t.expr instanceof XPathConditional &&
				XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), new String[]{"fillInterPod"})) {
			EvaluationContext ec = new EvaluationContext(exprEvalContext, ((TreeReference) v.elementAt(0)).genericize());
			t.apply(instance, ec, this);
		} else if (v.size() > 0 && t.expr instanceof XPathConditional &&
				XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), new String[]{"parseCount"})) {
			EvaluationContext ec = new EvaluationContext(exprEvalContext, ((TreeReference) v.elementAt(0)).genericize());
			t.apply(instance, ec, this);
		} else if (t.expr instanceof XPathConditional &&
				XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), new String[]{"fillLUDestinationTable"})) {
			EvaluationContext ec = new EvaluationContext(exprEvalContext, (TreeReference) v.elementAt(0));
			t.apply(instance, ec, this);
		} else if (t.expr instanceof XPathConditional &&
				XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), new String[]{"geoDestination", "getAddress"})) {
			EvaluationContext ec = new EvaluationContext(exprEvalContext, anchor);
			t.apply(instance, ec, this);
		} else {
			for (int i = 0; i < v.size(); i++) {
				EvaluationContext ec = new EvaluationContext(exprEvalContext, (TreeReference) v.elementAt(i));
				t.apply(instance, ec, this);

				if (t.expr instanceof XPathConditional && XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(),
						new String[]{"previous", "previous1", "previous3"})) {
					applyNextsForFuncPrevious(t, ((TreeReference) v.elementAt(i)).clone());
				}
			}
		}
	}

	/**
	 * Re-runs every main-bank Recalculate whose targets include ref's generic form, anchored at
	 * the concrete ref, with the node's state set to 8 meanwhile and restored exactly afterwards;
	 * conditions are not re-run.
	 */
	public void evaluateTriggerableByTarget(TreeReference ref) {
		System.out.println("evaluateTriggerableByTarget ref: " + ref);

		TreeElement element = this.getInstance().resolveReference(ref);
		int backup = element.state;
		element.setState(8);
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);

			if (t instanceof Recalculate) {
				Vector targets = t.getTargets();
				for (int j = 0; j < targets.size(); j++) {
					TreeReference tg = (TreeReference) targets.elementAt(j);
					if (ref.genericize().equals(tg)) {
						System.out.println("evaluateTriggerableByTarget t: " + (t).expr);
						evaluateTriggerable(t, ref);
					}
				}
			}
		}
		element.state = backup;
	}

	/**
	 * Evaluates the constraint attached to the instance node that the
	 * reference points at. If there is no constraint, or it does not apply,
	 * true will be returned.
	 *
	 * @param ref
	 * @param data
	 * @return
	 */
	public boolean evaluateConstraint(TreeReference ref, IAnswerData data) {
		// A null candidate passes without evaluation. The constraint is also passed when a node it
		// reads is not relevant, or when containsEmptyDate finds its right operand an empty date
		// or time or an unresolved node. Otherwise it is evaluated at ref with isConstraint set
		// and data as the candidate value rather than the stored one.
		if (data == null) {
			return true;
		}
		TreeElement node = instance.resolveReference(ref);

		Constraint c = node.getConstraint();

		if (c == null) {
			return true;
		}

		// if a source of the constraint is not relevant, don't bother to check it
		if (!isRelevantConstraint(c)) {
			return true;
		}

		// If the xpath compares with an empty date/time
		if (containsEmptyDate(c)) {
			return true;
		}

		EvaluationContext ec = new EvaluationContext(exprEvalContext, ref);
		ec.isConstraint = true;
		ec.candidateValue = data;

		return c.constraint.eval(instance, ec);
	}

	/**
	 * Same checks for the value already stored on node; a node with no value passes.
	 */
	public boolean evaluateConstraint(TreeElement node) {
		if (node.getValue() == null) {
			return true;
		}

		Constraint c = node.getConstraint();

		if (c == null) {
			return true;
		}

		if (!isRelevantConstraint(c)) {
			return true;
		}

		if (containsEmptyDate(c)) {
			return true;
		}

		EvaluationContext ec = new EvaluationContext(exprEvalContext, node.getRef());
		ec.isConstraint = true;
		ec.candidateValue = node.getValue();

		return c.constraint.eval(instance, ec);
	}

	/**
	 * Returns false as soon as a resolvable trigger of an XPath constraint is not relevant;
	 * unresolvable triggers and non-XPath constraints do not block. Example: a constraint
	 * comparing . with /data/end while /data/end is not relevant returns false, so
	 * evaluateConstraint accepts the value.
	 */
	public boolean isRelevantConstraint(Constraint c) {
		if (!(c.constraint instanceof XPathConditional)) {
			return true;
		}

		Vector v = ((XPathConditional) c.constraint).getTriggers();
		for (int i = 0; i < v.size(); i++) {
			TreeReference ref = (TreeReference) v.elementAt(i);
			TreeElement node = this.instance.resolveReference(ref);
			if (node != null && !node.isRelevant()) {
				System.out.println("isRelevantConstraint - " + ref + ", isRelevant():" + node.isRelevant());
				return false;
			}
		}

		return true;
	}

	/**
	 * Evaluates the node's lookup condition raw, returning whatever value it produces rather than
	 * a boolean, with data as the candidate value; null data or no condition gives Boolean.TRUE.
	 * Unlike evaluateConstraint, relevance and empty dates are not checked, and the node must have
	 * a lookup.
	 */
	public Object evaluateLookupCond(TreeReference ref, IAnswerData data) {
		if (data == null)
			return Boolean.TRUE;
		TreeElement node = instance.resolveReference(ref);
		Constraint c = node.getLookup().lookupCond;
		if (c == null)
			return Boolean.TRUE;
		EvaluationContext ec = new EvaluationContext(exprEvalContext, ref);
		ec.isConstraint = true;
		ec.candidateValue = data;
		return c.constraint.evalRaw(instance, ec);
	}

	/**
	 * True if the compared node is an empty date/time, or is not there because it is not relevant
	 *
	 * @param c
	 * @return
	 */
	public boolean containsEmptyDate(Constraint c) {
		// Only a comparison whose right operand is a path is inspected, such as . > /data/start; a
		// path on the left or any other shape gives false. dataTypes 4, 5 and 6 are the ones
		// setDefaultDateTime fills. A non-XPath constraint throws ClassCastException, which is
		// printed, and false is returned.
		boolean result = false;
		try {
			if (((XPathConditional) c.constraint).getExpr() instanceof XPathCmpExpr) {
				XPathCmpExpr exp = (XPathCmpExpr) ((XPathConditional) c.constraint).getExpr();
				if (exp.b instanceof XPathPathExpr) {
					XPathPathExpr expb = (XPathPathExpr) exp.b;
					TreeElement e2 = instance.resolveReference(expb.getReference());
					if (e2 != null && (e2.dataType == 6 || e2.dataType == 4 || e2.dataType == 5) && e2.getValue() == null) {
						Log.i(logTag, "containsEmptyDate exp.b = empty: " + exp.b);
						return true;
					}
					if (e2 == null)//e2 is not relevant
					{
						Log.i(logTag, "containsEmptyDate exp.b = null due to relevant: " + exp.b);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String fillTemplateString(String template, TreeReference contextRef) {
		Hashtable<String, String> dynamicDataHash = new Hashtable<String, String>();
		Vector argNames = Localizer.getArgs(template);
		// expanding output strings (to support recursion, the nesting depth is counted
		// and recursion stops after TEMPLATING_RECURSION_LIMIT loops
		int recursionCounter = 0;
		// Each pass evaluates every argument not yet cached, substitutes it, and rescans, since a
		// substituted value may hold placeholders of its own. An argument that never gets a value
		// stays in the text; if getArgs keeps reporting it, the loop reaches
		// TEMPLATING_RECURSION_LIMIT and throws.
		while (argNames.size() > 0) {
			//calculate fragments
			for (int i = 0; i < argNames.size(); i++) {
				String argName = (String) argNames.elementAt(i);

				if (!dynamicDataHash.containsKey(argName)) {
					int index = -1;
					try {
						index = Integer.parseInt(argName);
					} catch (NumberFormatException nfe) {
						System.err.println("Warning: expect arguments to be numeric [" + argName + "]");
					}

					if (index >= 0 && index < outputFragments.size()) {
						IConditionExpr expr = (IConditionExpr) outputFragments.elementAt(index);
						String value = expr.evalReadable(getInstance(), new EvaluationContext(exprEvalContext, contextRef));
						dynamicDataHash.put(argName, value);
					}
				}
			}

			//insert fragments
			int terminus = template.indexOf("${");
			// Example: A ${0} B with fragment 0 giving xy becomes A xy B; terminusClose is set to
			// 2 + 2 - 1 = 3, the y, so text inserted in this pass is not rescanned until the next
			// pass.
			while (terminus != -1) {
				int terminusClose = template.indexOf("}", terminus);
				// An unclosed ${ ends substitution for this pass and leaves the rest of the text
				// as it is.
				if (terminusClose == -1) {
					System.err.println("Warning: unterminated ${...} arg");
					break;
				}

				String argName = template.substring(terminus + 2, terminusClose);
				String val = dynamicDataHash.get(argName);
				if (val != null) {
					String v1 = template.substring(0, terminus);
					v1 += val;
					v1 += template.substring(terminusClose + 1);
					template = v1;

					// continue searching right after the inserted value
					terminusClose = terminus + val.length() - 1;
				}

				terminus = template.indexOf("${", terminusClose + 1);
			}

			//check if any args remain in the updated string
			//if yes, then retry. If not, exit
			argNames = Localizer.getArgs(template);
			recursionCounter++;
			if (recursionCounter >= TEMPLATING_RECURSION_LIMIT) {
				throw new RuntimeException("Dependency cycle in <output>s; recursion limit exceeded!!");
			}
		}
		return template;
	}

	/**
	 * Observers are not kept at form level, so registration and removal do nothing.
	 */
	@Override
	public void registerStateObserver(FormElementStateListener fesl) {
	}

	@Override
	public void unregisterStateObserver(FormElementStateListener fesl) {
	}

	/**
	 * Is the reference node the target of a condition.
	 *
	 * @param ref
	 * @return
	 */
	public boolean isConditionTarget(TreeReference ref) {
		// Scans the bank for a Condition whose targets include ref's generic form, stopping at the
		// first hit.
		boolean find = false;

		for (int i = 0; i < triggerables.size(); i++) {
			if (triggerables.elementAt(i) instanceof Condition) {
				Condition c = (Condition) triggerables.elementAt(i);

				for (int j = 0; j < c.targets.size(); j++) {
					TreeReference tg = (TreeReference) c.targets.elementAt(j);

					if (ref.genericize().equals(tg)) {
						find = true;
						break;
					}
				}
			}

			if (find) {
				break;
			}
		}

		return find;
	}

	/**
	 * Can a new instance of the selected repeat be created? depending on its condition
	 *
	 * @param ref
	 * @return
	 */
	public boolean canCreateRepeat(TreeReference ref) {
		// Looks the repeat condition up by generic reference but evaluates it at the concrete ref;
		// with no such condition a repeat may always be created.
		Condition c = (Condition) conditionRepeatTargetIndex.get(ref.genericize());

		return c == null ? true
				: (c.evalBool(instance, new EvaluationContext(exprEvalContext, ref)));
	}

	/**
	 * Collects each Condition whose trueAction equals one of condFunctionIds and evaluates them
	 * from the root in bank order, pulling in dependents only through evaluateTriggerables'
	 * cascade on changed targets.
	 */
	public void resetConditions(int[] condFunctionIds) {
		String strs = "";
		for (int condFunctionId : condFunctionIds) {
			strs = strs + Condition.getActionString(condFunctionId) + ", ";
		}

		System.out.println("resetConditions actionStr:" + strs);

		Vector v = new Vector();
		for (int i = 0; i < triggerables.size(); i++) {
			if (!(triggerables.elementAt(i) instanceof Condition)) {
				continue;
			}

			Condition c = (Condition) triggerables.elementAt(i);
			for (int condFunctionId : condFunctionIds) {
				if (c.trueAction == condFunctionId) {
					if (c.expr instanceof XPathConditional) {
						XPathConditional r = (XPathConditional) c.expr;
						System.out.println("resetConditions expr:" + r.getExpr());
					} else {
						String detail = c.expr != null ? c.expr.getClass().getSimpleName() : "null";
						System.out.println("resetConditions expr:" + detail);
					}

					v.addElement(c);
					break;
				}
			}
		}

		evaluateTriggerables(v, TreeReference.rootRef());
	}

	@Override
	public void localeChanged(String locale, Localizer l) {
		// Forwards the locale change to every top-level child.
		for (Enumeration en = children.elements(); en.hasMoreElements(); ) {
			((IFormElement) en.nextElement()).localeChanged(locale, l);
		}
	}

	public Vector getOutputFragments() {
		return outputFragments;
	}

	public void setOutputFragments(Vector outputFragments) {
		this.outputFragments = outputFragments;
	}

	/**
	 * dynamic options
	 *
	 * @param itemset
	 * @param context
	 */
	public void populateDynamicChoices(ItemsetBinding itemset, TreeReference context) {
		// Evaluates the itemset's nodeset with its contextRef contextualized against context and
		// builds one choice per node i: label from labelExpr, value from valueExpr when valueRef
		// is set, else "dynamic:" + i, so the third item without a value becomes dynamic:2. In
		// copy mode the node at copyRef under the item is kept on the choice. An empty nodeset
		// throws.
		Vector<SelectChoice> selectChoices = new Vector<SelectChoice>();

		Vector nodeset = itemset.nodesetExpr.evalNodeset(getInstance(), new EvaluationContext(exprEvalContext, itemset.contextRef.contextualize(context)));

		for (int i = 0; i < nodeset.size(); i++) {
			TreeReference curRef = (TreeReference) nodeset.elementAt(i);

			String labelValue = itemset.labelExpr.evalReadable(getInstance(), new EvaluationContext(exprEvalContext, curRef));
			TreeElement copyNode = null;
			if (itemset.copyMode) {
				copyNode = getInstance().resolveReference(itemset.copyRef.contextualize(curRef));
			}

			String valueValue = null;
			if (itemset.valueRef != null) {
				valueValue = itemset.valueExpr.evalReadable(getInstance(), new EvaluationContext(exprEvalContext, curRef));
			}
			if (valueValue == null) {
				valueValue = "dynamic:" + i;
			}


			SelectChoice choice = new SelectChoice(labelValue, valueValue, itemset.labelIsItext);
			choice.setIndex(i);
			if (itemset.copyMode) {
				choice.copyNode = copyNode;
			}
			selectChoices.addElement(choice);
		}

		if (selectChoices.size() == 0) {
			throw new RuntimeException("dynamic select question has no choices! [" + itemset.nodesetRef + "]");
		}

		itemset.setChoices(selectChoices, getLocalizer());
	}

	/**
	 * Rebuilds the copied nodes under targetNode to match the selection. Existing copies whose
	 * relative value is still selected are held in a table and reattached, numbered by their place
	 * in the selection; other selections get a fresh copy of the choice's copyNode. Without a
	 * valueRef nothing is matched, so all copies are rebuilt. Dependents of depRef are fired and
	 * its triggerables initialized last.
	 */
	public void copyItemsetAnswer(QuestionDef q, TreeElement targetNode, IAnswerData data) throws InvalidReferenceException {
		ItemsetBinding itemset = q.getDynamicChoices();

		TreeReference destRef = targetNode.getRef();
		TreeReference depRef = itemset.getDestRef().contextualize(destRef);

		Vector selectedValues = new Vector();
		Vector selections;
		if (data instanceof SelectMultiData) {
			selections = (Vector) data.getValue();
		} else if (data instanceof SelectOneData) {
			selections = new Vector();
			selections.addElement((Selection) data.getValue());
		} else {
			selections = null;
		}

		if (itemset.valueRef != null) {
			for (int i = 0; i < selections.size(); i++) {
				Selection s = (Selection) selections.elementAt(i);
				selectedValues.addElement(s.choice.getValue());
			}
		}

		Hashtable existingNodes = new Hashtable();
		Vector v2 = getInstance().expandReference(depRef);
		for (int j = 0; j < v2.size(); j++) {
			TreeReference ref = (TreeReference) v2.elementAt(j);
			TreeElement descendant = getInstance().resolveReference(ref);

			//populate hash with current nodes using existing nodes
			if (itemset.valueRef != null) {
				String value = itemset.getRelativeValue().evalReadable(getInstance(), new EvaluationContext(exprEvalContext, descendant.getRef()));

				if (selectedValues.contains(value)) {
					existingNodes.put(value, descendant);
				}
			}

			// Every node is detached, kept or not; kept nodes are added back below with a new
			// multiplicity.
			targetNode.removeChild(descendant);
		}

		for (int i = 0; i < selections.size(); i++) {
			Selection s = (Selection) selections.elementAt(i);

			TreeElement templateNode = null;
			if (itemset.valueRef != null) {
				String value = s.choice.getValue();
				templateNode = existingNodes.containsKey(value) ? (TreeElement) existingNodes.get(value) : null;
			}

			if (templateNode != null) {
				// Example: selections [b, a] where only a had a node: a's node is reattached with
				// multiplicity 1 and b is copied fresh.
				templateNode.setMult(i);
				targetNode.addChild(templateNode);
			} else {
				getInstance().copyItemsetNode(s.choice.copyNode, depRef, this);
			}
		}

		triggerTriggerables(depRef);
		initializeTriggerables(depRef);
	}

	@Override
	public String getLabelInnerText() {
		return null;
	}

	@Override
	public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
		setID(ExtUtil.readInt(in));
		// An empty stored name reads back as null, matching writeExternal writing a null name as
		// an empty string.
		setName(ExtUtil.nullIfEmpty(in.readUTF()));

		ClassWrapper titleType = new ClassWrapper(String.class);
		ExternalizationContext titleContext = context == null ? ExtUtil.defaultContext() : context;
		// A leading boolean marks whether a title follows, matching the NullableWrapper written
		// for it; the localizer uses the same layout.
		setTitle((String) (in.readBoolean() ? ExtUtil.read(in, titleType, titleContext) : null));

		ExternalizationContext childContext = context == null ? ExtUtil.defaultContext() : context;
		Vector childList = new Vector();
		long childCount = ExtUtil.readNumeric(in);
		for (int i = 0; i < childCount; i++) {
			childList.addElement(ExtUtil.read(in, new TaggedWrapper(), childContext));
		}
		setChildren(childList);

		setInstance((FormInstance) ExtUtil.read(in, FormInstance.class, context));

		ClassWrapper localizerType = new ClassWrapper(Localizer.class);
		ExternalizationContext localizerContext = context == null ? ExtUtil.defaultContext() : context;
		setLocalizer((Localizer) (in.readBoolean() ? ExtUtil.read(in, localizerType, localizerContext) : null));

		ClassWrapper conditionType = new ClassWrapper(Condition.class);
		ExternalizationContext conditionContext = context == null ? ExtUtil.defaultContext() : context;
		Vector conditions = new Vector();
		long conditionCount = ExtUtil.readNumeric(in);
		for (int i = 0; i < conditionCount; i++) {
			conditions.addElement(ExtUtil.read(in, conditionType, conditionContext));
		}
		// Conditions are added before recalculations, and finalizeTriggerables then restores
		// dependency order across both.
		for (Enumeration e = conditions.elements(); e.hasMoreElements(); ) {
			addTriggerable((Condition) e.nextElement());
		}

		ClassWrapper recalcType = new ClassWrapper(Recalculate.class);
		ExternalizationContext recalcContext = context == null ? ExtUtil.defaultContext() : context;
		Vector recalcs = new Vector();
		long recalcCount = ExtUtil.readNumeric(in);
		for (int i = 0; i < recalcCount; i++) {
			recalcs.addElement(ExtUtil.read(in, recalcType, recalcContext));
		}
		for (Enumeration e = recalcs.elements(); e.hasMoreElements(); ) {
			addTriggerable((Recalculate) e.nextElement());
		}
		finalizeTriggerables();

		ExternalizationContext fragmentContext = context == null ? ExtUtil.defaultContext() : context;
		Vector fragments = new Vector();
		long fragmentCount = ExtUtil.readNumeric(in);
		for (int i = 0; i < fragmentCount; i++) {
			fragments.addElement(ExtUtil.read(in, new TaggedWrapper(), fragmentContext));
		}
		outputFragments = fragments;

		String readVersion;
		try {
			readVersion = ExtUtil.nullIfEmpty(in.readUTF());
		} catch (EOFException eofe) {
			throw new DeserializationFailedException("FormDef No version defined. Need to re-serialize to new version: " + version);
		}
		if (!readVersion.equals(this.version)) {
			this.getInstance().setRoot(null);
			throw new DeserializationFailedException("FormDef version is old: " + readVersion + ".  Need to re-serialize to new version: " + this.version);
		}

		ClassWrapper recalcLUType = new ClassWrapper(RecalculateLU.class);
		if (context == null) {
			context = ExtUtil.defaultContext();
		}
		Vector recalcsLU = new Vector();
		long recalcLUCount = ExtUtil.readNumeric(in);
		for (int i = 0; i < recalcLUCount; i++) {
			recalcsLU.addElement(ExtUtil.read(in, recalcLUType, context));
		}
		for (Enumeration e = recalcsLU.elements(); e.hasMoreElements(); ) {
			addTriggerableLU((RecalculateLU) e.nextElement());
		}
		finalizeTriggerablesLU();
	}

	@Override
	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, getID());
		String name = getName();
		out.writeUTF(name == null ? "" : name);
		ExtUtil.write(out, new NullableWrapper(getTitle()));
		ExtUtil.write(out, new PolyListWrapper(getChildren()));
		ExtUtil.write(out, instance);
		ExtUtil.write(out, new NullableWrapper(localizer));
		Vector conditions = new Vector();
		Vector recalcs = new Vector();
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = (Triggerable) triggerables.elementAt(i);
			if (t instanceof Condition) {
				conditions.addElement(t);
			} else if (t instanceof Recalculate) {
				recalcs.addElement(t);
			}
		}
		ExtUtil.write(out, new ListWrapper(conditions, null));
		ExtUtil.write(out, new ListWrapper(recalcs, null));
		ExtUtil.write(out, new PolyListWrapper(outputFragments));
		// The version sits between the core section and the lookup bank, so readExternal rejects
		// an older layout before it reads the lookup part.
		out.writeUTF(version);
		Vector recalcsLU = new Vector();
		for (int i = 0; i < this.triggerablesLU.size(); i++) {
			Triggerable t = (Triggerable) this.triggerablesLU.elementAt(i);
			if (t instanceof Recalculate) {
				recalcsLU.addElement(t);
			}
		}

		ExtUtil.write(out, new ListWrapper(recalcsLU, null));
	}

	public void setInstancePath(String p) {
		instancePath = p;
	}

	public String getInstancePath() {
		return instancePath;
	}

	public void setFormID(String s) {
		formID = s;
	}

	public String getFormID() {
		return formID;
	}

	public void setFormKey(String s) {
		formKey = s;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setDeviceID(String s) {
		deviceID = s;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setMobileID(String mobileID) {
		this.mobileID = mobileID;
	}

	public String getMobileID() {
		return mobileID;
	}

	public void setMobileNickname(String mNickname) {
		this.mobileNickname = mNickname;
	}

	public String getMobileNickname() {
		return mobileNickname;
	}

	@Override
	public void setAppearanceAttr(String s) {
		throw new RuntimeException("This method call is not relevant for FormDefs setAppearanceAttr()");
	}

	@Override
	public void setTextID(String textId) {
		throw new RuntimeException("This method call is not relevant for FormDefs [setTextID()]");
	}

	@Override
	public String getAppearanceAttr() {
		throw new RuntimeException("This method call is not relevant for FormDefs getAppearanceAttr ()");
	}

	@Override
	public String getTextID() {
		return null;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Call this if the FormDef will be used in a form traversing/editing scenario.
	 *
	 * @param preload populate the instance with preloaded values as well.
	 */
	public void initialize(boolean preload) {
		// Without preload, bTriggerRepeatCount is false only during the first triggerable run,
		// which covers the whole instance and holds back MobileID and NickName calculations. A
		// localizer without a current locale is set to its default only after that run.
		if (preload) {
			preloadInstance(instance.getRoot());
		}
		if (!preload) {
			bTriggerRepeatCount = false;
		}
		initializeTriggerables();
		bTriggerRepeatCount = true;

		if (getLocalizer() != null) {
			if (getLocalizer().currentLocale == null) {
				getLocalizer().setToDefault();
			}
		}
	}

	public boolean postProcessInstance() {
		return postProcessInstance(instance.getRoot());
	}

	/**
	 * Lets the preloader post-process each leaf that has a preload handler, skipping subtrees
	 * whose multiplicity is -2, and reports whether any call changed the instance; the |= keeps
	 * visiting the remaining children after the first change.
	 */
	private boolean postProcessInstance(TreeElement node) {
		if (node.isLeaf()) {
			if (node.getPreloadHandler() != null) {
				return preloader.questionPostProcess(node, node.getPreloadHandler(), node.getPreloadParams());
			}
			return false;
		} else {
			boolean instanceModified = false;
			for (int i = 0; i < node.getNumChildren(); i++) {
				TreeElement child = node.getChildAt(i);
				if (child.getMult() != -2) {
					instanceModified |= postProcessInstance(child);
				}
			}
			return instanceModified;
		}
	}

	public void preloadInstance(TreeElement tree) {
		preloadInstance(tree, false);
	}

	/**
	 * Depth-first: stores the preload handler's answer when it gives one, then, when entered by
	 * submit form, turns a "today" value into the current date, time or date-time by dataType and
	 * midnight text on dataType 5 into a TimeData. The "today" time uses day 1 at 00:00:00 and the
	 * midnight case day 2 at 00:00:00, so the two stored values differ by one day. Children with
	 * multiplicity -2 are not visited.
	 */
	public void preloadInstance(TreeElement tree, boolean enterBySubmitForm) {
		IAnswerData answer = null;
		if (tree.getPreloadHandler() != null) {
			answer = preloader.getQuestionPreload(tree.getPreloadHandler(), tree.getPreloadParams());
		}

		if (answer != null) {
			tree.setAnswer(answer);
		}

		// a "today" default is replaced by the current date/time when entered by submit form
		if (enterBySubmitForm && tree.getValue() != null && tree.getValue().getDisplayText().equals("today")) {
			switch (tree.dataType) {
				case 4:
					tree.setAnswer(new DateData(new Date()));
					break;
				case 5:
					Date date = new Date();
					date.setYear(1970 - DateUtils.YEARSHIFT);
					date.setMonth(0);
					date.setDate(1);
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					tree.setAnswer(new TimeData(date));
					break;
				case 6:
					tree.setAnswer(new DateTimeData(new Date()));
					break;
			}

			Log.i(logTag, "preloadInstance set value for [today]:" + tree.getName());
		}

		// a midnight default text is replaced by midnight for a time question
		if (enterBySubmitForm && tree.getValue() != null && DateUtils.isMidnightText(tree.getValue().getDisplayText())) {
			switch (tree.dataType) {
				case 5:
					Date date = new Date();
					date.setYear(1970 - DateUtils.YEARSHIFT);
					date.setMonth(0);
					date.setDate(2);
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					tree.setAnswer(new TimeData(date));
					break;
			}

			Log.i(logTag, "preloadInstance set value for [" + DateUtils.MIDNIGHT_TEXT + "]:" + tree.getName());
		}

		if (!tree.isLeaf()) {
			for (int i = 0; i < tree.getNumChildren(); i++) {
				TreeElement kid = tree.getChildAt(i);
				if (kid.getMult() != -2) {
					preloadInstance(kid, enterBySubmitForm);
				}
			}
		}
	}

	/**
	 * Predicate for the index walkers; it receives the live path vectors after each step and must
	 * not change them, since the walk continues from them.
	 */
	public interface IncrementCondition {
		boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form);
	}

	/**
	 * Key for mLUDestinationRelevantList. Two entries with null triggerables are equal when their
	 * refs are; otherwise the argument's triggerable must equal this one's and the refs must
	 * match. hashCode is not overridden, so it suits list lookups, not hash-based collections.
	 */
	public class TriggerableTreeReference {
		Triggerable triggerable;
		TreeReference ref;

		public TriggerableTreeReference(Triggerable t, TreeReference r) {
			triggerable = t;
			ref = r;
		}

		@Override
		public boolean equals(Object r2) {
			TriggerableTreeReference other = (TriggerableTreeReference) r2;
			if (other.triggerable == null && triggerable == null)
				return other.ref.equals(ref);
			else if (other.triggerable != null && other.triggerable.equals(triggerable) && other.ref.equals(ref))
				return true;
			else
				return false;
		}

		@Override
		public String toString() {
			return triggerable + ", " + ref;
		}
	}
}
