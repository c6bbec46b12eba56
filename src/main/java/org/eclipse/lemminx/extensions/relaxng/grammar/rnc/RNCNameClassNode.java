package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * An element or attribute pattern. The node starts at its keyword; the name is
 * the name class text (a plain or prefixed name, or the wildcard/choice source)
 * and is null when missing.
 */
public abstract class RNCNameClassNode extends RNCNamedNode {

	protected RNCNameClassNode(int start, String name, int nameStart, int nameEnd) {
		super(start, name, nameStart, nameEnd);
	}
}
