package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A namespace or datatypes declaration binding a prefix to a URI.
 */
public abstract class RNCPrefixDecl extends RNCUriNode {

	private String prefix;

	protected RNCPrefixDecl(int start) {
		super(start);
	}

	/**
	 * Returns the prefix, or null when there is none.
	 */
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
