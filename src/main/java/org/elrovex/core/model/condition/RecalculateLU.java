/*
 * Applies a lookup-driven value to a target node instead of wrapping the raw result. A node that
 * cannot be edited and already holds a value is left alone; an IAnswerData result is set directly;
 * otherwise LookupUtils is asked for a value that exists on the lookup. When none exists, the
 * node's oldValue field carries state between calls: a current value is saved there and cleared,
 * and a later call restores it only if the lookup then accepts it.
 */
package org.elrovex.core.model.condition;

import com.renvorio.doforms.android.utilities.LookupUtils;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Handler logic in case the expression trigger lookup.
 * RecalculateLU override the dependent element if new value is not on allow lookup table
 */
public class RecalculateLU extends Recalculate {

	public RecalculateLU() {
		// for externalization
	}

	public RecalculateLU(IConditionExpr expr, TreeReference contextRef) {
		super(expr, contextRef);
	}

	public RecalculateLU(IConditionExpr expr, TreeReference contextRef, TreeReference target) {
		super(expr, target);
		this.addTarget(contextRef);
	}

	@Override
	public void apply(TreeReference ref, Object result, FormInstance instance, FormDef formDef) {
		//The current value for destination
		TreeElement nodeDes = instance.resolveReference(ref);
		if (nodeDes != null && !nodeDes.isAllowEdit() && nodeDes.getValue() != null) {
			System.out.println("apply ref:" + ref + ", NOT ALLOW EDIT AND VALUE IS NOT NULL. DO NOT SET VALUE");
			return;
		} else {
			System.out.println("apply ref:" + ref + ", ALLOW EDIT OR VALUE IS NULL. SET VALUE");

			if (result instanceof IAnswerData) {
				System.out.println("apply ref:" + ref + " set result :" + result);
				formDef.setValue((IAnswerData) result, ref);
			} else {
				// A value found on the lookup wins over the expression result, which is not used
				// on this path.
				IAnswerData val = LookupUtils.getValueExistOnLookup(instance.getRoot().model.formDef.appContext, instance.getRoot().model, ref);
				if (val != null) {
					System.out.println("apply ref:" + ref + " RESET Destination due to existed on LU " + val.getDisplayText());
					// 129: lookup state flag
					instance.resolveReference(ref).setState(129);
					formDef.setValue(val, ref);
				} else {
					TreeElement node = instance.resolveReference(ref);
					// On a finished model an existing value is kept untouched.
					if (node != null && node.getValue() != null && instance.getRoot().model.isFinished) {
						System.out.println("apply do nothing due to initialize:" + ref + ", result :" + result +", node:" + node.getValue());
					} else if (node != null && node.oldValue != null) {
						// Set old value
						IAnswerData current = node.getValue();
						// The old value is put back on the node before the second lookup query, so
						// that query runs with it in place; if the lookup has nothing, the current
						// value is restored and oldValue is kept for a later try.
						node.setValue(node.oldValue);

						boolean canReset = false;
						IAnswerData valExistOnLU = LookupUtils.getValueExistOnLookup(instance.getRoot().model.formDef.appContext, instance.getRoot().model, ref);
						if (valExistOnLU != null) {
							System.out.println("apply ref:" + ref + " Reset old value due to existed on LU: " + node.oldValue);
							canReset = true;
						}
						if (canReset) {
							node.oldValue = null;
						} else {
							System.out.println("apply ref:" + ref + " Do no thing with back value: " + current);
							node.setValue(current);
						}
					} else if (node != null && node.getValue() != null) {
						System.out.println("apply ref:" + ref + ", set NULL for result :" + result +", node:" + node.getValue());
						// Saves the value before clearing it so the branch above can bring it back
						// later.
						node.oldValue = node.getValue();
						node.setState(1);
						formDef.setValue(null, ref);
						System.out.println("apply ref 2:" + ref + ", node:" + node.getValue());
					} else {
						System.out.println("apply ref:" + ref + ", NOT set NULL");
					}
				}
			}
		}
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext ec) {
		return expr.evalRaw(model, ec);
	}
}
