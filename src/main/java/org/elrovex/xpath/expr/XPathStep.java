package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;

/**
 * One step of a location path: an axis (child, self, parent or attribute), a name ("*" for any)
 * and its predicates.
 */
public class XPathStep {
	public static final int AXIS_CHILD = 0;
	public static final int AXIS_SELF = 1;
	public static final int AXIS_PARENT = 2;
	public static final int AXIS_ATTRIBUTE = 3;

	public static final String WILDCARD = "*";

	public int axis;
	public String name;
	public XPathExpression[] predicates;

	public XPathStep(int axis, String name, XPathExpression[] predicates) {
		this.axis = axis;
		this.name = name;
		this.predicates = predicates;
	}

	public boolean matches(String nodeName) {
		return WILDCARD.equals(name) || name.equals(nodeName);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XPathStep)) {
			return false;
		}
		XPathStep x = (XPathStep) o;
		return axis == x.axis && String.valueOf(name).equals(String.valueOf(x.name))
				&& XPathExpression.sameExpressions(predicates, x.predicates);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		switch (axis) {
		case AXIS_SELF: sb.append('.'); break;
		case AXIS_PARENT: sb.append(".."); break;
		case AXIS_ATTRIBUTE: sb.append('@').append(name); break;
		default: sb.append(name);
		}
		for (int i = 0; i < predicates.length; i++) {
			sb.append('[').append(predicates[i]).append(']');
		}
		return sb.toString();
	}

	public static XPathStep read(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		int axis = ExtUtil.readInt(in);
		String name = ExtUtil.nullIfEmpty(in.readUTF());
		return new XPathStep(axis, name, XPathExpression.readExpressions(in, ec));
	}

	public void write(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, axis);
		out.writeUTF(ExtUtil.emptyIfNull(name));
		XPathExpression.writeExpressions(out, predicates);
	}
}
