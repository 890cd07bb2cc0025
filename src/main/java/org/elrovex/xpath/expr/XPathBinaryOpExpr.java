package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

/**
 * An operator with two operands, a and b.
 */
public abstract class XPathBinaryOpExpr extends XPathExpression {
	public XPathExpression a, b;

	/* For externalization */
	public XPathBinaryOpExpr() { }

	public XPathBinaryOpExpr(XPathExpression a, XPathExpression b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public XPathExpression[] getSubExpressions() {
		return new XPathExpression[] { a, b };
	}

	public String toString(String op) {
		return "{binop-expr:" + op + "," + a + "," + b + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof XPathBinaryOpExpr) {
			XPathBinaryOpExpr x = (XPathBinaryOpExpr) o;
			return a.equals(x.a) && b.equals(x.b);
		}
		return false;
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		a = readExpression(in, ec);
		b = readExpression(in, ec);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		writeExpression(out, a);
		writeExpression(out, b);
	}
}
