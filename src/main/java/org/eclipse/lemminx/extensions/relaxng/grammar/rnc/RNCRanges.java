package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Converts offsets of an RNC document into LSP ranges.
 */
final class RNCRanges {

	private RNCRanges() {
	}

	/**
	 * Returns the range between two offsets that the parse or a scan of the
	 * document gave, so that they are inside its text.
	 */
	static Range range(RNCDocument document, int start, int end) {
		return new Range(position(document, start), position(document, end));
	}

	/**
	 * Returns the position of an offset that the parse or a scan of the document
	 * gave.
	 */
	static Position position(RNCDocument document, int offset) {
		TextDocument textDocument = document.getTextDocument();
		try {
			return textDocument.positionAt(offset);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
