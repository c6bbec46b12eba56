package org.eclipse.lemminx.services.extensions.semantictokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SemanticTokens;

/**
 * Collects the semantic tokens of a document by offset and encodes them the LSP
 * way: five integers per token (delta line, delta start, length, type,
 * modifiers), in document order.
 */
public class SemanticTokensData {

	private record Token(Position position, int offset, int length, int type, int modifiers) {
	}

	private final DOMDocument document;
	private final List<Token> tokens = new ArrayList<>();

	public SemanticTokensData(DOMDocument document) {
		this.document = document;
	}

	/**
	 * Adds a token of the given length at a document offset; an offset outside the
	 * document is ignored.
	 */
	public void addToken(int offset, int length, int tokenType, int tokenModifiers) {
		try {
			Position position = document.getTextDocument().positionAt(offset);
			tokens.add(new Token(position, offset, length, tokenType, tokenModifiers));
		} catch (BadLocationException e) {
			// not in the document: no token
		}
	}

	public boolean isEmpty() {
		return tokens.isEmpty();
	}

	public SemanticTokens build() {
		List<Token> sorted = new ArrayList<>(tokens);
		sorted.sort(Comparator.comparingInt(Token::offset));
		List<Integer> data = new ArrayList<>(sorted.size() * 5);
		int line = 0, character = 0;
		for (Token token : sorted) {
			int tokenLine = token.position.getLine(), tokenCharacter = token.position.getCharacter();
			data.add(tokenLine - line);
			data.add(tokenLine == line ? tokenCharacter - character : tokenCharacter);
			data.add(token.length);
			data.add(token.type);
			data.add(token.modifiers);
			line = tokenLine;
			character = tokenCharacter;
		}
		return new SemanticTokens(data);
	}
}
