package com.renvorio.doforms.android.utilities;

import java.util.Vector;

import org.elrovex.core.model.FormIndex;

/**
 * A node of a form tree. Children keep insertion order, and each added child points back to its
 * parent.
 */
public final class FormNode {
	public String name;
	public String value;
	public Vector<FormNode> children;
	public FormNode parent;
	public boolean expanded;
	public boolean visited;
	public FormIndex index;
	
	/**
	 * Only formIndex is used for duplicate checks, toString and clone. index is not read in this
	 * class.
	 */
	public FormIndex formIndex;
	
	/*
	 * create a new node with the given name and no children.
	 */
	public FormNode(String name) {
		this.name = name;
		children = new Vector<FormNode>();
		expanded = false;
		visited = false;
	}
	
	public FormNode(String name, String value) {
		this.name = name;
		this.value = value;
		children = new Vector<FormNode>();
		expanded = false;
		visited = false;
	}
	
	public FormNode(String name, FormIndex formIndex) {
		this.name = name;
		this.formIndex = formIndex;
		children = new Vector<FormNode>();
		expanded = false;
		visited = false;
	}


	/*
	 * adds a child to this node. When checkDuplicates is set, the child is
	 * skipped if an existing child has an equal form index.
	 */
	public final void addChild(FormNode child, boolean checkDuplicates) {
		boolean canAdd = true;
		
		//Check for duplicates if required
		if (checkDuplicates) {
			for (int i = 0 ; i < children.size() ; ++i) {
				FormIndex index1 = children.elementAt(i).formIndex;
				FormIndex index2 = child.formIndex;
				// Children without a form index never count as duplicates, and a child with a null
				// form index is always added.
				if (index1 != null && index1.equals(index2)) {
					canAdd = false;
					break;
				}
			}
		}
		
		if (canAdd) {
			children.addElement(child);
			// parent is set only when the child is actually added.
			child.parent = this;
		}
		
		
	}
	
	public final FormNode getChild(int i) {
		return children.elementAt(i);
	}

	/*
	 * returns the name for this node. That is the
	 * name passed in while initializing the FormNode.
	 */
	public final String getName() {
		return name;
	}

	@Override
	public final Object clone() {
		// A shallow copy without children or index. The copy shares the parent but is not among
		// the parent's children.
		FormNode node = new FormNode(name);
		node.parent = parent;
		node.value = value;
		node.expanded = expanded;
		node.visited = visited;
		node.formIndex = formIndex;
		
		return node;
	}
	
	/*
	 * returns true if this node is a leaf. (does not have any children nodes)
	 */
	public final boolean isLeaf() {
		return children.size() == 0;
	}
	
	public final boolean isExpanded() {
		return expanded;
	}

	@Override
	public final String toString() {
		// Falls back to the name when there is no reference.
		if (formIndex == null || formIndex.getReference() == null) {
			return name;
		}
		else {
			return formIndex.getReference().toString();
		}
	}
}
