/*
 * Evaluates its expression to a raw value, converts that value with wrapData into an IAnswerData
 * chosen by the target node's dataType, stores it through FormDef.setAnswer, and then records
 * itself as the node's triggerable. wrapData maps empty strings, NaN and null to a null answer,
 * passes existing IAnswerData through, and throws a RuntimeException for any type it does not
 * handle. canCascade returns true, so results from this trigger may set off further triggers.
 */
package org.elrovex.core.model.condition;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.BooleanData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * 
 * A Trigger-able representing the execution of the contained expression, and
 * the insertion of the result into the target ref.
 * 
 * It's basically an assignment operation, taking the form of a function: target
 * = expr
 * 
 */
public class Recalculate extends Triggerable {

	public Recalculate() {
		// for externalization
	}

	public Recalculate(IConditionExpr expr, TreeReference contextRef) {
		super(expr, contextRef);
	}

	/**
	 * The target goes to the superclass constructor in the context position, and contextRef is
	 * added as an extra target.
	 */
	public Recalculate(IConditionExpr expr, TreeReference contextRef, TreeReference target) {
		super(expr, target);
		this.addTarget(contextRef);
	}

	private static IAnswerData wrapData(Object val, int TYPE) {
		IAnswerData val2;
		if ((val instanceof String && ((String) val).length() == 0)
				|| (val instanceof Double && ((Double) val).isNaN())
				|| val == null) {
			val2 = null;
		} else if (val instanceof IAnswerData) {
			// already be the proper form -- no change needed
			val2 = (IAnswerData) val;
		} else {
			boolean isWhole = false;
			// TYPE 9 or a Boolean value yields BooleanData: a Double is true when its magnitude
			// exceeds 1.0E-12, and any String reaching here is non-empty, so even "false" gives
			// true; other types throw.
			if (9 == TYPE || val instanceof Boolean) {
				boolean b;
				if (val instanceof Boolean) {
					b = ((Boolean) val).booleanValue();
				} else if (val instanceof Double) {
					double d = ((Double) val).doubleValue();
					b = Math.abs(d) > 1.0E-12 && !Double.isNaN(d);
				} else if (val instanceof String) {
					b = ((String) val).length() > 0;
				} else {
					throw new RuntimeException(
							"unrecognized data representation while trying to convert to BOOLEAN");
				}
				val2 = new BooleanData(b);
			} else if (val instanceof Double) {
				double d = ((Double) val).doubleValue();
				// A value counts as whole when it is within 1.0E-9 of its int cast: 3.0 becomes
				// LongData(3), while 2.5 becomes BigDecimalData unless TYPE is 2, where it is
				// truncated to LongData(2). TYPE 3 always gives BigDecimalData. Because the int
				// cast saturates, 5.0E9 is not whole and stays a BigDecimal.
				if (Math.abs(d - (int) d) < 1.0E-9D) {
					isWhole = true;
				}
				if (3 == TYPE) {
					BigDecimal dec = BigDecimal.valueOf(d);
					val2 = new BigDecimalData(dec);
				} else if (2 == TYPE || isWhole)
					val2 = new LongData((long) d);
				else {
					BigDecimal dec = BigDecimal.valueOf(d);
					val2 = new BigDecimalData(dec);
				}
			} else if (val instanceof BigDecimal) {
				BigDecimal bigDec = (BigDecimal) val;
				double d = bigDec.doubleValue();
				if (Math.abs(d - (int) d) < 1.0E-9D) {
					isWhole = true;
				}
				if (3 == TYPE) {
					val2 = new BigDecimalData(bigDec);
				} else if (2 == TYPE || isWhole)
					val2 = new LongData((long) d);
				else {
					val2 = new BigDecimalData(bigDec);
				}
			} else if (val instanceof String) {
				val2 = new StringData((String) val);
			} else if (val instanceof DateTime) {
				// A DateTime becomes DateData for TYPE 4, TimeData for TYPE 5 and DateTimeData
				// otherwise; a plain Date below always becomes DateData.
				if (4 == TYPE)
					val2 = new DateData((Date) val);
				else if (5 == TYPE)
					val2 = new TimeData((Date) val);
				else
					val2 = new DateTimeData((Date) val);
			} else if (val instanceof Date) {
				val2 = new DateData((Date) val);
			} else if (val instanceof Hashtable) {
				val2 = new StringData(val.toString());
            } else if (val instanceof TimeData) {
                val2 = (TimeData)val;
            } else if (val instanceof EmailReportData) {
                val2 = (EmailReportData)val;
            } else {
				throw new RuntimeException("unrecognized data type in 'calculate' expression: "+ val.getClass().getName());
            }
		}
		return val2;
	}

	@Override
	public void apply(TreeReference ref, Object result, FormInstance mainInstance, FormDef formDef) {
		// ref must resolve to a node here, as its dataType is read without a null check.
		IAnswerData val = wrapData(result, formDef.getInstance().resolveReference(ref).dataType);

		formDef.setAnswer(val, ref);

        TreeElement triggeredNode = formDef.getInstance().resolveReference(ref);

        System.out.println("apply ref:" + ref + ", expr:" + expr);

        if (triggeredNode != null) {
            // Links the node back to this Recalculate.
            triggeredNode.triggerable = this;
        }
	}

	@Override
	public boolean canCascade() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Recalculate) {
			Recalculate that = (Recalculate) o;
			return this == that || super.equals(that);
		} else
			return false;
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext ec) {
		// Returns the raw result rather than a boolean so that apply can type it through wrapData.
		return expr.evalRaw(model, ec);
	}
}
