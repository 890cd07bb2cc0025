package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * A path to nodes of the instance tree: a list of node names, each with a multiplicity (which of the
 * same-named siblings it means), and a ref level: REF_ABSOLUTE for a path from the root, otherwise
 * the number of ".." steps to take from a context node before following the names.
 */
public class TreeReference implements Externalizable {
    public static final int DEFAULT_MULTIPLICITY = 0;
    /** any of the same-named siblings */
    public static final int INDEX_UNBOUND = -1;
    /** the repeat template */
    public static final int INDEX_TEMPLATE = -2;
    /** the name is an attribute of the previous step */
    public static final int INDEX_ATTRIBUTE = -4;
    public static final int REF_ABSOLUTE = -1;
    public static final String NAME_WILDCARD = "*";

    private int refLevel;
    private Vector<String> names = new Vector<String>();
    private Vector<Integer> multiplicity = new Vector<Integer>();
    /** the function that asked for this reference, when one did (e.g. "autoRunModify") */
    public String funcName;

    public TreeReference() {
    }

    public static TreeReference rootRef() {
        TreeReference ref = new TreeReference();
        ref.refLevel = REF_ABSOLUTE;
        return ref;
    }

    public static TreeReference selfRef() {
        return new TreeReference();
    }

    public void setRefLevel(int refLevel) {
        this.refLevel = refLevel;
    }

    public void incrementRefLevel() {
        if (!isAbsolute()) {
            refLevel++;
        }
    }

    public boolean isAbsolute() {
        return refLevel == REF_ABSOLUTE;
    }

    public int size() {
        return names.size();
    }

    public String getName(int level) {
        return names.elementAt(level);
    }

    public int getMultiplicity(int level) {
        return multiplicity.elementAt(level);
    }

    public void setMultiplicity(int level, int mult) {
        multiplicity.setElementAt(mult, level);
    }

    public String getNameLast() {
        return names.isEmpty() ? null : names.lastElement();
    }

    public int getMultLast() {
        return multiplicity.isEmpty() ? INDEX_UNBOUND : multiplicity.lastElement();
    }

    public void add(String name, int mult) {
        names.addElement(name);
        multiplicity.addElement(mult);
    }

    public void removeLastLevel() {
        if (!names.isEmpty()) {
            names.removeElementAt(names.size() - 1);
            multiplicity.removeElementAt(multiplicity.size() - 1);
        }
    }

    /** This reference with one more step. */
    public TreeReference extendRef(String name, int mult) {
        TreeReference ref = clone();
        ref.add(name, mult);
        return ref;
    }

    @Override
    public TreeReference clone() {
        TreeReference ref = new TreeReference();
        ref.refLevel = refLevel;
        ref.names.addAll(names);
        ref.multiplicity.addAll(multiplicity);
        ref.funcName = funcName;
        return ref;
    }

    /** The reference of the parent node, or null for the root. */
    public TreeReference getParentRef() {
        TreeReference ref = clone();
        if (ref.size() > 0) {
            ref.removeLastLevel();
            return ref;
        }
        if (ref.isAbsolute()) {
            return null;
        }
        ref.refLevel++;
        return ref;
    }

    /**
     * Puts this (relative) reference below parentRef: the ".." steps climb out of parentRef first.
     * Returns null when this reference is absolute or climbs above parentRef's root.
     */
    public TreeReference parent(TreeReference parentRef) {
        if (isAbsolute()) {
            return null;
        }
        TreeReference ref = parentRef.clone();
        for (int i = 0; i < refLevel; i++) {
            if (ref.size() == 0) {
                if (ref.isAbsolute()) {
                    return null;
                }
                ref.refLevel++;
            } else {
                ref.removeLastLevel();
            }
        }
        for (int i = 0; i < size(); i++) {
            ref.add(getName(i), getMultiplicity(i));
        }
        return ref;
    }

    /**
     * Makes this reference absolute by evaluating it from contextRef (absolute). Returns null when
     * it climbs above the root or when contextRef is itself relative.
     */
    public TreeReference anchor(TreeReference contextRef) {
        if (isAbsolute()) {
            return clone();
        }
        if (contextRef == null || !contextRef.isAbsolute()) {
            return null;
        }
        return parent(contextRef);
    }

