/*
 * Node for an element pattern; it adds nothing to RNCNameClassNode beyond its constructor.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * An <code>element name { ... }</code> pattern.
 */
public class RNCElement extends RNCNameClassNode {

	public RNCElement(int start, String name, int nameStart, int nameEnd) {
		super(start, name, nameStart, nameEnd);
	}
}
