package org.elrovex.core.model;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A position in a form: a chain of levels from the form down to the element, each level holding
 * the element's position among its siblings (local index), the repeat instance (instance index,
 * -1 for what is no repeat) and the instance reference at that depth. Two more positions stand
 * before and after all elements.
 */
public class FormIndex {
    private boolean beginningOfForm = false;
    private boolean endOfForm = false;
    private int localIndex;
    private int instanceIndex = -1;
    private FormIndex nextLevel;
    private TreeReference reference;

    public static FormIndex createBeginningOfFormIndex() {
        FormIndex begin = new FormIndex(-1, null);
        begin.beginningOfForm = true;
        return begin;
    }

    public static FormIndex createEndOfFormIndex() {
        FormIndex end = new FormIndex(-1, null);
        end.endOfForm = true;
        return end;
    }

    public FormIndex(int localIndex, TreeReference reference) {
        this.localIndex = localIndex;
        this.reference = reference;
    }

    public FormIndex(int localIndex, int instanceIndex, TreeReference reference) {
        this(localIndex, reference);
        this.instanceIndex = instanceIndex;
    }

    public FormIndex(FormIndex nextLevel, int localIndex, int instanceIndex, TreeReference reference) {
        this(localIndex, instanceIndex, reference);
        this.nextLevel = nextLevel;
    }

    /** The level of current, with nextLevel below it. */
    public FormIndex(FormIndex nextLevel, FormIndex current) {
        this(nextLevel, current.localIndex, current.instanceIndex, current.reference);
    }

    public boolean isInForm() {
        return !beginningOfForm && !endOfForm;
    }

    public boolean isBeginningOfFormIndex() {
        return beginningOfForm;
    }

    public boolean isEndOfFormIndex() {
        return endOfForm;
    }

    public int getLocalIndex() {
        return localIndex;
    }

    public int getInstanceIndex() {
        return instanceIndex;
    }

    /** The repeat instance of the element itself (its last level). */
    public int getElementMultiplicity() {
        return getTerminal().instanceIndex;
    }

    public FormIndex getNextLevel() {
        return nextLevel;
    }

    public boolean isTerminal() {
        return nextLevel == null;
    }

    public FormIndex getTerminal() {
        FormIndex walker = this;
        while (walker.nextLevel != null) {
            walker = walker.nextLevel;
        }
        return walker;
    }

    /** The instance reference of the element (its last level). */
    public TreeReference getReference() {
        return getTerminal().reference;
    }

    /** The instance reference at this level. */
    public TreeReference getLocalReference() {
        return reference;
    }

    public int getDepth() {
        int depth = 0;
        for (FormIndex ix = this; ix != null; ix = ix.nextLevel) {
            depth++;
        }
        return depth;
    }

    /** This index without the levels of subIndex, which must be its tail. */
    public FormIndex diff(FormIndex subIndex) {
        if (this == subIndex) {
            return null;
        }
        return new FormIndex(nextLevel == null ? null : nextLevel.diff(subIndex), this);
    }

    /**
     * Orders positions as the form does: the beginning first, the end last, and a group before
     * the elements in it.
     */
    public int compareTo(Object o) {
        if (!(o instanceof FormIndex)) {
            throw new IllegalArgumentException("Attempt to compare Object of type " + o.getClass().getName() + " to a FormIndex");
        }
        FormIndex b = (FormIndex) o;
        if (beginningOfForm) {
            return b.beginningOfForm ? 0 : -1;
        } else if (endOfForm) {
            return b.endOfForm ? 0 : 1;
        } else if (b.beginningOfForm) {
            return 1;
        } else if (b.endOfForm) {
            return -1;
        }
        FormIndex x = this;
        FormIndex y = b;
        while (true) {
            if (x.localIndex != y.localIndex) {
                return x.localIndex < y.localIndex ? -1 : 1;
            }
            if (x.instanceIndex != y.instanceIndex) {
                return x.instanceIndex < y.instanceIndex ? -1 : 1;
            }
            if (x.nextLevel == null || y.nextLevel == null) {
                return x.nextLevel == null ? (y.nextLevel == null ? 0 : -1) : 1;
            }
            x = x.nextLevel;
            y = y.nextLevel;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FormIndex && compareTo(o) == 0;
    }

    @Override
    public int hashCode() {
        int h = beginningOfForm ? 1 : endOfForm ? 2 : 0;
        for (FormIndex ix = this; ix != null; ix = ix.nextLevel) {
            h = h * 31 + ix.localIndex * 7 + ix.instanceIndex;
        }
        return h;
    }

    @Override
    public String toString() {
        if (beginningOfForm) {
            return "BEGINNING";
        } else if (endOfForm) {
            return "END";
        }
        StringBuilder sb = new StringBuilder();
        for (FormIndex ix = this; ix != null; ix = ix.nextLevel) {
            sb.append(ix.localIndex);
            if (ix.instanceIndex != -1) {
                sb.append('_').append(ix.instanceIndex);
            }
            if (ix.nextLevel != null) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
