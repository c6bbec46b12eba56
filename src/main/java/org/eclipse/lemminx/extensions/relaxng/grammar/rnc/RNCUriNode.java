package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A node that refers to a URI literal: include, external, namespace and
 * datatypes declarations.
 */
public abstract class RNCUriNode extends RNCNode {

	private String uri;
	private int uriStart = -1;
	private int uriEnd = -1;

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

	/**
	 * Returns the start of the URI literal, its opening quote included, or -1.
	 */
	public int getUriStart() {
		return uriStart;
	}

	/**
	 * Returns the end of the URI literal, its closing quote included, or -1.
	 */
	public int getUriEnd() {
		return uriEnd;
	}

	public void setUri(String uri, int uriStart, int uriEnd) {
		this.uri = uri;
		this.uriStart = uriStart;
		this.uriEnd = uriEnd;
	}
}
