package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A <code>[default] namespace [prefix] = "uri"</code> declaration; it starts at
 * <code>default</code> when present.
 */
public class RNCNamespaceDecl extends RNCPrefixDecl {

	private final boolean isDefault;

	public RNCNamespaceDecl(int start, boolean isDefault) {
		super(start);
		this.isDefault = isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
