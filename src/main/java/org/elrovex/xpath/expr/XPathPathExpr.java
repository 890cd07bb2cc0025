package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;
import xpath.TypeMismatchException;

/**
 * A location path: absolute (/data/a), relative to the evaluation context (a, ./a, ../a) or
 * starting from another expression (filtExpr, e.g. a function call). eval gives the value of the
 * node when the path selects one node, "" when it selects none, and a Vector of the nodes'
 * TreeReferences when it selects several.
 */
public class XPathPathExpr extends XPathExpression {
	public static final int INIT_CONTEXT_ROOT = 0;
	public static final int INIT_CONTEXT_RELATIVE = 1;
	public static final int INIT_CONTEXT_EXPR = 2;

	public int init_context;
	public XPathStep[] steps;
	/** the expression a path of kind INIT_CONTEXT_EXPR starts from */
	public XPathExpression filtExpr;

	/* For externalization */
	public XPathPathExpr() { }

	public XPathPathExpr(int init_context, XPathStep[] steps) {
		this.init_context = init_context;
		this.steps = steps;
	}

	public XPathPathExpr(XPathExpression filtExpr, XPathStep[] steps) {
		this(INIT_CONTEXT_EXPR, steps);
		this.filtExpr = filtExpr;
	}

	public TreeReference getReference() {
		return getReference(false);
	}

