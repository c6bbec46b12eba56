package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.Range;

/**
 * Converts offsets of an RNC document into LSP ranges.
 */
final class RNCRanges {

	private RNCRanges() {
	}

	/**
	 * Returns the range between two offsets that the parse of the document gave,
	 * so that they are inside its text.
	 */
	static Range range(RNCDocument document, int start, int end) {
		TextDocument textDocument = document.getTextDocument();
		try {
			return new Range(textDocument.positionAt(start), textDocument.positionAt(end));
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
