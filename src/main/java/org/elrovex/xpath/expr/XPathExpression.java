package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;
import externalizable.TaggedWrapper;

/**
 * Base of the XPath expression tree built by the parser. eval returns the value of the
 * expression: a String, Double, BigDecimal, Boolean, Date/DateTime, a Vector of TreeReferences for
 * a node-set of more than one node, or whatever a function handler answers.
 */
public abstract class XPathExpression implements Externalizable {

	public abstract Object eval(FormInstance model, EvaluationContext evalContext);

	/**
	 * The expressions directly below this one (operands, arguments, predicates).
	 */
	public XPathExpression[] getSubExpressions() {
		return new XPathExpression[0];
	}

	/**
	 * Adds the (unanchored) references of every path below this expression to triggers, once
	 * each.
	 */
	public void collectTriggers(Vector triggers) {
		XPathExpression[] subs = getSubExpressions();
		for (int i = 0; i < subs.length; i++) {
			if (subs[i] != null) {
				subs[i].collectTriggers(triggers);
			}
		}
	}

	/**
	 * True if expr calls, anywhere in its tree, a function with one of the given names.
	 */
	public static boolean findFunction(XPathExpression expr, String[] names) {
		if (expr == null || names == null) {
			return false;
		}
		if (expr instanceof XPathFuncExpr) {
			String name = ((XPathFuncExpr) expr).id.toString();
			for (int i = 0; i < names.length; i++) {
				if (name.equals(names[i])) {
					return true;
				}
			}
		}
		XPathExpression[] subs = expr.getSubExpressions();
		for (int i = 0; i < subs.length; i++) {
			if (findFunction(subs[i], names)) {
				return true;
			}
		}
		return false;
	}

	protected static void addTrigger(Vector triggers, TreeReference ref) {
		if (ref != null && !triggers.contains(ref)) {
			triggers.addElement(ref);
		}
	}

	/** Reads an expression written by writeExpression (tagged with its class). */
	protected static XPathExpression readExpression(DataInputStream in, ExternalizationContext ec)
			throws IOException, DeserializationException {
		return (XPathExpression) ExtUtil.read(in, new TaggedWrapper(), ec);
	}

	protected static void writeExpression(DataOutputStream out, XPathExpression expr) throws IOException {
		ExtUtil.write(out, new TaggedWrapper(expr));
	}

	protected static XPathExpression[] readExpressions(DataInputStream in, ExternalizationContext ec)
			throws IOException, DeserializationException {
		XPathExpression[] exprs = new XPathExpression[ExtUtil.readInt(in)];
		for (int i = 0; i < exprs.length; i++) {
			exprs[i] = readExpression(in, ec);
		}
		return exprs;
	}

	protected static void writeExpressions(DataOutputStream out, XPathExpression[] exprs) throws IOException {
		ExtUtil.writeNumeric(out, exprs.length);
		for (int i = 0; i < exprs.length; i++) {
			writeExpression(out, exprs[i]);
		}
	}

	protected static boolean sameExpressions(XPathExpression[] a, XPathExpression[] b) {
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!a[i].equals(b[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
