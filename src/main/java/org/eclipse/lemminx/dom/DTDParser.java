/*
 * Reads DTD text with the cursor pos. parse dispatches on the keyword at pos; each declaration
 * reader calls readDeclaration, which splits the rest into Tokens (words, quoted literals, groups)
 * and sets the node's end, then interprets the token list by index. Comments and processing
 * instructions reuse DOMParser's static readers. A '<' ends any unterminated declaration, and in
 * internal-subset mode a ']' also ends it and the whole parse, so the caller can resume after the
 * subset.
 */
package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads DTD markup declarations, comments and processing instructions into a
 * parent node: a DTD document or a DOCTYPE's internal subset. Anything else
 * (whitespace, parameter-entity references, stray text) is skipped.
 */
class DTDParser {

	private static final int WORD = 0, LITERAL = 1, GROUP = 2;

	/**
	 * Offsets into the text, end exclusive; a literal includes its quotes, a group its parentheses
	 * and suffix.
	 */
	private record Token(int kind, int start, int end) {
	}

	private final DOMDocument document;
	private final String text;
	private final boolean internalSubset;
	private int pos;

	DTDParser(DOMDocument document, boolean internalSubset) {
		this.document = document;
		this.text = document.getText();
		this.internalSubset = internalSubset;
	}

	/**
	 * Parses from the offset into the parent; stops at the end of the text, or at
	 * {@code ]} in an internal subset. Returns the offset where it stopped.
	 */
	int parse(DOMNode parent, int from) {
		pos = from;
		while (pos < text.length()) {
			// Only in an internal subset; in a DTD file a ']' is skipped like any stray character.
			if (internalSubset && text.charAt(pos) == ']') {
				break;
			}
			if (text.startsWith("<!--", pos)) {
				pos = DOMParser.parseComment(document, parent, pos);
			} else if (text.startsWith("<?", pos)) {
				pos = DOMParser.parseProcessingInstruction(document, parent, pos);
			} else if (text.startsWith("<!ELEMENT", pos)) {
				parent.addChild(parseElement());
			} else if (text.startsWith("<!ATTLIST", pos)) {
				parent.addChild(parseAttlist());
			} else if (text.startsWith("<!ENTITY", pos)) {
				parent.addChild(parseEntity());
			} else if (text.startsWith("<!NOTATION", pos)) {
				parent.addChild(parseNotation());
			} else {
				// Whitespace, "%name;" references and other text are skipped one character at a
				// time.
				pos++;
			}
		}
		return pos;
	}

	private DTDDeclNode parseElement() {
		DTDElementDecl decl = new DTDElementDecl(document, pos);
		List<Token> tokens = readDeclaration(decl, "<!ELEMENT".length());
		if (setName(decl, tokens, 0) && tokens.size() > 1) {
			// Spans the first to last content token, keeping inner spacing: <!ELEMENT a (b, c)*>
			// gives "(b, c)*".
			decl.content = text.substring(tokens.get(1).start, tokens.get(tokens.size() - 1).end);
		}
		return decl;
	}

	private DTDDeclNode parseAttlist() {
		DTDAttlistDecl decl = new DTDAttlistDecl(document, pos);
		List<Token> tokens = readDeclaration(decl, "<!ATTLIST".length());
		setName(decl, tokens, 0);
		// After the element name, tokens come as name, type, default per attribute.
		int i = 1;
		while (i < tokens.size()) {
			Token name = tokens.get(i++);
			// A literal or group where a name belongs is skipped so the next word starts a new
			// definition.
			if (name.kind != WORD) {
				continue;
			}
			DTDAttDef def = new DTDAttDef(document, name.start, name.end);
			decl.addAttribute(def);
			// The type is absent when the next token is already a default. An enumerated type is
			// one GROUP token; NOTATION also takes its group, so "type NOTATION (gif|png)
			// #IMPLIED" yields one IMPLIED definition.
			if (i < tokens.size() && !isDefault(tokens.get(i))) {
				// the type, with the group of a NOTATION type
				if (is(tokens.get(i++), "NOTATION") && i < tokens.size() && tokens.get(i).kind == GROUP) {
					i++;
				}
			}
			// Without a default the kind stays NONE; an unknown '#' word is consumed and also
			// leaves NONE.
			if (i < tokens.size() && isDefault(tokens.get(i))) {
				Token dflt = tokens.get(i++);
				if (dflt.kind == LITERAL) {
					def.defaultKind = DTDAttDef.DefaultKind.VALUE;
					def.defaultValue = literal(dflt);
				} else if (is(dflt, "#REQUIRED")) {
					def.defaultKind = DTDAttDef.DefaultKind.REQUIRED;
				} else if (is(dflt, "#IMPLIED")) {
					def.defaultKind = DTDAttDef.DefaultKind.IMPLIED;
				} else if (is(dflt, "#FIXED")) {
					def.defaultKind = DTDAttDef.DefaultKind.FIXED;
					// #FIXED without a following literal keeps a null value.
					if (i < tokens.size() && tokens.get(i).kind == LITERAL) {
						def.defaultValue = literal(tokens.get(i++));
					}
				}
			}
		}
		return decl;
	}

