/*
 * Converts between character offsets in the document text and zero-based line/character positions.
 * Both directions read a table of line-start offsets that getLineStarts builds on first use and
 * keeps in lineStarts for later calls.
 */
package org.eclipse.lemminx.commons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentItem;

/**
 * The text of an open document with its URI and version, converting offsets
 * to line/character positions and back (line ends: \n, \r\n and \r).
 */
public class TextDocument extends TextDocumentItem {

	/**
	 * Ascending start offset of each line; index 0 is always 0. Null until first needed.
	 */
	private int[] lineStarts;

	public TextDocument(String text, String uri) {
		super(uri, "", 0, text);
	}

	public Position positionAt(int offset) throws BadLocationException {
		String text = getText();
		if (offset < 0 || offset > text.length()) {
			throw new BadLocationException("Offset " + offset + " is outside the document");
		}
		int[] starts = getLineStarts();
		int low = 0, high = starts.length - 1;
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (starts[mid] <= offset) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return new Position(low, offset - starts[low]);
	}

	public int offsetAt(Position position) throws BadLocationException {
		int[] starts = getLineStarts();
		int line = position.getLine();
		if (line < 0 || line >= starts.length || position.getCharacter() < 0) {
			throw new BadLocationException("Position " + position + " is outside the document");
		}
		// A position may reach the next line's start but not pass it; the last line ends at the
		// text length.
		int lineEnd = line + 1 < starts.length ? starts[line + 1] : getText().length();
		int offset = starts[line] + position.getCharacter();
		if (offset > lineEnd) {
			throw new BadLocationException("Position " + position + " is outside the document");
		}
		return offset;
	}

	private int[] getLineStarts() {
		if (lineStarts == null) {
			String text = getText();
			List<Integer> starts = new ArrayList<>();
			starts.add(0);
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// For \r\n the \n is skipped, so the pair adds one start, after the \n.
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				if (c == '\r' || c == '\n') {
					starts.add(i + 1);
				}
			}
			lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
		}
		return lineStarts;
	}
}
