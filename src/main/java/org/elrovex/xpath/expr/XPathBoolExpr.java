/*
 * Evaluates an XPath "and" or "or" over two subexpressions. Each side is turned into a boolean
 * with XPathFuncExpr.toBoolean, and b is not evaluated when a alone decides the result. The op
 * code set at construction drives eval, toString and equals, and it is serialized before the
 * operands that XPathBinaryOpExpr stores.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

public class XPathBoolExpr extends XPathBinaryOpExpr {
	public static final int AND = 0;
	public static final int OR = 1;
	
    /**
     * Holds AND (0) or OR (1); readExternal and writeExternal both handle it ahead of the
     * operands, so that order must stay the same in both.
     */
    public int op;
    
    /* For externalization */
    public XPathBoolExpr() { }
    
    public XPathBoolExpr (int op, XPathExpression a, XPathExpression b) {
    	super(a, b);
    	this.op = op;
    }
    
    public boolean equals (Object o) {
        return o instanceof XPathBoolExpr && super.equals(o) && op == (((XPathBoolExpr)o).op);
    }

    public Object eval (FormInstance model, EvaluationContext evalContext) {
        boolean aval = XPathFuncExpr.toBoolean(a.eval(model, evalContext)).booleanValue();
        // Example: AND with a false returns false, and OR with a true returns true, without
        // evaluating b at all.
        if ((!aval && op == AND) || (aval && op == OR)) { //short-circuit rule
            return new Boolean(aval);
        } else { //'and' or 'or' both reduce to 'id'; simplifies to... just return the value of b
            boolean bval = XPathFuncExpr.toBoolean(b.eval(model, evalContext)).booleanValue();
            
            boolean val;
            switch (op) {
            case AND:   val = aval && bval; break;
            case OR:    val = aval || bval; break;
            default:    val = false;  break; //probably shouldn't happen; throw something?
            }
            return new Boolean(val);
        }
    }
    
    public String toString () {
    	String opName = null;
    	switch (op) {
    	case AND:   opName = "and"; break;
    	case OR:    opName = "or"; break;
    	}
    	return super.toString(opName);
    }
    
    /**
     * Reads op first, matching writeExternal, then lets the superclass read the operands.
     */
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
    	op = externalizable.ExtUtil.readInt(in);
        super.readExternal(in, ec);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
    	externalizable.ExtUtil.writeNumeric(out, op);
        super.writeExternal(out);
    }
}