	/**
	 * The path as a TreeReference, every step unbound (an attribute step as INDEX_ATTRIBUTE).
	 * Predicates cannot be held by a TreeReference and are left out, whatever includePredicates
	 * says.
	 */
	public TreeReference getReference(boolean includePredicates) {
		if (init_context == INIT_CONTEXT_EXPR && !startsAtCurrent()) {
			throw new TypeMismatchException("path starts from an expression, not a node: " + this);
		}
		// current()/x is taken as x, relative to the context
		TreeReference ref = new TreeReference();
		ref.setRefLevel(init_context == INIT_CONTEXT_ROOT ? TreeReference.REF_ABSOLUTE : 0);
		Vector names = new Vector();
		for (int i = 0; i < steps.length; i++) {
			XPathStep step = steps[i];
			switch (step.axis) {
			case XPathStep.AXIS_SELF:
				break;
			case XPathStep.AXIS_PARENT:
				if (!names.isEmpty()) {
					names.removeElementAt(names.size() - 1);
				} else if (init_context != INIT_CONTEXT_ROOT) {
					ref.incrementRefLevel();
				} else {
					throw new TypeMismatchException("'..' above the root: " + this);
				}
				break;
			case XPathStep.AXIS_ATTRIBUTE:
				names.addElement("@" + step.name);
				break;
			default:
				names.addElement(step.name);
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			if (name.startsWith("@")) {
				ref.add(name.substring(1), TreeReference.INDEX_ATTRIBUTE);
			} else {
				ref.add(name, TreeReference.INDEX_UNBOUND);
			}
		}
		return ref;
	}

	private boolean startsAtCurrent() {
		return filtExpr instanceof XPathFuncExpr && ((XPathFuncExpr) filtExpr).id.toString().equals("current");
	}

	@Override
	public XPathExpression[] getSubExpressions() {
		Vector v = new Vector();
		if (filtExpr != null) {
			v.addElement(filtExpr);
		}
		for (int i = 0; i < steps.length; i++) {
			for (int j = 0; j < steps[i].predicates.length; j++) {
				v.addElement(steps[i].predicates[j]);
			}
		}
		XPathExpression[] subs = new XPathExpression[v.size()];
		v.copyInto(subs);
		return subs;
	}

	/**
	 * The path itself, and the paths in its predicates, put below the step they filter (in
	 * /data/item[qty > 2], qty is /data/item/qty).
	 */
	@Override
	public void collectTriggers(Vector triggers) {
		if (init_context == INIT_CONTEXT_EXPR && !startsAtCurrent()) {
			super.collectTriggers(triggers);
			return;
		}
		addTrigger(triggers, getReference());
		for (int i = 0; i < steps.length; i++) {
			if (steps[i].predicates.length == 0) {
				continue;
			}
			XPathStep[] upTo = new XPathStep[i + 1];
			System.arraycopy(steps, 0, upTo, 0, i + 1);
			TreeReference base = new XPathPathExpr(init_context, upTo).getReference();
			Vector inner = new Vector();
			for (int p = 0; p < steps[i].predicates.length; p++) {
				steps[i].predicates[p].collectTriggers(inner);
			}
			for (int j = 0; j < inner.size(); j++) {
				TreeReference r = (TreeReference) inner.elementAt(j);
				addTrigger(triggers, r.isAbsolute() ? r : r.parent(base));
			}
		}
	}

	private boolean hasAttributeStep() {
		for (int i = 0; i < steps.length; i++) {
			if (steps[i].axis == XPathStep.AXIS_ATTRIBUTE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext evalContext) {
		if (hasAttributeStep()) {
			Vector values = evalAttributes(model, evalContext);
			if (values.size() == 1) {
				return values.elementAt(0);
			}
			return values.size() == 0 ? "" : values;
		}
		Vector refs = evalNodeset(model, evalContext);
		if (refs.size() == 0) {
			return "";
		} else if (refs.size() > 1) {
			return refs;
		}
		TreeReference ref = (TreeReference) refs.elementAt(0);
		if (evalContext != null && evalContext.isConstraint && evalContext.candidateValue != null
				&& isContextNode(model, ref, evalContext.getContextRef())) {
			// a constraint judges the proposed answer, not the stored one
			return unpackValue(evalContext.candidateValue);
		}
		return getRefValue(model, ref);
	}

	/** ref names the context node (the two may differ in how their steps are bound) */
	/**
	 * The context of a predicate: the node being filtered, and (for current()) the context the
	 * whole expression started from.
	 */
	static class PredicateContext extends EvaluationContext {
		final TreeReference current;
		/** how many nodes the predicate filters (last()), and this one's place among them (position()) */
		int size, position;

		PredicateContext(EvaluationContext base, TreeReference ref) {
			super(base, ref);
			current = currentRef(base);
		}
	}

	/** the node current() names: the context of the outermost expression */
	static TreeReference currentRef(EvaluationContext evalContext) {
		if (evalContext instanceof PredicateContext) {
			return ((PredicateContext) evalContext).current;
		}
		return contextRef(evalContext);
	}

	private static boolean isContextNode(FormInstance model, TreeReference ref, TreeReference contextRef) {
		if (ref.equals(contextRef)) {
			return true;
		}
		TreeElement node = model.resolveReference(ref);
		return node != null && node == model.resolveReference(contextRef);
	}

	/**
	 * The references of the nodes the path selects, in document order. Repeat templates are never
	 * selected.
	 */
	public Vector evalNodeset(FormInstance model, EvaluationContext evalContext) {
		Vector nodes = new Vector();
		if (!startNodes(model, evalContext, nodes)) {
			// the context does not resolve to a node: expand the path as a reference instead
			TreeReference ref = getReference().contextualize(contextRef(evalContext));
			Vector refs = ref == null ? null : model.expandReference(ref);
			return refs == null ? new Vector() : refs;
		}
		int last = hasAttributeStep() ? steps.length - 1 : steps.length;
		for (int i = 0; i < last; i++) {
			nodes = applyStep(model, evalContext, nodes, steps[i]);
		}
		Vector refs = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			TreeElement node = (TreeElement) nodes.elementAt(i);
			refs.addElement(node == null ? TreeReference.rootRef() : node.getRef());
		}
		return refs;
	}

	private Vector evalAttributes(FormInstance model, EvaluationContext evalContext) {
		Vector refs = evalNodeset(model, evalContext);
		String attr = steps[steps.length - 1].name;
		Vector values = new Vector();
		for (int i = 0; i < refs.size(); i++) {
			TreeElement node = model.resolveReference((TreeReference) refs.elementAt(i));
			String value = node == null ? null : node.getAttributeValue(null, attr);
			if (value != null) {
				values.addElement(value);
			}
		}
		return values;
	}

	private static TreeReference contextRef(EvaluationContext evalContext) {
		TreeReference ref = evalContext == null ? null : evalContext.getContextRef();
		return ref == null ? TreeReference.rootRef() : ref;
	}

	/**
	 * Fills nodes with where the path starts (null stands for the document, above the root
	 * element). False when a relative path's context is no node of the instance.
	 */
	private boolean startNodes(FormInstance model, EvaluationContext evalContext, Vector nodes) {
		if (init_context == INIT_CONTEXT_ROOT) {
			nodes.addElement(null);
			return true;
		}
		if (init_context == INIT_CONTEXT_EXPR) {
			if (startsAtCurrent()) {
				TreeElement current = model.resolveReference(currentRef(evalContext));
				if (current != null) {
					nodes.addElement(current);
				}
				return true;
			}
			Object start = filtExpr.eval(model, evalContext);
			Vector startRefs = new Vector();
			if (start instanceof Vector) {
				startRefs = (Vector) start;
			} else if (start instanceof TreeReference) {
				startRefs.addElement(start);
			} else {
				throw new TypeMismatchException("a path must start from nodes: " + filtExpr);
			}
			for (int i = 0; i < startRefs.size(); i++) {
				TreeElement node = model.resolveReference((TreeReference) startRefs.elementAt(i));
				if (node != null) {
					nodes.addElement(node);
				}
			}
			return true;
		}
		TreeReference ctx = contextRef(evalContext);
		if (ctx.size() == 0) {
			nodes.addElement(null);
			return true;
		}
		TreeElement node = model.resolveReference(ctx);
		if (node == null) {
			return false;
		}
		nodes.addElement(node);
		return true;
	}

	private static Vector applyStep(FormInstance model, EvaluationContext evalContext, Vector nodes, XPathStep step) {
		Vector next = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			TreeElement node = (TreeElement) nodes.elementAt(i);
			switch (step.axis) {
			case XPathStep.AXIS_SELF:
				addOnce(next, node);
				break;
			case XPathStep.AXIS_PARENT:
				if (node != null) {
					addOnce(next, node.getParent());
				}
				break;
			default:
				if (node == null) {
					TreeElement root = model.getRoot();
					if (root != null && step.matches(root.getName())) {
						addOnce(next, root);
					}
				} else {
					for (int c = 0; c < node.getNumChildren(); c++) {
						TreeElement child = node.getChildAt(c);
						if (child.getMult() != TreeReference.INDEX_TEMPLATE && step.matches(child.getName())) {
							addOnce(next, child);
						}
					}
				}
			}
		}
		for (int p = 0; p < step.predicates.length; p++) {
			next = filter(model, evalContext, next, step.predicates[p]);
		}
		return next;
	}

	private static void addOnce(Vector v, TreeElement node) {
		if (!v.contains(node)) {
			v.addElement(node);
		}
	}

	/**
	 * Keeps the nodes for which the predicate holds, each evaluated with the node as context. A
	 * numeric predicate keeps the node at that (1-based) position.
	 */
	private static Vector filter(FormInstance model, EvaluationContext evalContext, Vector nodes, XPathExpression predicate) {
		Vector kept = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			TreeElement node = (TreeElement) nodes.elementAt(i);
			TreeReference ref = node == null ? TreeReference.rootRef() : node.getRef();
			PredicateContext ec = new PredicateContext(evalContext == null ? new EvaluationContext() : evalContext, ref);
			ec.size = nodes.size();
			ec.position = i + 1;
			// inside a predicate "." is the node being filtered, never a constraint's candidate
			ec.isConstraint = false;
			Object result = predicate.eval(model, ec);
			boolean keep;
			if (result instanceof Number) {
				keep = ((Number) result).doubleValue() == i + 1;
			} else {
				keep = XPathFuncExpr.toBoolean(result).booleanValue();
			}
			if (keep) {
				kept.addElement(node);
			}
		}
		return kept;
	}

