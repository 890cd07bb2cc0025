package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

/**
 * A relevant, required or readonly bind: an expression, and the actions done to the targets when
 * it is true and when it is false.
 */
public class Condition extends Triggerable {
    public static final int ACTION_NULL = 0;
    public static final int ACTION_SHOW = 1;
    public static final int ACTION_HIDE = 2;
    public static final int ACTION_ENABLE = 3;
    public static final int ACTION_DISABLE = 4;
    public static final int ACTION_LOCK = 5;
    public static final int ACTION_UNLOCK = 6;
    public static final int ACTION_REQUIRE = 7;
    public static final int ACTION_DONT_REQUIRE = 8;

    public int trueAction;
    public int falseAction;

    /**
     * Serialization Only!
     */
    public Condition() {
    }

    public Condition(IConditionExpr expr, int trueAction, int falseAction, TreeReference contextRef) {
        super(expr, contextRef);
        this.trueAction = trueAction;
        this.falseAction = falseAction;
    }

    public Condition(IConditionExpr expr, int trueAction, int falseAction, TreeReference contextRef, TreeReference target) {
        this(expr, trueAction, falseAction, contextRef);
        addTarget(target);
    }

    public static String getActionString(int action) {
        switch (action) {
            case ACTION_SHOW:
                return "show";
            case ACTION_HIDE:
                return "hide";
            case ACTION_ENABLE:
                return "enable";
            case ACTION_DISABLE:
                return "disable";
            case ACTION_LOCK:
                return "lock";
            case ACTION_UNLOCK:
                return "unlock";
            case ACTION_REQUIRE:
                return "require";
            case ACTION_DONT_REQUIRE:
                return "dont-require";
            default:
                return "null";
        }
    }

    @Override
    public Object eval(FormInstance model, EvaluationContext ec) {
        return Boolean.valueOf(expr.eval(model, ec));
    }

    public boolean evalBool(FormInstance model, EvaluationContext ec) {
        return ((Boolean) eval(model, ec)).booleanValue();
    }

    @Override
    public void apply(TreeReference ref, Object rawResult, FormInstance model, FormDef f) {
        boolean result = ((Boolean) rawResult).booleanValue();
        performAction(model.resolveReference(ref), result ? trueAction : falseAction);
    }

    private void performAction(TreeElement node, int action) {
        if (node == null) {
            return;
        }
        switch (action) {
            case ACTION_SHOW:
                node.setRelevant(true);
                break;
            case ACTION_HIDE:
                node.setRelevant(false);
                break;
            case ACTION_ENABLE:
            case ACTION_UNLOCK:
                node.setEnabled(true);
                break;
            case ACTION_DISABLE:
            case ACTION_LOCK:
                node.setEnabled(false);
                break;
            case ACTION_REQUIRE:
                node.setRequired(true);
                break;
            case ACTION_DONT_REQUIRE:
                node.setRequired(false);
                break;
            default:
                break;
        }
    }

    /** Relevance and read-only state pass to the children, so other conditions may depend on them. */
    @Override
    public boolean canCascade() {
        return trueAction == ACTION_SHOW || trueAction == ACTION_HIDE;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Condition) {
            Condition c = (Condition) o;
            return this == c || (trueAction == c.trueAction && falseAction == c.falseAction && super.equals(c));
        }
        return false;
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
        super.readExternal(in, ec);
        trueAction = in.readInt();
        falseAction = in.readInt();
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        super.writeExternal(out);
        out.writeInt(trueAction);
        out.writeInt(falseAction);
    }
}
