/*
 * Lexes RELAX NG Compact text on demand. Each scan marks tokenOffset at pos, consumes one token
 * and leaves pos at its end, so the getters describe that token until the next scan. It never
 * fails on input: unmatched characters become Unknown, an unclosed literal stops at the line or
 * text end, and at the end every call returns EOS. Keyword kinds are derived from the enum names
 * rather than a written list.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits RELAX NG Compact text into tokens, one per {@link #scan()} call,
 * with absolute offsets. Whitespace and comments are tokens too.
 */
public class RNCScanner {

	private static final Map<String, RNCTokenType> KEYWORDS = new HashMap<>();

	static {
		// Each keyword kind maps to its enum name without the prefix and with a lower-case first
		// letter, so KeywordNotAllowed maps to notAllowed.
		for (RNCTokenType type : RNCTokenType.values()) {
			if (type.isKeyword()) {
				String word = type.name().substring("Keyword".length());
				KEYWORDS.put(Character.toLowerCase(word.charAt(0)) + word.substring(1), type);
			}
		}
	}

	private final String input;
	private int pos;
	private int tokenOffset;

	private RNCScanner(String input, int initialOffset) {
		this.input = input;
		// An initial offset starts scanning mid-text while token offsets stay absolute.
		this.pos = initialOffset;
	}

	public static RNCScanner createScanner(String input) {
		return createScanner(input, 0);
	}

	public static RNCScanner createScanner(String input, int initialOffset) {
		return new RNCScanner(input, initialOffset);
	}

	/**
	 * Scans the next token; returns {@link RNCTokenType#EOS} at (and after) the end.
	 */
	public RNCTokenType scan() {
		tokenOffset = pos;
		if (pos >= input.length()) {
			// pos is clamped, so an initial offset past the end and every repeated call return EOS
			// at the text length.
			pos = tokenOffset = input.length();
			return RNCTokenType.EOS;
		}
		char c = input.charAt(pos++);
		switch (c) {
		case ' ', '\t', '\n', '\r':
			// A run of spaces, tabs and line breaks is one token.
			while (pos < input.length() && isWhitespace(input.charAt(pos))) {
				pos++;
			}
			return RNCTokenType.Whitespace;
		case '#':
			// ## starts a documentation comment; a comment runs up to, but not including, the line
			// break.
			boolean doc = pos < input.length() && input.charAt(pos) == '#';
			while (pos < input.length() && !isNewline(input.charAt(pos))) {
				pos++;
			}
			return doc ? RNCTokenType.DocumentationComment : RNCTokenType.Comment;
		case '"', '\'':
			scanLiteral(c);
			return RNCTokenType.Literal;
		case '\\':
			// A backslash before a name start makes an escaped name whose text keeps the backslash
			// and is never looked up as a keyword, so \element is an Identifier.
			if (pos < input.length() && isNameStart(input.charAt(pos))) {
				scanName();
				return RNCTokenType.Identifier;
			}
			return RNCTokenType.Backslash;
		case '|':
			// |= and &= are single tokens; follows consumes the = only when it is present.
			return follows('=') ? RNCTokenType.AssignChoice : RNCTokenType.Pipe;
		case '&':
			return follows('=') ? RNCTokenType.AssignInterleave : RNCTokenType.Ampersand;
		case '=':
			return RNCTokenType.Assign;
		case ',':
			return RNCTokenType.Comma;
		case '?':
			return RNCTokenType.QuestionMark;
		case '*':
			return RNCTokenType.Star;
		case '+':
			return RNCTokenType.Plus;
		case '-':
			return RNCTokenType.Minus;
		case '~':
			return RNCTokenType.Tilde;
		case ':':
			return RNCTokenType.Colon;
		case '{':
			return RNCTokenType.BraceOpen;
		case '}':
			return RNCTokenType.BraceClose;
		case '(':
			return RNCTokenType.ParenOpen;
		case ')':
			return RNCTokenType.ParenClose;
		case '[':
			return RNCTokenType.BracketOpen;
		case ']':
			return RNCTokenType.BracketClose;
		default:
			if (isNameStart(c)) {
				scanName();
				// The whole name is looked up, so elements stays an Identifier. Names may contain
				// - and ., so a-b is one token.
				return KEYWORDS.getOrDefault(getTokenText(), RNCTokenType.Identifier);
			}
			// A digit or any other unhandled character is a one-character Unknown token.
			return RNCTokenType.Unknown;
		}
	}

	public int getTokenOffset() {
		return tokenOffset;
	}

	public int getTokenEnd() {
		return pos;
	}

	public String getTokenText() {
		return input.substring(tokenOffset, pos);
	}

	private void scanLiteral(char quote) {
		String triple = String.valueOf(quote).repeat(3);
		// A triple-quoted literal may span lines, and when unclosed it runs to the end of the
		// text.
		if (input.startsWith(triple, tokenOffset)) {
			int close = input.indexOf(triple, tokenOffset + 3);
			pos = close < 0 ? input.length() : close + 3;
			return;
		}
		// A single-quoted literal ends after its closing quote or, when unclosed, just before the
		// line break.
		while (pos < input.length() && !isNewline(input.charAt(pos))) {
			if (input.charAt(pos++) == quote) {
				return;
			}
		}
	}

	private void scanName() {
		while (pos < input.length() && isNameChar(input.charAt(pos))) {
			pos++;
		}
	}

	private boolean follows(char c) {
		if (pos < input.length() && input.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || isNewline(c);
	}

	private static boolean isNewline(char c) {
		return c == '\n' || c == '\r';
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}
}
