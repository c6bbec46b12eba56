package org.eclipse.lemminx.dom;

/**
 * A processing instruction {@code <?target data?>}, the XML declaration
 * included.
 */
public class DOMProcessingInstruction extends DOMCharacterData {

	private final String target;

	DOMProcessingInstruction(DOMDocument ownerDocument, int start, int end, String target, int dataStart,
			int dataEnd) {
		super(ownerDocument, start, end, dataStart, dataEnd);
		this.target = target;
	}

	public String getTarget() {
		return target;
	}
}
