package org.elrovex.xpath.expr;

import java.math.BigDecimal;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

/**
 * Numeric negation (-a). A BigDecimal operand stays a BigDecimal; anything else is converted with
 * XPathFuncExpr.toNumeric.
 */
public class XPathNumNegExpr extends XPathUnaryOpExpr {

	/* For externalization */
	public XPathNumNegExpr() { }

	public XPathNumNegExpr(XPathExpression a) {
		super(a);
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext evalContext) {
		Object val = a.eval(model, evalContext);
		if (val instanceof BigDecimal) {
			return ((BigDecimal) val).negate();
		}
		return new Double(-XPathFuncExpr.toNumeric(val).doubleValue());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathNumNegExpr && super.equals(o);
	}

	@Override
	public String toString() {
		return "{unop-expr:num-neg," + a + "}";
	}
}
