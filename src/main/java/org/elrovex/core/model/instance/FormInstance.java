package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.IDataReference;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * The data instance of a form: a tree of TreeElements under one root, with the repeat templates
 * kept in the tree as children of multiplicity TreeReference.INDEX_TEMPLATE.
 */
public class FormInstance implements Externalizable {
    private TreeElement root;
    private int formId = -1;
    public String name;
    public String schema;
    public String formVersion;
    public String uiVersion;
    public Date dateSaved;

    public FormInstance() {
    }

    public FormInstance(TreeElement root) {
        setRoot(root);
    }

    public TreeElement getRoot() {
        return root;
    }

    public void setRoot(TreeElement root) {
        this.root = root;
        if (root != null) {
            root.setParent(null);
        }
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The reference a binding (an XPathReference) holds. */
    public static TreeReference unpackReference(IDataReference ref) {
        return (TreeReference) ref.getReference();
    }

    /**
     * The node a reference names, or null. The reference must be absolute and bound (no step may
     * match several nodes); INDEX_TEMPLATE steps reach repeat templates.
     */
    public TreeElement resolveReference(TreeReference ref) {
        if (ref == null || !ref.isAbsolute() || root == null) {
            return null;
        }
        if (ref.size() == 0) {
            return null;
        }
        TreeElement node = null;
        for (int i = 0; i < ref.size(); i++) {
            String name = ref.getName(i);
            int mult = ref.getMultiplicity(i);
            if (i == 0) {
                if (!name.equals(root.getName()) || (mult > 0)) {
                    return null;
                }
                node = root;
                continue;
            }
            if (mult == TreeReference.INDEX_ATTRIBUTE) {
                node = node.getAttribute(null, name);
            } else {
                node = node.getChild(name, mult == TreeReference.INDEX_UNBOUND ? 0 : mult);
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public TreeElement resolveReference(IDataReference binding) {
        return resolveReference(unpackReference(binding));
    }

    /** All existing nodes the reference matches (repeat templates left out). */
    public Vector<TreeReference> expandReference(TreeReference ref) {
        return expandReference(ref, false);
    }

    /**
     * All existing nodes the reference matches: unbound steps and wildcards match every
     * same-named (any) child. Returns null for a relative reference.
     */
    public Vector<TreeReference> expandReference(TreeReference ref, boolean includeTemplates) {
        if (ref == null || !ref.isAbsolute()) {
            return null;
        }
        Vector<TreeReference> v = new Vector<TreeReference>();
        if (root != null && ref.size() > 0) {
            String name = ref.getName(0);
            if (name.equals(root.getName()) || TreeReference.NAME_WILDCARD.equals(name)) {
                TreeReference start = TreeReference.rootRef();
                start.add(root.getName(), 0);
                expand(root, ref, 1, start, includeTemplates, v);
            }
        }
        return v;
    }

    private void expand(TreeElement node, TreeReference ref, int level, TreeReference sofar, boolean includeTemplates,
                        Vector<TreeReference> out) {
        if (level == ref.size()) {
            out.addElement(sofar);
            return;
        }
        String name = ref.getName(level);
        int mult = ref.getMultiplicity(level);
        if (mult == TreeReference.INDEX_ATTRIBUTE) {
            if (node.getAttribute(null, name) != null) {
                out.addElement(sofar.extendRef(name, mult));
            }
            return;
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement child = node.getChildAt(i);
            boolean nameMatch = TreeReference.NAME_WILDCARD.equals(name) || name.equals(child.getName());
            if (!nameMatch) {
                continue;
            }
            int childMult = child.getMult();
            boolean multMatch;
            if (mult == TreeReference.INDEX_UNBOUND) {
                multMatch = childMult != TreeReference.INDEX_TEMPLATE || includeTemplates;
            } else {
                multMatch = childMult == mult;
            }
            if (multMatch) {
                expand(child, ref, level + 1, sofar.extendRef(child.getName(), childMult), includeTemplates, out);
            }
        }
    }

    /** The repeat template for a reference to a repeat instance (or template), else null. */
    public TreeElement getTemplate(TreeReference ref) {
        TreeElement node = getTemplatePath(ref);
        return (node == null || !node.isRepeatable()) ? null : node;
    }

    /**
     * The node that defines the question (or group) a reference points at: at each step the repeat
     * template where there is one, else the first node of that name.
     */
    public TreeElement getTemplatePath(TreeReference ref) {
        if (ref == null || !ref.isAbsolute() || root == null || ref.size() == 0
                || !ref.getName(0).equals(root.getName())) {
            return null;
        }
        TreeElement node = root;
        for (int i = 1; i < ref.size(); i++) {
            String name = ref.getName(i);
            if (ref.getMultiplicity(i) == TreeReference.INDEX_ATTRIBUTE) {
                node = node.getAttribute(null, name);
            } else {
                TreeElement next = node.getChild(name, TreeReference.INDEX_TEMPLATE);
                node = next != null ? next : node.getChild(name, 0);
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Puts a copy of node at ref (a child of an existing parent, with ref's last multiplicity) and
     * returns the copy.
     */
    public TreeElement copyNode(TreeElement node, TreeReference ref) throws InvalidReferenceException {
        if (!ref.isAbsolute()) {
            throw new InvalidReferenceException("Destination reference must be absolute for copying", ref);
        }
        TreeElement parent = resolveReference(ref.getParentRef());
        if (parent == null) {
            throw new InvalidReferenceException("Parent of destination does not exist for copying", ref);
        }
        int mult = ref.getMultLast();
        if (parent.getChild(ref.getNameLast(), mult) != null) {
            throw new InvalidReferenceException("Destination already exists", ref);
        }
        TreeElement copy = node.deepCopy(false);
        // the copy is an instance of the repeat, not its template
        copy.setAttribute(null, "template", null);
        copy.setName(ref.getNameLast());
        copy.setMult(mult);
        parent.addChild(copy);
        return copy;
    }

    /**
     * Copies a choice's node (itemset copy mode) as the next node named like destRef's last step,
     * under destRef's parent.
     */
    public void copyItemsetNode(TreeElement copyNode, TreeReference destRef, FormDef f) throws InvalidReferenceException {
        TreeElement parent = resolveReference(destRef.getParentRef());
        if (parent == null) {
            throw new InvalidReferenceException("No node for the itemset copy", destRef);
        }
        TreeElement copy = copyNode.deepCopy(true);
        copy.setName(destRef.getNameLast());
        copy.setMult(parent.getChildMultiplicity(destRef.getNameLast()));
        parent.addChild(copy);
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        formId = in.readInt();
        name = ExtUtil.nullIfEmpty(in.readUTF());
        schema = ExtUtil.nullIfEmpty(in.readUTF());
        formVersion = ExtUtil.nullIfEmpty(in.readUTF());
        uiVersion = ExtUtil.nullIfEmpty(in.readUTF());
        dateSaved = in.readBoolean() ? new Date(in.readLong()) : null;
        TreeElement r = new TreeElement();
        r.readExternal(in, context);
        setRoot(r);
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeInt(formId);
        out.writeUTF(ExtUtil.emptyIfNull(name));
        out.writeUTF(ExtUtil.emptyIfNull(schema));
        out.writeUTF(ExtUtil.emptyIfNull(formVersion));
        out.writeUTF(ExtUtil.emptyIfNull(uiVersion));
        out.writeBoolean(dateSaved != null);
        if (dateSaved != null) {
            out.writeLong(dateSaved.getTime());
        }
        root.writeExternal(out);
    }
}
