package org.eclipse.lemminx.utils;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Ranges of DOM nodes and of offsets in a text document.
 */
public final class XMLPositionUtility {

	private XMLPositionUtility() {
	}

	/**
	 * The range of the attribute value, without its quotes when asked; null when
	 * the attribute has no value.
	 */
	public static Range selectAttributeValue(DOMAttr attr, boolean withoutQuote) {
		if (attr == null || !attr.hasValue()) {
			return null;
		}
		int start = attr.getValueStart(), end = attr.getValueEnd();
		String text = attr.getOwnerDocument().getText();
		char quote = text.charAt(start);
		if (withoutQuote && (quote == '"' || quote == '\'')) {
			start++;
			if (end > start && text.charAt(end - 1) == quote) {
				end--;
			}
		}
		return createRange(start, end, attr.getOwnerDocument());
	}

	/**
	 * The range of the node, from its start ({@code <} for an element) to its
	 * end.
	 */
	public static Range createRange(DOMNode node) {
		return createRange(node.getStart(), node.getEnd(), node.getOwnerDocument());
	}

	/**
	 * The range of an element's start-tag name, else of the whole node.
	 */
	public static Range createSelectionRange(DOMNode node) {
		if (node instanceof DOMElement) {
			int start = node.getStart() + 1;
			return createRange(start, start + ((DOMElement) node).getTagName().length(), node.getOwnerDocument());
		}
		return createRange(node);
	}

	/**
	 * The range between two offsets of the document, or null if they are outside.
	 */
	public static Range createRange(int start, int end, DOMDocument document) {
		return createRange(start, end, document.getTextDocument());
	}

	/**
	 * The range between two offsets of the text document, or null if they are
	 * outside.
	 */
	public static Range createRange(int start, int end, TextDocument textDocument) {
		try {
			return new Range(textDocument.positionAt(start), textDocument.positionAt(end));
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Returns true when the position lies in the range, its ends included.
	 */
	public static boolean isInRange(Position position, Range range) {
		return !isBefore(position, range.getStart()) && !isBefore(range.getEnd(), position);
	}

	private static boolean isBefore(Position a, Position b) {
		return a.getLine() < b.getLine() || a.getLine() == b.getLine() && a.getCharacter() < b.getCharacter();
	}
}
