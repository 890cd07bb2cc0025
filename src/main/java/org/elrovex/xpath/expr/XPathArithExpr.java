/*
 * Evaluates binary XPath arithmetic: add, subtract, multiply, divide, modulo and power. A separate
 * path is taken when either side is a date value or a path to a question of data type 4, 5 or 6.
 * That path goes through calcDate, which normalizes both values and then either takes two dates'
 * difference in hours or shifts a date by a number of hours. Plain operands are converted with
 * XPathFuncExpr.toNumeric, computed as BigDecimal and returned as a Double. The operator code is
 * serialized ahead of the operands, so readExternal and writeExternal must keep that order.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

public class XPathArithExpr extends XPathBinaryOpExpr {
	public static final int ADD = 0;
	public static final int SUBTRACT = 1;
	public static final int MULTIPLY = 2;
	public static final int DIVIDE = 3;
	public static final int MODULO = 4;
	public static final int POW = 5;
	
	/**
	 * Holds one of the six constants above; it is written and read as an int by the
	 * externalization methods.
	 */
	public int op;
	
	public XPathArithExpr() {
		//for deserialization
	}
	
	public XPathArithExpr(int op, XPathExpression a, XPathExpression b) {
		super(a, b);
		this.op = op;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof XPathArithExpr) {
			XPathArithExpr x = (XPathArithExpr)o;
			return super.equals(o) && op == x.op;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @return the data type of the node that expr refers to, or -1 if expr is no path or the node does not exist
	 */
    private static int getQuestionType (XPathExpression expr, FormInstance fi, EvaluationContext ec) {
		// The path is contextualized against the evaluation context before resolving, so a
		// relative path finds the node under the context reference.
		if (expr instanceof XPathPathExpr) {
			TreeReference ref = ((XPathPathExpr)expr).getReference();
			ref= ref.contextualize(ec.getContextRef());
			TreeElement node = fi.resolveReference(ref);
			if (node != null) return node.dataType;
		}
		
		return -1;
	}

    private static boolean isDateQuestion (XPathExpression expr, FormInstance fi, EvaluationContext ec) {
		int type = getQuestionType(expr, fi, ec);
        return type == 4
				|| type == 6
                || type == 5;
	}

    private static boolean isDate(Object x) {

        return x instanceof DateTime || x instanceof Date;

    }

    /**
     * BigDecimal, Double and Integer count as numbers; any other non-String type, such as Long,
     * does not. A String counts only when every character is a digit, '-' or '.', and
     * Double.parseDouble accepts it. So "12.5" passes, while "1e3" and blank strings fail.
     */
    private static boolean isNumber(Object x) {
    	System.out.println("isNumber: = " + x.getClass().getName());
        if (x instanceof BigDecimal) return true;
        if (x instanceof Double) return true;
        if (x instanceof Integer) return true;
        if (x instanceof String) {
            String numStr = ((String) x);

            if (numStr.trim().equals("")) {
                return false;
            }

            try {
                numStr = numStr.trim();
                for (int c = 0; c < numStr.length(); c++) {
                    char detectedEntry = numStr.charAt(c);
                    if (detectedEntry == '-') {
                        continue;
                    }
                    if (detectedEntry == '.') {
                        continue;
                    }
                    if (detectedEntry > 47 && detectedEntry < 58) {
                        continue;
                    }
                    return false;
                }
                Double.parseDouble(numStr);
            } catch (NumberFormatException nfe) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static Object dateAdd(Date d, double deltaHours, boolean isTimeCalc, boolean isDateCalc) {
        System.out.println("dateAdd:d = " + d + " ;deltaHours = " + deltaHours + ", isTimeCalc:" + isTimeCalc+", isDateCalc:" + isDateCalc);
        // Converts hours to milliseconds and truncates the fraction; for example, 1.5 hours adds
        // 5,400,000 ms.
        long t = (long) (d.getTime() + deltaHours * 60 * 60 * 1000);
        Date ret = new DateTime(t);
        // Type-5 operands get the result wrapped as TimeData, type-4 operands as DateData, and
        // otherwise the DateTime itself is returned.
        if (isTimeCalc) return new TimeData(ret);
        if (isDateCalc) return new DateData(new Date(ret.getTime()));
        return ret;
    }

    /**
     * Both times are cut to whole seconds. The millisecond difference (a sum for any op other than
     * SUBTRACT) is divided by 3,600,000 to give hours; for example, two times 90 minutes apart
     * give 1.5.
     */
    private Object dateDiff(Date d1, Date d2) {
        System.out.println("dateDiff:d1 = " + d1 + " , " + d1.getTime() + " ;d2 = " + d2 + " , " + d2.getTime());
    	BigDecimal result;
        MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
    	
        Calendar cal1 = Calendar.getInstance();cal1.setTime(d1);
        cal1.set(Calendar.MILLISECOND, 0);
        Calendar cal2 = Calendar.getInstance();cal2.setTime(d2);
        cal2.set(Calendar.MILLISECOND, 0);
		long fArg = 0;
		if (op == SUBTRACT)
		{
			fArg = cal1.getTimeInMillis() - cal2.getTimeInMillis();
		}
		else
		{
			fArg = cal1.getTimeInMillis() + cal2.getTimeInMillis();
		}
		BigDecimal mulArg = BigDecimal.valueOf((double) fArg);
		BigDecimal divArg = BigDecimal.valueOf(3.6E06);
        result = mulArg.divide(divArg, mc);
        System.out.println("dateDiff:result = " + result.doubleValue());
		return result.doubleValue();

    }

    private Object calcDate(FormInstance fi, EvaluationContext ec) {
        boolean isTimeCalc = false;
        boolean isDateCalc = false;
        Object aval = a.eval(fi,  ec);
		Object bval = b.eval(fi,  ec);
		if (AppConstants.isOffline) {
			System.out.println("calcDate: objA: " + aval.getClass().getName() + ", objB: " + bval.getClass().getName());
			System.out.println("calcDate: objA: " + aval + ", objB: " + bval);
		}

		// two time questions: compare the times on the same day
		if (aval instanceof Date && getQuestionType(a, fi, ec) == 5 && bval instanceof Date && getQuestionType(b, fi, ec) == 5) {
			Date d1 = ((Date)aval);
			// A value that is not at midnight is moved onto one fixed day, so only its time of day
			// takes part. Date.setYear counts from 1900, and the year is adjusted by
			// DateUtils.YEARSHIFT.
			if (!DateUtils.isMidnight(d1)) {
				d1.setYear(1970 - DateUtils.YEARSHIFT);
				d1.setMonth(0);
				d1.setDate(1);
			}

			Date d2 = ((Date)bval);
			if (!DateUtils.isMidnight(d2)) {
				d2.setYear(1970 - DateUtils.YEARSHIFT);
				d2.setMonth(0);
				d2.setDate(1);
			}
		} else {
            // These flags record whether a type-5 or type-4 question took part; dateAdd uses them
            // to choose the result type.
            isTimeCalc = (aval instanceof Date
                    && getQuestionType(a, fi, ec) == 5)
                    || (bval instanceof Date
                    && getQuestionType(b, fi, ec) == 5);

            isDateCalc = (aval instanceof Date
                    && getQuestionType(a, fi, ec) == 4)
                    || (bval instanceof Date
                    && getQuestionType(b, fi, ec) == 4);
            if (aval instanceof Date
                    && getQuestionType(a, fi, ec) == 4) {

                // A type-4 value is rebuilt from its year, month and day at local midnight, which
                // drops any time part.
                aval = new Date(((Date)aval).getYear(), ((Date)aval).getMonth(), ((Date)aval).getDate());
            }
            if (aval instanceof DateTime) {
                // DateTime values are turned into plain Dates, so the later tests and arithmetic
                // treat both kinds alike.
                aval = new Date(((DateTime)aval).getTime());
            }
            if (bval instanceof Date
                    && getQuestionType(b, fi, ec) == 4) {
                bval = new Date(((Date)bval).getYear(), ((Date)bval).getMonth(), ((Date)bval).getDate());
            }
            if (bval instanceof DateTime) {
                bval = new Date(((DateTime)bval).getTime());
            }
        }

		if (AppConstants.isOffline) System.out.println("calcDate: objA 2: "+aval+", objB 2: "+bval);
		// Two dates give their difference in hours. A date with a number moves the date by that
		// many hours, whichever side the number is on; for example, date - 24 goes back one day.
		// Any other pairing returns an empty string.
		if (isDate(aval) && isDate(bval)) {

			if (AppConstants.isOffline) System.out.println("datetime " + op + " datetime");

			Date d1 = (Date) aval;
			Date d2 = (Date) bval;
            return dateDiff(d1, d2);

		} else if (isDate(aval) && isNumber(bval)) {

			if (AppConstants.isOffline) System.out.println("datetime " + op + " constant");

			Date d = (Date) aval;
            double f = XPathFuncExpr.toNumeric(bval);
            return dateAdd(d, (op == SUBTRACT ? -1 * f : f), isTimeCalc, isDateCalc);

		} else if (isDate(bval) && isNumber(aval)) {

			if (AppConstants.isOffline) System.out.println("constant " + op + " datetime");

			Date d = (Date) bval;
            double f = XPathFuncExpr.toNumeric(aval);
            return dateAdd(d, (op == SUBTRACT ? -1 * f : f),isTimeCalc, isDateCalc);

		}
		return "";
    }
	
	@Override
	public Object eval(FormInstance fi, EvaluationContext ec) {
        // The date test comes before any numeric handling. If either operand is a date value, or a
        // path to a question of type 4, 5 or 6, calcDate decides the result.
        Object aval = a.eval(fi,  ec);
		Object bval = b.eval(fi,  ec);
		Double aNum = XPathFuncExpr.toNumeric(aval);
		Double bNum = XPathFuncExpr.toNumeric(bval);
		if (isDate(aval) || isDateQuestion(a, fi, ec) ||
                isDate(bval) || isDateQuestion(b, fi, ec)) {
			return calcDate(fi, ec);
		}

		// With ADD or SUBTRACT, an empty value counts as nothing. For example, an empty value
		// minus 5 gives -5, and 5 minus an empty value gives 5. When both are NaN, the result is NaN.
		if (Double.isNaN(aNum) || Double.isNaN(bNum)) {
			// adding or subtracting an empty value yields the other operand
			if (op == ADD || op == SUBTRACT) {
				if (!Double.isNaN(aNum)) {
                    System.out.println("aval +/- "+"NaN" + " = " + aNum);
                    return aNum;
                }
				else {
                    System.out.println("NaN" + " +/- bval = " + bNum);
                    return op == SUBTRACT ? -bNum : bNum;
                }				
			}
			// For any other operator, a NaN operand makes the result NaN.
			return new Double(Double.NaN);
		}

		// Division works to 50 significant digits, rounded half-even. BigDecimal.valueOf keeps
		// each Double's shortest decimal form, so 0.1 + 0.2 returns 0.3 rather than
		// 0.30000000000000004.
		MathContext mc = new MathContext(50, RoundingMode.HALF_EVEN);
		
		BigDecimal aBig = BigDecimal.valueOf(aNum);
		BigDecimal bBig = BigDecimal.valueOf(bNum);
			
		BigDecimal result;
        String p = null;

		switch (op) {
        case ADD:
            p = "+";
            result = aBig.add(bBig);
            break;
        case SUBTRACT:
            p = "-";
            result = aBig.subtract(bBig);
            break;
        case MULTIPLY:
            p = "*";
            result = aBig.multiply(bBig);
            break;
        case DIVIDE:
            p = "/";

            // Division by zero returns NaN instead of letting BigDecimal throw
            // ArithmeticException.
            if (bBig.doubleValue() == 0) {
                return new Double(Double.NaN);
            }

            // Strip any trailing zeros from the original numbers
            BigDecimal stOp = (bBig.signum() == 0 ?
                    new BigDecimal(BigInteger.ZERO, 0) :
			bBig.stripTrailingZeros());

            BigDecimal stA = (aBig.signum() == 0 ?
                    new BigDecimal(BigInteger.ZERO, 0) :
			aBig.stripTrailingZeros());

            // the scale is computed but not used for the division
            int scale = Math.max(stOp.scale(), stA.scale());
            // For example, 10 / 3 becomes 3.333… to 50 digits before it is narrowed to a Double.
            result = aBig.divide(bBig, mc);
            break;
        case MODULO:
            p = "%";
            // Modulo by zero also returns NaN rather than throwing.
            if (bBig.doubleValue() == 0) {
                return new Double(Double.NaN);
            }
            // The remainder takes the sign of the dividend, so -7 % 3 gives -1.
            result = aBig.remainder(bBig);
            break;
        case POW:
            p = "^";
            if ((aval instanceof String && StringUtils.isNullOrEmpty((String)aval)) || ((bval instanceof String && StringUtils.isNullOrEmpty((String)bval)))
			) {
				System.out.println("eval a^b return 0 due to a or b empty");
                return new Double(0);
            }
            // The power is computed in double precision. A NaN or infinite result, for example
            // (-8)^0.5, is returned as it is.
            double pow = Math.pow(aBig.doubleValue(), bBig.doubleValue());
            if (Double.isNaN(pow) || Double.isInfinite(pow)) {
                return new Double(pow);
            }
            result = BigDecimal.valueOf(pow);
            break;
        default:
            result = null;
        }
		if(AppConstants.isOffline) System.out.println(aBig.doubleValue() + " " + p + " " + bBig.doubleValue() + " = "
				+ result.doubleValue());
		return result.doubleValue();		
	}
	
	@Override
	public String toString () {
		// Maps op to its symbol and lets the parent class format the operands around it.
		String sop;
		switch (op) {
		case ADD: sop = "+"; break;
		case SUBTRACT: sop = "-"; break;
		case MULTIPLY: sop = "*"; break;
		case DIVIDE: sop = "/"; break;
		case MODULO: sop = "%"; break;
		case POW: sop = "^"; break;
		default: sop = null;
		}
		
		return super.toString(sop);
	}

    @Override
	public void readExternal (DataInputStream dis, ExternalizationContext context)
			throws IOException, DeserializationException {
		// Reads op before the operands, in the same order writeExternal writes them.
		op = externalizable.ExtUtil.readInt(dis);
		super.readExternal(dis, context);
	}

    @Override
	public void writeExternal (DataOutputStream dos) throws IOException {
		externalizable.ExtUtil.writeNumeric(dos, op);
		super.writeExternal(dos);
	}
}
