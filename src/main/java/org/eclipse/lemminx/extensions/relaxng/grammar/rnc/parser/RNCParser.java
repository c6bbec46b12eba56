package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;

/**
 * Parses RELAX NG Compact text into an {@link RNCDocument} in one pass,
 * recovering from errors; it never throws on any input.
 */
public final class RNCParser {

	private static final RNCParser INSTANCE = new RNCParser();

	private RNCParser() {
	}

	public static RNCParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses the text; the document gets a text document for the text and URI,
	 * and its errors sorted by start offset.
	 */
	public RNCDocument parse(String text, String uri) {
		RNCDocument document = new RNCDocument(new TextDocument(text, uri));
		new RNCGrammarParser(text, document).parse();
		return document;
	}
}
