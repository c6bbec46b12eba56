package org.eclipse.lemminx.dom;

/**
 * {@code <!ENTITY [%] name ("value" | SYSTEM "s" | PUBLIC "p" "s")>}.
 */
public class DTDEntityDecl extends DTDDeclNode {

	boolean parameter;
	String publicId;
	String systemId;

	DTDEntityDecl(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start);
	}

	/**
	 * True for a parameter entity ({@code <!ENTITY % name ...>}).
	 */
	public boolean isParameter() {
		return parameter;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}
}
