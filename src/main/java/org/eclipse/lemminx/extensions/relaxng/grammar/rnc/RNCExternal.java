package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * An <code>external "uri" [inherit = p]</code> pattern.
 */
public class RNCExternal extends RNCUriNode {

	public RNCExternal(int start) {
		super(start);
	}
}
