package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the RNC document tree, with its offsets (end exclusive), parent
 * and children in document order.
 */
public abstract class RNCNode {

	private final List<RNCNode> children = new ArrayList<>();
	private final int start;
	private int end;
	private boolean closed;
	private RNCNode parent;

	protected RNCNode(int start) {
		this.start = start;
		this.end = start;
	}

	public List<RNCNode> getChildren() {
		return children;
	}

	public void addChild(RNCNode child) {
		child.parent = this;
		children.add(child);
	}

	public RNCNode getParent() {
		return parent;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Returns true when the node is complete: its block has its closing
	 * <code>}</code>, or its declaration has its URI.
	 */
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Adds to <code>result</code> every descendant of the given type, in document
	 * order.
	 */
	public <T extends RNCNode> List<T> collect(Class<T> type, List<T> result) {
		for (RNCNode child : children) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			child.collect(type, result);
		}
		return result;
	}
}
