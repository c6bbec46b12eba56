package org.eclipse.lemminx.dom;

/**
 * {@code <!NOTATION name (SYSTEM "s" | PUBLIC "p" ["s"])>}.
 */
public class DTDNotationDecl extends DTDDeclNode {

	String publicId;
	String systemId;

	DTDNotationDecl(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start);
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}
}
