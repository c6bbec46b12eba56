package org.eclipse.lemminx.dom;

/**
 * A comment {@code <!-- data -->}; an unclosed comment runs to the end of the
 * text.
 */
public class DOMComment extends DOMCharacterData {

	DOMComment(DOMDocument ownerDocument, int start, int end, int dataStart, int dataEnd) {
		super(ownerDocument, start, end, dataStart, dataEnd);
	}
}
