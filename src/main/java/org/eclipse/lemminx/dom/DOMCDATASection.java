package org.eclipse.lemminx.dom;

/**
 * A CDATA section {@code <![CDATA[ data ]]>}.
 */
public class DOMCDATASection extends DOMCharacterData {

	DOMCDATASection(DOMDocument ownerDocument, int start, int end, int dataStart, int dataEnd) {
		super(ownerDocument, start, end, dataStart, dataEnd);
	}
}
