package tree;

import java.util.Vector;

/**
 * One node of a NameTree: the part of the name it adds to its parent's, its children, and whether a
 * whole name ends here.
 */
public class NameTreeNode {
    public String prefix;
    public Vector<NameTreeNode> children;
    public boolean terminal;

    public NameTreeNode(String prefix) {
        this.prefix = prefix;
    }
}
