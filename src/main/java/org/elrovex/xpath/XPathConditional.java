package org.elrovex.xpath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathParser;
import org.elrovex.xpath.parser.XPathSyntaxException;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;
import externalizable.TaggedWrapper;
import xpath.TypeMismatchException;

/**
 * A relevant, constraint, calculate or other bind expression written in XPath. xpath keeps the
 * text it was parsed from.
 */
public class XPathConditional implements IConditionExpr {
	private XPathExpression expr;
	public String xpath;

	/* For externalization */
	public XPathConditional() { }

	public XPathConditional(String xpath) throws XPathSyntaxException {
		this.xpath = xpath;
		this.expr = XPathParser.parse(xpath);
	}

	public XPathConditional(XPathExpression expr) {
		this.expr = expr;
	}

	public XPathExpression getExpr() {
		return expr;
	}

	@Override
	public Object evalRaw(FormInstance model, EvaluationContext evalCtx) {
		return expr.eval(model, evalCtx);
	}

	@Override
	public boolean eval(FormInstance model, EvaluationContext evalCtx) {
		return XPathFuncExpr.toBoolean(evalRaw(model, evalCtx)).booleanValue();
	}

	@Override
	public String evalReadable(FormInstance model, EvaluationContext evalCtx) {
		return XPathFuncExpr.toString(evalRaw(model, evalCtx));
	}

	/**
	 * The references a path expression selects; any other expression selects none.
	 */
	@Override
	public Vector evalNodeset(FormInstance model, EvaluationContext evalCtx) {
		if (expr instanceof XPathPathExpr) {
			return ((XPathPathExpr) expr).evalNodeset(model, evalCtx);
		}
		throw new TypeMismatchException("not a node-set expression: " + xpath);
	}

	/**
	 * The references of every path in the expression, unanchored (relative paths stay relative).
	 */
	@Override
	public Vector getTriggers() {
		Vector triggers = new Vector();
		expr.collectTriggers(triggers);
		return triggers;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathConditional && expr.equals(((XPathConditional) o).expr);
	}

	@Override
	public int hashCode() {
		return expr.hashCode();
	}

	@Override
	public String toString() {
		return "xpath[" + expr + "]";
	}

	@Override
	public void readExternal(DataInputStream in, ExternalizationContext extContext) throws IOException, DeserializationException {
		xpath = ExtUtil.nullIfEmpty(in.readUTF());
		expr = (XPathExpression) ExtUtil.read(in, new TaggedWrapper(), extContext);
	}

	@Override
	public void writeExternal(DataOutputStream out) throws IOException {
		out.writeUTF(ExtUtil.emptyIfNull(xpath));
		ExtUtil.write(out, new TaggedWrapper(expr));
	}
}
