package org.elrovex.xpath.expr;

/**
 * A name with an optional namespace prefix, such as a function's "jr:itext".
 */
public class XPathQName {
	public String namespace;
	public String name;

	public XPathQName(String qname) {
		int sep = qname.indexOf(':');
		if (sep < 0) {
			name = qname;
		} else {
			namespace = qname.substring(0, sep);
			name = qname.substring(sep + 1);
		}
	}

	@Override
	public String toString() {
		return namespace == null ? name : namespace + ":" + name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathQName && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
