package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A define or start: it spans from its name to the end of its pattern's last
 * token.
 */
public abstract class RNCAssignment extends RNCNamedNode {

	private final RNCAssignType assignType;

	protected RNCAssignment(String name, int nameStart, int nameEnd, RNCAssignType assignType) {
		super(nameStart, name, nameStart, nameEnd);
		this.assignType = assignType;
		setClosed(true);
	}

	public RNCAssignType getAssignType() {
		return assignType;
	}
}
