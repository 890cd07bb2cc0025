package org.elrovex.model.xform;

import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathArithExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral2;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.expr.XPathStringLiteral;

import registry.TypeRegistry;

/**
 * The XForm module's start-up: registers the classes that a stored form holds under type tags
 * (its XPath expressions and references), so that cached forms read back.
 */
public class XFormModule {
	public void registerTypes() {
		Class[] types = { XPathReference.class, XPathConditional.class, XPathArithExpr.class, XPathBoolExpr.class,
				XPathCmpExpr.class, XPathEqExpr.class, XPathFuncExpr.class, XPathNumNegExpr.class,
				XPathNumericLiteral2.class, XPathPathExpr.class, XPathStringLiteral.class };
		for (int i = 0; i < types.length; i++) {
			TypeRegistry.register(types[i]);
		}
	}
}
