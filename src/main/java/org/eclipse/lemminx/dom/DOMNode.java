package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the DOM with its offsets in the document text: start is inclusive,
 * end exclusive.
 */
public abstract class DOMNode {

	private final DOMDocument ownerDocument;
	private final List<DOMNode> children = new ArrayList<>();
	private DOMNode parent;
	int start;
	int end;

	DOMNode(DOMDocument ownerDocument, int start, int end) {
		this.ownerDocument = ownerDocument != null ? ownerDocument : (DOMDocument) this;
		this.start = start;
		this.end = end;
	}

	public DOMDocument getOwnerDocument() {
		return ownerDocument;
	}

	public DOMNode getParentNode() {
		return parent;
	}

	public List<DOMNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	void addChild(DOMNode child) {
		child.parent = this;
		children.add(child);
	}

	void setParent(DOMNode parent) {
		this.parent = parent;
	}

	/**
	 * Returns the deepest node (text excluded) whose range holds the offset, with
	 * start < offset <= end, or this node.
	 */
	DOMNode findNodeAt(int offset) {
		for (int i = children.size() - 1; i >= 0; i--) {
			DOMNode child = children.get(i);
			if (child.start < offset) {
				if (offset <= child.end && !(child instanceof DOMText)) {
					return child.findNodeAt(offset);
				}
				break;
			}
		}
		return this;
	}
}
