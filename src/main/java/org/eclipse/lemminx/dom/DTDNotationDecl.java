package org.eclipse.lemminx.dom;

/**
 * {@code <!NOTATION name (SYSTEM "s" | PUBLIC "p" ["s"])>}.
 */
public class DTDNotationDecl extends DTDDeclNode {

	DTDNotationDecl(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start);
	}
}