	private DTDDeclNode parseEntity() {
		DTDEntityDecl decl = new DTDEntityDecl(document, pos);
		List<Token> tokens = readDeclaration(decl, "<!ENTITY".length());
		int i = 0;
		// "%" must be its own word; "%name" would become the name itself.
		if (!tokens.isEmpty() && is(tokens.get(0), "%")) {
			decl.parameter = true;
			i++;
		}
		// The post-increment lets externalId start after the name; without a name both ids stay
		// null.
		if (setName(decl, tokens, i++)) {
			String[] ids = externalId(tokens, i);
			decl.publicId = ids[0];
			decl.systemId = ids[1];
		}
		return decl;
	}

	private DTDDeclNode parseNotation() {
		DTDNotationDecl decl = new DTDNotationDecl(document, pos);
		List<Token> tokens = readDeclaration(decl, "<!NOTATION".length());
		setName(decl, tokens, 0);
		return decl;
	}

	/**
	 * Reads {@code SYSTEM "s"} or {@code PUBLIC "p" ["s"]} at index i into
	 * {publicId, systemId}.
	 */
	private String[] externalId(List<Token> tokens, int i) {
		String[] ids = new String[2];
		// Missing literals give null: PUBLIC "p" alone leaves systemId null.
		if (i < tokens.size() && is(tokens.get(i), "SYSTEM")) {
			ids[1] = literalAt(tokens, i + 1);
		} else if (i < tokens.size() && is(tokens.get(i), "PUBLIC")) {
			ids[0] = literalAt(tokens, i + 1);
			ids[1] = literalAt(tokens, i + 2);
		}
		return ids;
	}

	/**
	 * Fails when the token is missing or not a WORD, as in <!ELEMENT (a)>, leaving the name null.
	 */
	private boolean setName(DTDDeclNode decl, List<Token> tokens, int i) {
		if (i < tokens.size() && tokens.get(i).kind == WORD) {
			decl.setName(tokens.get(i).start, tokens.get(i).end);
			return true;
		}
		return false;
	}

	/**
	 * Splits the declaration after its keyword into words, quoted literals and
	 * parenthesized groups (with their occurrence suffix), up to {@code >}. An
	 * unterminated declaration stops before the next {@code <} (or {@code ]} in an
	 * internal subset). Sets the declaration's end.
	 */
	private List<Token> readDeclaration(DOMNode decl, int keywordLength) {
		List<Token> tokens = new ArrayList<>();
		pos += keywordLength;
		while (true) {
			skipWhitespace();
			// The stop character is left at pos so the parse loop handles it next.
			if (pos >= text.length() || isStop(text.charAt(pos))) {
				break;
			}
			char c = text.charAt(pos);
			if (c == '>') {
				pos++;
				break;
			}
			int start = pos;
			if (c == '"' || c == '\'') {
				int close = text.indexOf(c, pos + 1);
				pos = close == -1 ? text.length() : close + 1;
				tokens.add(new Token(LITERAL, start, pos));
			} else if (c == '(') {
				// Counts nesting so "((a|b),c)+" ends after the ')' that brings depth back to 0,
				// then takes the suffix; an unbalanced group stops before '>' or a stop character.
				int depth = 0;
				while (pos < text.length() && text.charAt(pos) != '>' && !isStop(text.charAt(pos))) {
					char g = text.charAt(pos++);
					if (g == '(') {
						depth++;
					} else if (g == ')' && --depth == 0) {
						break;
					}
				}
				while (pos < text.length() && "?*+".indexOf(text.charAt(pos)) != -1) {
					pos++;
				}
				tokens.add(new Token(GROUP, start, pos));
			} else {
				// A word is never empty, since every character that ends it is handled above;
				// "#FIXED\"x\"" splits into a word and a literal.
				while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
						&& "\"'(>".indexOf(text.charAt(pos)) == -1 && !isStop(text.charAt(pos))) {
					pos++;
				}
				tokens.add(new Token(WORD, start, pos));
			}
		}
		decl.end = pos;
		return tokens;
	}

	private boolean isStop(char c) {
		return c == '<' || (internalSubset && c == ']');
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean isDefault(Token token) {
		// A literal, or a word starting with '#'.
		return token.kind == LITERAL || (token.kind == WORD && text.charAt(token.start) == '#');
	}

	private boolean is(Token token, String word) {
		// The length check makes the match exact, so "PUBLICX" is not PUBLIC.
		return token.kind == WORD && text.regionMatches(token.start, word, 0, word.length())
				&& token.end - token.start == word.length();
	}

	private String literalAt(List<Token> tokens, int i) {
		return i < tokens.size() && tokens.get(i).kind == LITERAL ? literal(tokens.get(i)) : null;
	}

	private String literal(Token token) {
		int end = token.end;
		// The closing quote is dropped only when present: an unclosed "abc yields abc, a lone
		// quote yields an empty string.
		if (end - token.start >= 2 && text.charAt(end - 1) == text.charAt(token.start)) {
			end--;
		}
		return text.substring(token.start + 1, end);
	}
}
