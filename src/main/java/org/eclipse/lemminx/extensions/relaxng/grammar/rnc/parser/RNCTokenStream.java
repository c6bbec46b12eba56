package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The significant tokens of a text (whitespace and comments skipped), ending
 * with EOS, with look-ahead and the end of the last consumed token.
 */
final class RNCTokenStream {

	private final String text;
	private final List<RNCTokenType> types = new ArrayList<>();
	private final List<int[]> ranges = new ArrayList<>();
	private int index;
	private int lastEnd;

	RNCTokenStream(String text) {
		this.text = text;
		RNCScanner scanner = RNCScanner.createScanner(text);
		RNCTokenType type;
		do {
			type = scanner.scan();
			if (!type.isTrivia()) {
				types.add(type);
				ranges.add(new int[] { scanner.getTokenOffset(), scanner.getTokenEnd() });
			}
		} while (type != RNCTokenType.EOS);
	}

	RNCTokenType peek() {
		return types.get(index);
	}

	RNCTokenType peek(int ahead) {
		return types.get(Math.min(index + ahead, types.size() - 1));
	}

	int start() {
		return ranges.get(index)[0];
	}

	int end() {
		return ranges.get(index)[1];
	}

	String text() {
		return text.substring(start(), end());
	}

	int index() {
		return index;
	}

	/**
	 * Consumes the current token; EOS is never consumed.
	 */
	void next() {
		if (index < types.size() - 1) {
			lastEnd = end();
			index++;
		}
	}

	/**
	 * Returns the end of the last consumed token (0 before the first).
	 */
	int lastEnd() {
		return lastEnd;
	}

	String slice(int start, int end) {
		return text.substring(start, end);
	}
}
