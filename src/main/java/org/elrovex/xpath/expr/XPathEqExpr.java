/*
 * Evaluates XPath "==" and "!=" between two subexpressions, applying form-specific conversions
 * before a comparison chosen by type. The equal flag selects the operator: each branch computes
 * equality and negates it when equal is false. eval evaluates both operands once and moves type-5
 * Dates to a fixed calendar day. It returns early on Vector operands and on two empty strings. For
 * path operands it handles date strings and hours:minutes fields, and it promotes calculated
 * fields to doubles. It then compares as boolean, double, DateTime, BigDecimal or string, the
 * first matching type winning. Node metadata comes from resolving path operands against the form
 * instance.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.AppConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

public class XPathEqExpr extends XPathBinaryOpExpr {
    /**
     * true for "==", false for "!="; it is serialized as one boolean ahead of the operands.
     */
    public boolean equal;

    /* For externalization */
    public XPathEqExpr() { }
    
    public XPathEqExpr (boolean equal, XPathExpression a, XPathExpression b) {
    	super(a, b);
    	this.equal = equal;
    }
    
    /**
     * Resolves a path operand to its node and returns getCalcType. Returns 0 for non-path operands
     * and unresolved references; eval treats any value above 0 as a calculated field.
     */
    private int getCalcType(XPathExpression a, FormInstance model, EvaluationContext evalContext){
    	if(a instanceof XPathPathExpr) {
    		XPathPathExpr x = (XPathPathExpr)a;
            TreeElement t = model.resolveReference(x.getReference().contextualize(evalContext.getContextRef()));
        	if (t != null) {
            	return t.getCalcType();
            }
    	}
    	return 0;
    }
    /**
     * Returns the resolved node's dataType, or -1 when a is not a path or resolves to no node.
     */
    private static int getQuestionType(XPathExpression a, FormInstance model, EvaluationContext evalContext){
    	if(a instanceof XPathPathExpr) {
    		XPathPathExpr x = (XPathPathExpr)a;
            TreeElement node = model.resolveReference(x.getReference().contextualize(evalContext.getContextRef()));
            if (node != null) {
            	return node.dataType;
            }
    	}
    	return -1;
    }
    private boolean isShowAsHM(XPathExpression a, FormInstance model, EvaluationContext evalContext){
    	if(a instanceof XPathPathExpr) {
    		XPathPathExpr x = (XPathPathExpr)a;
            TreeElement node = model.resolveReference(x.getReference().contextualize(evalContext.getContextRef()));
            if (node != null) {
            	return node.bShowAsHM;
            }
    	}
    	return false;
    }
    public boolean equals (Object o) {
        return o instanceof XPathEqExpr && super.equals(o) && equal == (((XPathEqExpr)o).equal);
    }
    
    // On numerals + booleans, follows ToPrimitive() + the EC(boolean) standard
	// comparison algorithm of XPath 1.0, to the extent that our internal representation
	// allows. 
    public Object eval (FormInstance model, EvaluationContext evalContext) {
        Object aval = a.eval(model, evalContext);
        Object bval = b.eval(model, evalContext);
     
        // A Date from a type-5 node that is not at midnight is changed in place: month and day are
        // set to January 1, and the year is set with setYear(1970 - DateUtils.YEARSHIFT), an
        // argument that Date offsets by 1900. Two such values then differ only in time of day; a
        // Date at midnight is left as is.
        if(aval != null && (aval instanceof Date)){
        	int questiontype = getQuestionType(a,model,evalContext);
            if(questiontype == 5){
            	Date adate = (Date)aval;
            	if(DateUtils.isMidnight(adate) == false){
            		adate.setYear(1970-DateUtils.YEARSHIFT);
                	adate.setMonth(0);
                	adate.setDate(1);
				}
            }
        }
        
        if(bval != null && (bval instanceof Date)){
        	int questiontype = getQuestionType(b,model,evalContext);
            if(questiontype == 5){
            	Date adate = (Date)bval;
            	if(DateUtils.isMidnight(adate) == false){
            		adate.setYear(1970-DateUtils.YEARSHIFT);
                	adate.setMonth(0);
                	adate.setDate(1);
				} 
            }
        }
               
        // Trace output is written only when AppConstants.isOffline is set.
        if(AppConstants.isOffline){
            PrintStream out = System.out;
            out.println("XPathEqExpr: XPathExpression a: " + a.getClass().getName());
            out.println("XPathEqExpr: XPathExpression b: " + b.getClass().getName());
            if(aval != null){
            	out.println("XPathEqExpr: XPathExpression a.eval: " + aval.getClass().getName());
            }
            out.println("XPathEqExpr: XPathExpression a.eval: " + aval);
            if(bval != null){
            	out.println("XPathEqExpr: XPathExpression b.eval: " + bval.getClass().getName());
            }
            out.println("XPathEqExpr: XPathExpression b.eval: " + bval);
        }
        
        // Any Vector operand counts as "not equal" before every other check, so "==" returns false
        // and "!=" returns true.
        if(aval instanceof Vector || bval instanceof Vector) {
        	System.out.println("XPathEqExpr: return " + (equal ? "FALSE" : "TRUE") + " due to aval/bval is Vector" );
        	return !equal;
        }
        
        // a is a path expression and both values are empty strings: return equal
        if (a instanceof XPathPathExpr){
        	if(aval instanceof String && bval instanceof String){
	        	 if(XPathFuncExpr.toString(bval).equals("") && XPathFuncExpr.toString(aval).equals("")){
	        		 System.out.println("XPathEqExpr eval return " + (equal ? "true" : "false") + ", equal="+equal+" due to aval==" + aval + " && bval==''");
	        		 return equal;
	        	 }
        	 }
                   
            // convert datetime
            if (bval instanceof String){
                // When a is a DateTime and b's text parses with parseDateTimeN, both sides are
                // compared as toNumeric doubles with exact equality. Text that does not parse
                // falls through to the checks below.
                if (aval instanceof DateTime){
                    Date aValueDate = DateUtils.parseDateTimeN(bval.toString());  
                    if(aValueDate != null){
                        long aValueDate_t = aValueDate.getTime();
                        DateTime bvalDate = new DateTime(aValueDate_t);
                        Double aDVal = XPathFuncExpr.toNumeric(aval);
                        Double bDVal = XPathFuncExpr.toNumeric(bvalDate);
                        
                        boolean cmpvalue = (aDVal.doubleValue()==bDVal.doubleValue());
                        boolean cmpval = false;
                        if(equal){
                            cmpval = cmpvalue;
                        }
                        else{
                            cmpval = !cmpvalue;
                        }
                        return cmpval;
                    }
                }
                // A numeric a is formatted as hours:minutes, and b too when it is numeric. Text such
                // as "09:40" is kept. Either way both sides end up compared as strings.
                if(isShowAsHM(a,model,evalContext)){
                	// compare both values in hours:minutes form
                	Double bnumeric = XPathFuncExpr.toNumeric(bval);
                	System.out.println("XPathEqExpr: isShowAsHM: TRUE ");
                	// Only BigDecimal and Double values of a are reformatted; any other value of a
                	// is compared through its toString form.
                	if(aval instanceof BigDecimal){
                		aval = DateUtils.formatHourAsHM((BigDecimal)aval);
                	}
                	else if(aval instanceof Double){
                		Double aa = (Double)aval;
                		aval = DateUtils.formatHourAsHM(new BigDecimal(aa));
                	}
                	if(!bnumeric.isNaN()){
                		bval = DateUtils.formatHourAsHM(new BigDecimal(bnumeric));
                	}
                	
                	String strAval = XPathFuncExpr.toString(aval);
                	String strBval = XPathFuncExpr.toString(bval);
                	
                	boolean cmpvalue = strAval.equals(strBval);
                    boolean cmpval = false;
                    if(equal){
                        cmpval = cmpvalue;
                    }
                    else{
                        cmpval = !cmpvalue;
                    }
                    return new Boolean(cmpval);
                }
        }
        }
        
        // For calculated values, compare as numbers when both sides are numeric
        {
        	// If either side's node has a calc type above 0 and both values convert to non-NaN
        	// doubles, both are replaced by Doubles. The Double branch below then compares them
        	// with tolerance, so a calculated "3" against BigDecimal 3 matches whenever toNumeric
        	// reads both as 3.0.
        	int acalcType = getCalcType(a,model,evalContext);
        	int bcalcType = getCalcType(b,model,evalContext);
        	
        	if(acalcType>0 || bcalcType>0){
        		PrintStream out = System.out;
        		out.println("XPathEqExpr: Calc Type: "+acalcType+";"+bcalcType);
        		
            	Double aDVal = XPathFuncExpr.toNumeric(aval);
            	Double bDVal = XPathFuncExpr.toNumeric(bval);
            	if(!aDVal.isNaN() && !bDVal.isNaN()){            		
               	 	aval = aDVal;
               	 	bval = bDVal;            		
            	}  
            	out.println("XPathEqExpr: Calc Type: "+(aval == null ? null : aval.getClass().getName())+";"+(bval == null ? null : bval.getClass().getName()));
            	out.println("XPathEqExpr: Calc Type: "+aval+";"+bval);
        	}
        }
       
        // check if aval and bval are vectors
        if (aval instanceof Vector || bval instanceof Vector) {
          	System.out.println("XPathEqExpr: XPathTypeMismatchException");
          	return Boolean.FALSE;
        }
        
        
        boolean cmpval = false;
        // Boolean takes precedence: if either side is a Boolean, the other side is converted with
        // toBoolean and the two truth values are compared.
        if (aval instanceof Boolean || bval instanceof Boolean) {
            if (!(aval instanceof Boolean)) { aval = XPathFuncExpr.toBoolean(aval); }
            if (!(bval instanceof Boolean)) { bval = XPathFuncExpr.toBoolean(bval); }
            
            boolean cmpvalue = ((Boolean)aval).booleanValue() == ((Boolean)bval).booleanValue();
            if (equal) {
                cmpval = cmpvalue;
            } else {
                cmpval= !cmpvalue;
            }
           
        } else if (aval instanceof Double || bval instanceof Double) {
            if (!(aval instanceof Double)) { aval = XPathFuncExpr.toNumeric(aval); }
            if (!(bval instanceof Double)) { bval = XPathFuncExpr.toNumeric(bval); }
            
            boolean cmpvalue = Math.abs(((Double)aval) - ((Double)bval)) < 1.0E-12;
            cmpvalue = !cmpvalue ? false : true;
                   
            if (equal) {
                cmpval = cmpvalue;
            } else {
                cmpval= !cmpvalue;
            }          
        } else if (aval instanceof DateTime || bval instanceof DateTime) {
            // round the DateTime of b unless a is a time question or a DateTime itself
            int questiontype = getQuestionType(a,model,evalContext);
        	boolean acondition = (questiontype!=5) && !(aval instanceof DateTime) && (bval instanceof DateTime);
        	Object aa = aval;
        	Object bb = bval;
        	if (acondition){            	
            		bb = DateUtils.roundDate((DateTime)bval);
            		aa = aval;
            }
            
            Double aDVal = XPathFuncExpr.toNumeric(aa);
            Double bDVal = XPathFuncExpr.toNumeric(bb);
            
            boolean cmpvalue = Math.abs(aDVal - bDVal) < 1.0E-12;
            cmpvalue = !cmpvalue ? false : true;
            if (equal) {
                cmpval = cmpvalue;
            } else {
               	cmpval= !cmpvalue;            	
            }
        } else if (aval instanceof BigDecimal || bval instanceof BigDecimal){
        	// BigDecimal values are compared as doubles, so scale is ignored: 1.10 and 1.1 are
        	// equal here, unlike with BigDecimal.equals.
        	Double aDVal = XPathFuncExpr.toNumeric(aval);
        	Double bDVal = XPathFuncExpr.toNumeric(bval);
        	double aval_ = aDVal.doubleValue();
        	double bval_ = bDVal.doubleValue();
        	
       	 	boolean cmpvalue = Math.abs(aval_ - bval_) < 1.0E-12;
       	 	if (equal) {
                cmpval = cmpvalue;
            } else {
               	cmpval= !cmpvalue;            	
            }
       	 	
        } else { //else, all types are Strings by definition
               // String comparison is exact and case-sensitive on each side's
               // XPathFuncExpr.toString form.
               cmpval = XPathFuncExpr.toString(aval).equals(XPathFuncExpr.toString(bval));
               if(!equal){
                  cmpval = !cmpval;
               }
        }

        return new Boolean(cmpval);
    }
    
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
    	// Reads the flag before the operands, matching writeExternal.
    	equal = in.readBoolean();
        super.readExternal(in, ec);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
    	out.writeBoolean(equal);
        super.writeExternal(out);
    }

	public String toString() {
		return super.toString(equal ? "==" : "!=");
	}
}
