package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

/**
 * A quoted string; eval returns the string (model and context are not used).
 */
public class XPathStringLiteral extends XPathExpression {
	public String s;

	/* For externalization */
	public XPathStringLiteral() { }

	public XPathStringLiteral(String s) {
		this.s = s;
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext evalContext) {
		return s;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathStringLiteral && s.equals(((XPathStringLiteral) o).s);
	}

	@Override
	public String toString() {
		return "{str:'" + s + "'}";
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		s = in.readUTF();
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		out.writeUTF(s);
	}
}
