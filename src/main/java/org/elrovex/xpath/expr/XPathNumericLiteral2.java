/*
 * Holds a numeric literal as a BigDecimal, which eval returns as is whatever the model or context.
 * Equality compares values with compareTo, so 1.0 and 1.00 count as equal despite their different
 * scales, and two null values are also equal. Serialization writes and reads d through ExtUtil.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

public class XPathNumericLiteral2 extends XPathExpression {
    public BigDecimal d;

    /* For externalization */
    public XPathNumericLiteral2 () { }
    
    public XPathNumericLiteral2 (BigDecimal d) {
        this.d = d;
    }
    
    public boolean equals (Object o) {
        return o instanceof XPathNumericLiteral2 && (d == null ? ((XPathNumericLiteral2)o).d == null : ((XPathNumericLiteral2)o).d != null && d.compareTo(((XPathNumericLiteral2)o).d) == 0);
    }

	public Object eval (FormInstance model, EvaluationContext evalContext) {
        return d;
    }
    
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
    	d = (BigDecimal)externalizable.ExtUtil.read(in, BigDecimal.class, null);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
    	externalizable.ExtUtil.write(out, d);
    }
    
    public String toString () {
    	// toPlainString avoids exponent notation, so a value of 1E+3 prints as 1000.
    	return "{num:" + d.toPlainString() + "}";
    }
}