	/**
	 * The value of the node at ref as XPath sees it: "" for a missing node or an empty answer,
	 * otherwise the unpacked answer (see unpackValue).
	 */
	public static Object getRefValue(FormInstance model, TreeReference ref) {
		TreeElement node = model.resolveReference(ref);
		if (node == null) {
			return "";
		}
		return unpackValue(node.getValue());
	}

	/**
	 * Whole numbers become Double; BigDecimal, Boolean, String and dates stay (a date-time answer
	 * as a DateTime); selections give their values, several joined by spaces.
	 */
	public static Object unpackValue(IAnswerData data) {
		if (data == null) {
			return "";
		}
		Object val = data.getValue();
		if (val == null) {
			return "";
		} else if (val instanceof Integer || val instanceof Long || val instanceof Short) {
			return new Double(((Number) val).doubleValue());
		} else if (data instanceof DateTimeData && !(val instanceof DateTime)) {
			return new DateTime(((Date) val).getTime());
		} else if (data instanceof SelectOneData && val instanceof Selection) {
			return ((Selection) val).getValue();
		} else if (data instanceof SelectMultiData && val instanceof Vector) {
			Vector sels = (Vector) val;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sels.size(); i++) {
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(((Selection) sels.elementAt(i)).getValue());
			}
			return sb.toString();
		} else if (val instanceof Number || val instanceof Boolean || val instanceof String || val instanceof Date) {
			return val;
		}
		return data.getDisplayText();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XPathPathExpr)) {
			return false;
		}
		XPathPathExpr x = (XPathPathExpr) o;
		if (init_context != x.init_context || steps.length != x.steps.length) {
			return false;
		}
		if (init_context == INIT_CONTEXT_EXPR && !filtExpr.equals(x.filtExpr)) {
			return false;
		}
		for (int i = 0; i < steps.length; i++) {
			if (!steps[i].equals(x.steps[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{path-expr:");
		switch (init_context) {
		case INIT_CONTEXT_ROOT: sb.append("abs"); break;
		case INIT_CONTEXT_RELATIVE: sb.append("rel"); break;
		default: sb.append(filtExpr);
		}
		sb.append(",{");
		for (int i = 0; i < steps.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(steps[i]);
		}
		return sb.append("}}").toString();
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		init_context = ExtUtil.readInt(in);
		if (init_context == INIT_CONTEXT_EXPR) {
			filtExpr = readExpression(in, ec);
		}
		steps = new XPathStep[ExtUtil.readInt(in)];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = XPathStep.read(in, ec);
		}
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, init_context);
		if (init_context == INIT_CONTEXT_EXPR) {
			writeExpression(out, filtExpr);
		}
		ExtUtil.writeNumeric(out, steps.length);
		for (int i = 0; i < steps.length; i++) {
			steps[i].write(out);
		}
	}
}
