package org.elrovex.xpath.parser;

/**
 * Thrown when an XPath expression's text cannot be parsed.
 */
public class XPathSyntaxException extends Exception {
	public XPathSyntaxException() {
		super();
	}

	public XPathSyntaxException(String message) {
		super(message);
	}
}
