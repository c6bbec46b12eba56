package org.eclipse.lemminx.extensions.catalog;

import org.eclipse.lemminx.dom.DOMElement;

/**
 * An entry of an OASIS XML catalog: an element child of the catalog root or of
 * a {@code <group>}.
 */
public class CatalogEntry {

	private final DOMElement entryElement;

	CatalogEntry(DOMElement entryElement) {
		this.entryElement = entryElement;
	}

	public DOMElement getEntryElement() {
		return entryElement;
	}
}
