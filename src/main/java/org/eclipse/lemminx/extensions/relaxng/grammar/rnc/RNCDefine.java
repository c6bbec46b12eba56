package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A named pattern definition, <code>name = pattern</code> (also
 * <code>|=</code>, <code>&amp;=</code>). An escaped name is kept without its
 * backslash.
 */
public class RNCDefine extends RNCAssignment {

	public RNCDefine(String name, int nameStart, int nameEnd, RNCAssignType assignType) {
		super(name, nameStart, nameEnd, assignType);
	}
}
