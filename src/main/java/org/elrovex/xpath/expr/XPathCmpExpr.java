/*
 * Evaluates the relational operators <, >, <= and >= between two subexpressions, first turning
 * date, time and string operands into forms that can be compared, then falling back to numeric
 * comparison. eval evaluates both sides once and looks up the data type of any side that is a path
 * into the form instance. It adjusts Date values according to the other side's type. It then
 * parses strings into DateTime values and converts "H:MM" text to fractional hours for fields
 * flagged bShowAsHM. Date against DateTime is compared as instants; every other pair is compared
 * as doubles from XPathFuncExpr.toNumeric. The op code is serialized ahead of the operands.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

public class XPathCmpExpr extends XPathBinaryOpExpr {
	public static final int LT = 0;
	public static final int GT = 1;
	public static final int LTE = 2;
	public static final int GTE = 3;
	
    public int op;

    /* For externalization */
    public XPathCmpExpr() { }
    
    public XPathCmpExpr (int op, XPathExpression a, XPathExpression b) {
    	super(a, b);
    	this.op = op;
    }
    
    /**
     * Resolves a path operand, contextualized against evalContext's context reference, and returns
     * the node's dataType. Returns -1 when a is not a path or the reference resolves to no node,
     * and eval reads -1 as "type unknown".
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
    
    /**
     * Resolves a path operand the same way as getQuestionType but returns the node's bShowAsHM
     * flag; the result is false for non-path operands and for unresolved references.
     */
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
    /**
     * Tries DateUtils.parseDateTimeN, then four SimpleDateFormat patterns in a fixed order. Each
     * step runs only while no date has been found, and parse exceptions are swallowed so the next
     * pattern gets its turn. Returns null when nothing matches.
     */
    private Date parseDateTime(String sValue){
    	Date aValueDate = DateUtils.parseDateTimeN(sValue);
		if(aValueDate == null){
			try{
				aValueDate = new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(sValue);
				if(aValueDate != null){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");    		
					aValueDate = simpleDateFormat.parse(simpleDateFormat.format(aValueDate));
				}
			}
			catch(Exception e){
				
			}
		}
		
		if(aValueDate == null){
			try{
				// Retries with the hh hour field, and is reached only when the HH pattern did not
				// produce a date.
				aValueDate = new SimpleDateFormat("MM/dd/yy hh:mm:ss").parse(sValue);
				if(aValueDate != null){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");    		
					aValueDate = simpleDateFormat.parse(simpleDateFormat.format(aValueDate));
				}
			}
			catch(Exception e){
				
			}
		}
		
		if(aValueDate == null){
			try{
				aValueDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(sValue);
			}
			catch(Exception e){
				
			}
		}
		
		if(aValueDate == null){
			try{
				aValueDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").parse(sValue);
			}
			catch(Exception e){
				
			}
		}
		
		return aValueDate;
    }
    
    public boolean equals (Object o) {
        return o instanceof XPathCmpExpr && super.equals(o) && op == (((XPathCmpExpr)o).op);
    }

	// On numerals + booleans, follows ToPrimitive() + the EC(boolean) standard
	// comparison algorithm of XPath 1.0, to the extent that our internal representation
	// allows. 
    public Object eval (FormInstance model, EvaluationContext evalContext) {
    	// Both operands are evaluated exactly once; later steps only replace aval and bval with
    	// converted values.
    	Object aval = a.eval(model, evalContext);
        Object bval = b.eval(model, evalContext);
        
        // Trace of the operand classes and values, written to standard output on every evaluation.
        PrintStream out = System.out;
        out.println("XPathCmpExpr: XPathExpression a: " + a.getClass().getName());
        out.println("XPathCmpExpr: XPathExpression b: " + b.getClass().getName());
        if(aval != null){
        	out.println("XPathCmpExpr: XPathExpression a.eval: " + aval.getClass().getName());
        }
        out.println("XPathCmpExpr: XPathExpression a.eval: " + aval);
        if(bval != null){
        	out.println("XPathCmpExpr: XPathExpression b.eval: " + bval.getClass().getName());
        }
        out.println("XPathCmpExpr: XPathExpression b.eval: " + bval);
        
        
        // Get the question type of this expression
         int aquestiontype = getQuestionType(a,model,evalContext);
         int bquestiontype = getQuestionType(b,model,evalContext);
         out.println("XPathCmpExpr: aquestiontype: " + aquestiontype + " ; bquestiontype: " + bquestiontype);
         // Only b resolves to a typed node, so a's Date is adjusted to b's type. Type 4 rounds it
         // with DateUtils.roundDate. Type 5 copies b's day, month and year into a's Date object in
         // place, so the two values differ only in time of day.
         if(aquestiontype == -1){
             if(bquestiontype == 6){
                 if(aval instanceof DateTime){
                	 aval = (DateTime)aval;
                 }
             }
             else if(bquestiontype == 4){
                 if(aval instanceof Date){
                	 aval = DateUtils.roundDate((Date)aval);
                 }
             }
             else if(bquestiontype == 5){
              	   if (bval != null && !bval.equals("") && bval instanceof Date && aval instanceof Date) {
   		        		Date adate = (Date)aval;
   		                Date bdate = (Date)bval;
   		                adate.setDate(bdate.getDate());
   		                adate.setMonth(bdate.getMonth());
   		                adate.setYear(bdate.getYear());  
                 }
            }
         } else { 
              // Only a is typed: b's Date is rounded for type 4, or takes a's day, month and year
              // in place for type 5.
              if(bquestiontype == -1){
                  if(aquestiontype == 6){
                      if(bval instanceof DateTime){
                     	 bval = (DateTime)bval;
                      }
                  }
                  else if(aquestiontype == 4){
                      if(bval instanceof Date){
                     	 bval = DateUtils.roundDate((Date)bval);
                      }
                  }
                 else if(aquestiontype == 5){
               	   if (aval != null && !aval.equals("") && aval instanceof Date) {
                        if(bval instanceof Date){
        		        		Date adate = (Date)bval;
        		                Date bdate = (Date)aval;
        		                adate.setDate(bdate.getDate());
        		                adate.setMonth(bdate.getMonth());
        		                adate.setYear(bdate.getYear());  
                        }
                      }
                 }
              } else if(bquestiontype == 5 && aquestiontype==5) {
                if(aval instanceof Date && bval instanceof Date){
                    Date adate = (Date)bval;
                    Date bdate = (Date)aval;
                    adate.setDate(bdate.getDate());
                    adate.setMonth(bdate.getMonth());
                    adate.setYear(bdate.getYear());  
                }
              }
         }
        
        // Convert date/time strings to DateTime values
        if(aval instanceof String && bval instanceof String){
            // One shared "now" means that "today" on both sides yields the same instant.
            Date now = new Date();
            if (aval != null && aval.toString().equals("today")) {
            	aval = new DateTime(now.getTime());
            }
            else{
            	Date aValueDate = parseDateTime(aval.toString());  
                out.println("XPathCmpExpr: aValueDate= " + aValueDate);
                if(aValueDate!=null){      
                	aval = new DateTime(aValueDate.getTime());
                }    
            }
        
            if (bval != null && bval.toString().equals("today")) {
            	bval = new DateTime(now.getTime());
            }
            else{
            	Date bValueDate = parseDateTime(bval.toString());
                out.println("XPathCmpExpr: bValueDate= " + bValueDate);
                if(bValueDate!=null){
                	bval = new DateTime(bValueDate.getTime());
                } 
            }
        }else if(aval instanceof String ){
            if(bval instanceof DateTime){
                Date aValueDate = DateUtils.parseDateTimeN(aval.toString()); 
                if(aValueDate!=null){
                	aval = new DateTime(aValueDate.getTime());
                }
            }else if(bval instanceof Date){
                Date aValueDate = DateUtils.parseDateTimeN(aval.toString());     
                if(aValueDate!=null){
                	aval = aValueDate;
                }       
            }
        }else if(bval instanceof String ){        
            if(aval instanceof DateTime){
                Date bValueDate = DateUtils.parseDateTimeN(bval.toString()); 
                if(bValueDate!=null){
                	bval = new DateTime(bValueDate.getTime());
                }
            }else if(aval instanceof Date){
                Date bValueDate = DateUtils.parseDateTimeN(bval.toString()); 
                if(bValueDate!=null){
                	bval = bValueDate;
                }
            }
            //TODO: what if HH:MM
            else if(isShowAsHM(a,model,evalContext)){
            	Double bnumeric = XPathFuncExpr.toNumeric(bval);
            	out.println("XPathCmpExpr: isShowAsHM: TRUE ");
            	// Only text that toNumeric cannot read is split on ":". For example, "09:40" gives
            	// 9 + 40/60 ≈ 9.667. Text without a colon, or parts that fail to parse, leave 0,
            	// so bval becomes BigDecimal 0.
            	if(bnumeric.isNaN()){ 
            		String aVal = XPathFuncExpr.toString(bval);
            		double aDValue=0;
            		try{ //Incase of error we got NaN, now we must convert. e.g. 09:40
            			if(!StringUtils.isNullOrEmpty(aVal)){
            				String[] aa = aVal.split(":");
            				if(aa.length>1){
            					Double hour = Double.parseDouble(aa[0]);
            					Double min =  Double.parseDouble(aa[1]) ;
            					aDValue = hour + (min/60);
            				}
            			}
            		}
            		catch(Exception e){
            			
            		}
            		bval = new BigDecimal(aDValue);
            	}
            }
        }
        
        // Compares instants through the DateTime's getTime. The local names are swapped here: bb
        // holds a and aa holds b, so LT asks whether a is before b.
        if (aval instanceof Date && bval instanceof DateTime) {
        	Date aa = new java.util.Date(((DateTime)bval).getTime());
        	Date bb = (Date)aval;
	    	int cmp = op;
	        boolean cmpVal = false;
	        switch (cmp) {
	        case LT: cmpVal = bb.before(aa);  break;
	        case GT: cmpVal = bb.after(aa);   break;
	        case LTE: cmpVal = bb.compareTo(aa) <= 0;   break;
	        case GTE: cmpVal = bb.compareTo(aa) >= 0;   break;
	        }
	        return new Boolean(cmpVal);
        }
        else if (bval instanceof Date && aval instanceof DateTime) {
        	Date aa = new java.util.Date(((DateTime)aval).getTime());
        	Date bb = (Date)bval;
	    	int cmp = op;
	        boolean cmpVal = false;
	        switch (cmp) {
	        case LT: cmpVal = aa.before(bb);  break;
	        case GT: cmpVal = aa.after(bb);   break;
	        case LTE: cmpVal = aa.compareTo(bb) <= 0;   break;
	        case GTE: cmpVal = aa.compareTo(bb) >= 0;   break;
	        }
	        return new Boolean(cmpVal);
	    }
        // Every remaining pair is compared as doubles. Under Java rules any comparison involving
        // NaN is false, so a value that toNumeric cannot read makes all four operators return
        // false.
        Double aDVal = XPathFuncExpr.toNumeric(aval);
        Double bDVal = XPathFuncExpr.toNumeric(bval);
        double aval_ = aDVal.doubleValue();
        double bval_ = bDVal.doubleValue();
        
        System.out.println("XPathCmpExpr: toNumeric: aval = " + aval_+ " ; bval= " + bval_);
        
        int cmp = op;
        boolean cmpVal = false;
        switch (cmp) {
        case LT: cmpVal = aval_ < bval_;  break;
        case GT: cmpVal = aval_ > bval_;   break;
        case LTE: cmpVal = aval_ <= bval_;   break;
        case GTE: cmpVal = aval_ >= bval_;   break;
        }
        return new Boolean(cmpVal);
    }
    
    public String toString () {
    	String opName;
    	switch (op) {
    	case LT: opName = "<"; break;
    	case GT: opName = ">"; break;
    	case LTE: opName = "<="; break;
    	case GTE: opName = ">="; break;
    	default: opName = null; break; //shouldn't happen; throw something?
    	}
    	return super.toString(opName);
    }
    
    /**
     * Reads op before the operands, matching the order used by writeExternal.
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
