package org.eclipse.lemminx.dom;

import java.util.List;

/**
 * The {@code <!DOCTYPE name PUBLIC|SYSTEM ... [internal subset]>}
 * declaration. Its children are the declarations and comments of the internal
 * subset.
 */
public class DOMDocumentType extends DOMNode {

	String publicId;
	String systemId;
	int internalSubsetStart = -1;
	int internalSubsetEnd = -1;

	DOMDocumentType(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start, start);
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	/**
	 * The text between {@code [} and {@code ]}, or null without internal subset.
	 */
	public String getInternalSubset() {
		return internalSubsetStart == -1 ? null
				: getOwnerDocument().getText().substring(internalSubsetStart, internalSubsetEnd);
	}

	/**
	 * The declarations of the internal subset, in document order.
	 */
	public List<DTDDeclNode> getDeclarations() {
		return DTDDeclNode.declarationsOf(this);
	}
}
