package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * The assignment operator of a define or start: <code>=</code>,
 * <code>|=</code> or <code>&amp;=</code>.
 */
public enum RNCAssignType {
	ASSIGN, CHOICE, INTERLEAVE
}
