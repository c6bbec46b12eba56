package org.eclipse.lemminx.dom;

import java.util.Collections;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;

/**
 * The root of a parsed XML document or, for a DTD file ({@link #isDTD()}), of
 * its declarations.
 */
public class DOMDocument extends DOMNode {

	private final TextDocument textDocument;
	private final boolean dtd;

	DOMDocument(TextDocument textDocument, boolean dtd) {
		super(null, 0, textDocument.getText().length());
		this.textDocument = textDocument;
		this.dtd = dtd;
	}

	public TextDocument getTextDocument() {
		return textDocument;
	}

	public String getDocumentURI() {
		return textDocument.getUri();
	}

	public String getText() {
		return textDocument.getText();
	}

	/**
	 * True when the whole text is DTD declarations (a .dtd, .ent or .mod file).
	 */
	public boolean isDTD() {
		return dtd;
	}

	public DOMDocumentType getDoctype() {
		for (DOMNode child : getChildren()) {
			if (child instanceof DOMDocumentType) {
				return (DOMDocumentType) child;
			}
		}
		return null;
	}

	public DOMElement getDocumentElement() {
		for (DOMNode child : getChildren()) {
			if (child instanceof DOMElement) {
				return (DOMElement) child;
			}
		}
		return null;
	}

	/**
	 * The DTD declarations of this document: those of a DTD file, else those of
	 * the DOCTYPE's internal subset (empty without one).
	 */
	public List<DTDDeclNode> getDeclarations() {
		if (dtd) {
			return DTDDeclNode.declarationsOf(this);
		}
		DOMDocumentType doctype = getDoctype();
		return doctype != null ? doctype.getDeclarations() : Collections.emptyList();
	}

	/**
	 * Returns the deepest node holding the offset (text nodes excluded), or this
	 * document.
	 */
	@Override
	public DOMNode findNodeAt(int offset) {
		return super.findNodeAt(offset);
	}
}
