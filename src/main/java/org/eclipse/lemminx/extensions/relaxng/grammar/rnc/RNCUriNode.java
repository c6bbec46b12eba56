package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A node that refers to a URI literal: include, external, namespace and
 * datatypes declarations.
 */
public abstract class RNCUriNode extends RNCNode {

	private String uri;

	protected RNCUriNode(int start) {
		super(start);
	}

	/**
	 * Returns the URI without its quotes (literals joined by <code>~</code> are
	 * concatenated), or null when the literal is missing.
	 */
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
