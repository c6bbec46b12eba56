package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * A markup declaration of a DTD ({@code <!ELEMENT}, {@code <!ATTLIST},
 * {@code <!ENTITY}, {@code <!NOTATION}) from {@code <!} to after {@code >}. Its
 * name (the element name for ATTLIST) may be missing in broken text; then it is
 * null and its offsets are -1.
 */
public abstract class DTDDeclNode extends DOMNode {

	private String name;
	private int nameStart = -1;
	private int nameEnd = -1;

	DTDDeclNode(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start, start);
	}

	void setName(int nameStart, int nameEnd) {
		this.nameStart = nameStart;
		this.nameEnd = nameEnd;
		this.name = getOwnerDocument().getText().substring(nameStart, nameEnd);
	}

	public String getName() {
		return name;
	}

	public int getNameStart() {
		return nameStart;
	}

	public int getNameEnd() {
		return nameEnd;
	}

	static List<DTDDeclNode> declarationsOf(DOMNode parent) {
		List<DTDDeclNode> decls = new ArrayList<>();
		for (DOMNode child : parent.getChildren()) {
			if (child instanceof DTDDeclNode) {
				decls.add((DTDDeclNode) child);
			}
		}
		return decls;
	}
}
