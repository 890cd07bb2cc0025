package org.elrovex.model.xform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathParser;
import org.elrovex.xpath.parser.XPathSyntaxException;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;

/**
 * A form element's binding to an instance node, given as an XPath path.
 */
public class XPathReference implements IDataReference {
	private TreeReference ref;

	/* For externalization */
	public XPathReference() { }

	public XPathReference(String nodeset) {
		this(getPathExpr(nodeset));
	}

	public XPathReference(XPathPathExpr path) {
		this.ref = path.getReference();
	}

	public XPathReference(TreeReference ref) {
		this.ref = ref;
	}

	/**
	 * Parses a path; text that is no path, or no XPath at all, is an IllegalArgumentException.
	 */
	public static XPathPathExpr getPathExpr(String nodeset) {
		XPathExpression path;
		try {
			path = XPathParser.parse(nodeset);
		} catch (XPathSyntaxException e) {
			throw new IllegalArgumentException("bad XPath " + nodeset + ": " + e.getMessage());
		}
		if (!(path instanceof XPathPathExpr)) {
			throw new IllegalArgumentException("not a path: " + nodeset);
		}
		return (XPathPathExpr) path;
	}

	public Object getReference() {
		return ref;
	}

	public void setReference(Object reference) {
		this.ref = (TreeReference) reference;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathReference && ref.equals(((XPathReference) o).ref);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		ref = (TreeReference) ExtUtil.read(in, TreeReference.class, ec);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, ref);
	}
}
