package org.elrovex.core.model.condition;

import java.util.Vector;

/**
 * A custom XPath function registered with an EvaluationContext under its name.
 */
public interface IFunctionHandler {
    /** The name the function is called by in expressions. */
    String getName();

    /** The accepted argument lists, each a Class[]; arguments are converted to match one of them. */
    Vector getPrototypes();

    /** True if the arguments are passed as evaluated, without matching a prototype. */
    boolean rawArgs();

    /** True if the result can change between two evaluations with the same arguments. */
    boolean realTime();

    Object eval(Object[] args);
}
