package parser;

import org.w3c.dom.Element;

/**
 * Where the XForm parser is when it hands an element to a registered XFormParseHandler: the
 * element itself and the parser's current path (e.g. "/html/body/group").
 */
public class ParseState {
	public final Element element;
	public final String path;

	public ParseState(Element element, String path) {
		this.element = element;
		this.path = path;
	}
}
