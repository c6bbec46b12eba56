package org.eclipse.lemminx.dom;

/**
 * A node made of character data (text, comment, CDATA section) whose content
 * lies between two offsets.
 */
public abstract class DOMCharacterData extends DOMNode {

	private final int dataStart;
	private final int dataEnd;

	DOMCharacterData(DOMDocument ownerDocument, int start, int end, int dataStart, int dataEnd) {
		super(ownerDocument, start, end);
		this.dataStart = dataStart;
		this.dataEnd = dataEnd;
	}

	public String getData() {
		return getOwnerDocument().getText().substring(dataStart, dataEnd);
	}
}
