package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A node with a name token: a define, start, element or attribute.
 */
public abstract class RNCNamedNode extends RNCNode {

	private final String name;
	private final int nameStart;
	private final int nameEnd;

	protected RNCNamedNode(int start, String name, int nameStart, int nameEnd) {
		super(start);
		this.name = name;
		this.nameStart = nameStart;
		this.nameEnd = nameEnd;
	}

	public String getName() {
		return name;
	}

	public int getNameStart() {
		return nameStart;
	}

	public int getNameEnd() {
		return nameEnd;
	}
}
