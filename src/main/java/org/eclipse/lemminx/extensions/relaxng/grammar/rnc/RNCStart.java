package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * The <code>start = pattern</code> declaration; its name is "start".
 */
public class RNCStart extends RNCAssignment {

	public RNCStart(int start, RNCAssignType assignType) {
		super("start", start, start + "start".length(), assignType);
	}
}
