package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * An <code>include "uri" [inherit = p] [{ ... }]</code> declaration; the body's
 * nodes are its children.
 */
public class RNCInclude extends RNCUriNode {

	private boolean body;

	public RNCInclude(int start) {
		super(start);
	}

	public boolean hasBody() {
		return body;
	}

	public void setBody(boolean body) {
		this.body = body;
	}
}
