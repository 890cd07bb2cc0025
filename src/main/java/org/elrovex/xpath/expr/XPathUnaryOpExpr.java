package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

/**
 * An operator with one operand, a.
 */
public abstract class XPathUnaryOpExpr extends XPathExpression {
	public XPathExpression a;

	/* For externalization */
	public XPathUnaryOpExpr() { }

	public XPathUnaryOpExpr(XPathExpression a) {
		this.a = a;
	}

	@Override
	public XPathExpression[] getSubExpressions() {
		return new XPathExpression[] { a };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathUnaryOpExpr && a.equals(((XPathUnaryOpExpr) o).a);
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		a = readExpression(in, ec);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		writeExpression(out, a);
	}
}
