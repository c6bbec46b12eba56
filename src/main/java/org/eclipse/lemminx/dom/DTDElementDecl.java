package org.eclipse.lemminx.dom;

/**
 * {@code <!ELEMENT name content>}, with the content model kept as raw text
 * (e.g. {@code EMPTY}, {@code (a, b?)*}).
 */
public class DTDElementDecl extends DTDDeclNode {

	String content = "";

	DTDElementDecl(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start);
	}

	/**
	 * The content model as written, trimmed; empty when missing.
	 */
	public String getContent() {
		return content;
	}
}
