package org.eclipse.lemminx.dom;

/**
 * Text content; entity references are kept as written.
 */
public class DOMText extends DOMCharacterData {

	DOMText(DOMDocument ownerDocument, int start, int end) {
		super(ownerDocument, start, end, start, end);
	}
}
