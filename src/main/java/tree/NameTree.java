package tree;

/**
 * A prefix tree of names (see MiscUtils.registerClassNames); depth is the number of levels it was
 * made for.
 */
public class NameTree {
    public int depth;
    public NameTreeNode root;

    public NameTree(int depth) {
        this.depth = depth;
    }
}
