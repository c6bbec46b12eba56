/*
 * An attribute pattern node whose start, name and name offsets go to the superclass.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * An <code>attribute name { ... }</code> pattern.
 */
public class RNCAttribute extends RNCNameClassNode {

	public RNCAttribute(int start, String name, int nameStart, int nameEnd) {
		super(start, name, nameStart, nameEnd);
	}
}
