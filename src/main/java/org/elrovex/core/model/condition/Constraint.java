package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;
import externalizable.TaggedWrapper;

/**
 * A question's constraint: the expression an answer must satisfy, and the message shown when it
 * does not.
 */
public class Constraint implements Externalizable {
    public IConditionExpr constraint;
    public String constraintMsg;

    public Constraint() {
    }

    public Constraint(IConditionExpr constraint, String constraintMsg) {
        this.constraint = constraint;
        this.constraintMsg = constraintMsg;
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        constraint = (IConditionExpr) ExtUtil.read(in, new TaggedWrapper(), context);
        constraintMsg = ExtUtil.nullIfEmpty(in.readUTF());
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new TaggedWrapper(constraint));
        out.writeUTF(ExtUtil.emptyIfNull(constraintMsg));
    }
}
