package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@code <!ATTLIST element (attribute type default)*>}: its name is the element
 * name, and it holds one {@link DTDAttDef} per attribute definition.
 */
public class DTDAttlistDecl extends DTDDeclNode {

	private final List<DTDAttDef> attributes = new ArrayList<>();

	DTDAttlistDecl(DOMDocument ownerDocument, int start) {
		super(ownerDocument, start);
	}

	public List<DTDAttDef> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}

	void addAttribute(DTDAttDef attr) {
		attr.setParent(this);
		attributes.add(attr);
	}
}
