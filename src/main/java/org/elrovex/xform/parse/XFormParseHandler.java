package org.elrovex.xform.parse;

import org.elrovex.core.model.FormDef;

/**
 * Handles an XForm element during the parse process.
 *
 */
public interface XFormParseHandler {

	/**
	 * Called during parsing to apply one handled element to formDef.
	 */
	void handle (FormDef formDef, parser.ParseState ps, Object topLevelObj);
	
}
