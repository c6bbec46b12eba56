package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A <code>div { ... }</code> block of grammar content.
 */
public class RNCDiv extends RNCNode {

	public RNCDiv(int start) {
		super(start);
	}
}