    /**
     * Anchors this reference to contextRef, then takes contextRef's multiplicities for the leading
     * steps it shares with it where this reference leaves them unbound (so a path inside a repeat
     * means the same repeat instance as the context).
     */
    public TreeReference contextualize(TreeReference contextRef) {
        if (contextRef == null || !contextRef.isAbsolute()) {
            return clone();
        }
        TreeReference ref = anchor(contextRef);
        if (ref == null) {
            return null;
        }
        for (int i = 0; i < contextRef.size() && i < ref.size(); i++) {
            if (!contextRef.getName(i).equals(ref.getName(i))) {
                break;
            }
            if (ref.getMultiplicity(i) == INDEX_UNBOUND) {
                ref.setMultiplicity(i, contextRef.getMultiplicity(i));
            }
        }
        ref.funcName = funcName;
        return ref;
    }

    /** The same path with every step unbound: the reference of the question, not of an instance. */
    public TreeReference genericize() {
        TreeReference ref = clone();
        for (int i = 0; i < ref.size(); i++) {
            if (ref.getMultiplicity(i) != INDEX_ATTRIBUTE) {
                ref.setMultiplicity(i, INDEX_UNBOUND);
            }
        }
        return ref;
    }

    /** True if some step may match several nodes. */
    public boolean isAmbiguous() {
        for (int i = 0; i < size(); i++) {
            if (getMultiplicity(i) == INDEX_UNBOUND || NAME_WILDCARD.equals(getName(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if this reference is an ancestor of child (or the same node, when properParent is
     * false). An unbound step here matches any multiplicity in child.
     */
    public boolean isParentOf(TreeReference child, boolean properParent) {
        if (refLevel != child.refLevel || child.size() < size() + (properParent ? 1 : 0)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getName(i).equals(child.getName(i))) {
                return false;
            }
            int mult = getMultiplicity(i);
            if (mult != INDEX_UNBOUND && mult != child.getMultiplicity(i)) {
                return false;
            }
        }
        return true;
    }

    /** True if ref lies inside the nodes this reference names. */
    public boolean contains(TreeReference ref) {
        return isParentOf(ref, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeReference)) {
            return false;
        }
        TreeReference ref = (TreeReference) o;
        return refLevel == ref.refLevel && names.equals(ref.names) && multiplicity.equals(ref.multiplicity);
    }

    @Override
    public int hashCode() {
        return refLevel * 31 * 31 + names.hashCode() * 31 + multiplicity.hashCode();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * The path in XPath form; with predicates, a step after the first of its name shows its
     * 1-based position (/data/kid[2]/name).
     */
    public String toString(boolean includePredicates) {
        StringBuilder sb = new StringBuilder();
        if (isAbsolute()) {
            sb.append("/");
        } else {
            for (int i = 0; i < refLevel; i++) {
                sb.append("../");
            }
        }
        for (int i = 0; i < size(); i++) {
            String name = getName(i);
            int mult = getMultiplicity(i);
            if (mult == INDEX_ATTRIBUTE) {
                sb.append("@");
            }
            sb.append(name);
            if (includePredicates) {
                if (mult == INDEX_TEMPLATE) {
                    sb.append("[@template]");
                } else if (mult > 0) {
                    sb.append("[").append(mult + 1).append("]");
                }
            }
            if (i < size() - 1) {
                sb.append("/");
            }
        }
        if (sb.length() == 0) {
            sb.append(".");
        }
        return sb.toString();
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        refLevel = in.readInt();
        int size = ExtUtil.readInt(in);
        names = new Vector<String>();
        multiplicity = new Vector<Integer>();
        for (int i = 0; i < size; i++) {
            names.addElement(in.readUTF());
            multiplicity.addElement(in.readInt());
        }
        funcName = ExtUtil.nullIfEmpty(in.readUTF());
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeInt(refLevel);
        ExtUtil.writeNumeric(out, size());
        for (int i = 0; i < size(); i++) {
            out.writeUTF(getName(i));
            out.writeInt(getMultiplicity(i));
        }
        out.writeUTF(ExtUtil.emptyIfNull(funcName));
    }
}
