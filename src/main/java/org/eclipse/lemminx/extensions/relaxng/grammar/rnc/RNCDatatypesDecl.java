package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * A <code>datatypes prefix = "uri"</code> declaration.
 */
public class RNCDatatypesDecl extends RNCPrefixDecl {

	public RNCDatatypesDecl(int start) {
		super(start);
	}
}
