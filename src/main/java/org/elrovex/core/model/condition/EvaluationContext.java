package org.elrovex.core.model.condition;

import java.util.Hashtable;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;

/**
 * What an expression is evaluated against, besides the instance: the context node (what relative
 * paths start from), the custom functions, and, while a constraint is checked, the candidate answer
 * that "." stands for.
 */
public class EvaluationContext {
    private TreeReference contextNode;
    private Hashtable<String, IFunctionHandler> functionHandlers;
    public boolean isConstraint;
    public IAnswerData candidateValue;

    public EvaluationContext() {
        contextNode = TreeReference.rootRef();
        functionHandlers = new Hashtable<String, IFunctionHandler>();
    }

    /** A context like base (sharing its functions) but at another context node. */
    public EvaluationContext(EvaluationContext base, TreeReference context) {
        this.functionHandlers = base.functionHandlers;
        this.contextNode = context;
        this.isConstraint = base.isConstraint;
        this.candidateValue = base.candidateValue;
    }

    public TreeReference getContextRef() {
        return contextNode;
    }

    public Hashtable<String, IFunctionHandler> getFunctionHandlers() {
        return functionHandlers;
    }

    public void addFunctionHandler(IFunctionHandler fh) {
        functionHandlers.put(fh.getName(), fh);
    }
}
