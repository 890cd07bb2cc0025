package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.instance.FormInstance;

import externalizable.DeserializationException;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * Conditional expressions are used in FormDefs to automatically compute values
 * (calculate/bind expressions), determine whether to show/hide an element
 * (relevant), etc. These expressions decide the behavior and appearance of the
 * form.
 * 
 * This interface should be implemented for each unique formalism that an
 * expression can take.
 */
public interface IConditionExpr extends Externalizable {
	/**
	 * Evaluate an expression to bool result.
	 */
	public abstract boolean eval(FormInstance model, EvaluationContext evalCtx);

	/**
	 * Returns the expression result without coercing it to a boolean; Recalculate wraps this value
	 * to match the target node's data type.
	 */
	public abstract Object evalRaw(FormInstance model,
			EvaluationContext evalCtx);

	public abstract Vector evalNodeset(FormInstance model,
			EvaluationContext context);

	public abstract String evalReadable(FormInstance model,
			EvaluationContext context);

	public abstract Vector getTriggers();

	/**
	 * Implementations must read fields back in exactly the order writeExternal writes them.
	 */
	@Override
	public abstract void readExternal(DataInputStream in, ExternalizationContext extContext) throws IOException,
			DeserializationException;

	@Override
	public abstract void writeExternal(DataOutputStream out) throws IOException;
}
