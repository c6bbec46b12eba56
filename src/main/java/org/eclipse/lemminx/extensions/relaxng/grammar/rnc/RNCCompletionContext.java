package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Kind;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Occurrence;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;

/**
 * Where the caret of an RNC completion request stands, found from the tokens
 * before it: the kind of proposals that fit, the offset where the replaced
 * text starts, and the text typed before it that decides the proposals (the
 * folder of a path, the prefix of a datatype name), else null.
 */
record RNCCompletionContext(Place place, int start, String prefix) {

	/**
	 * The places completion knows.
	 */
	enum Place {
		/** a comment or a literal that is no include or external URI */
		NONE,
		/** the URI literal of an include or external */
		PATH,
		/** after <code>namespace p =</code> */
		NAMESPACE_URI,
		/** after <code>datatypes p =</code> */
		DATATYPES_URI,
		/** right after the assign operator of <code>start</code> */
		START,
		/** a pattern */
		PATTERN,
		/** the pattern of an attribute */
		ATTRIBUTE,
		/** the content of a grammar: top level, div or grammar block */
		GRAMMAR,
		/** the body of an include */
		INCLUDE_BODY
	}

	/**
	 * Returns the context of the caret at the offset of the text.
	 */
	static RNCCompletionContext of(String text, int offset) {
		RNCOccurrences occurrences = RNCOccurrences.of(text);
		int wordStart = offset;
		while (wordStart > 0 && isWordChar(text.charAt(wordStart - 1))) {
			wordStart--;
		}
		List<RNCTokenType> before = new ArrayList<>();
		RNCScanner scanner = RNCScanner.createScanner(text);
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.EOS && scanner.getTokenOffset() < offset) {
			int end = scanner.getTokenEnd();
			if (type.isComment() && offset <= end) {
				return new RNCCompletionContext(Place.NONE, offset, null);
			}
			if (type == RNCTokenType.Literal && (offset < end || !isClosed(scanner.getTokenText()))) {
				return inLiteral(text, offset, occurrences);
			}
			if (!type.isTrivia() && end <= wordStart) {
				before.add(type);
			}
		}
		int colon = text.substring(wordStart, offset).indexOf(':');
		String prefix = colon > 0 ? text.substring(wordStart, wordStart + colon) : null;
		return new RNCCompletionContext(place(before, occurrences.blockAt(wordStart)), wordStart, prefix);
	}

	private static Place place(List<RNCTokenType> before, RNCTokenType block) {
		if (block == RNCTokenType.KeywordAttribute) {
			return Place.ATTRIBUTE;
		}
		if (block != null && block != RNCTokenType.KeywordInclude && block != RNCTokenType.KeywordDiv
				&& block != RNCTokenType.KeywordGrammar) {
			return Place.PATTERN;
		}
		// grammar content, or a pattern of a define or start
		RNCTokenType previous = back(before, 1);
		if (previous == null) {
			return block == RNCTokenType.KeywordInclude ? Place.INCLUDE_BODY : Place.GRAMMAR;
		}
		if (previous.isAssign()) {
			if (back(before, 2) == RNCTokenType.KeywordNamespace || back(before, 3) == RNCTokenType.KeywordNamespace) {
				return Place.NAMESPACE_URI;
			}
			if (back(before, 3) == RNCTokenType.KeywordDatatypes) {
				return Place.DATATYPES_URI;
			}
			return back(before, 2) == RNCTokenType.KeywordStart ? Place.START : Place.PATTERN;
		}
		switch (previous) {
		case Pipe:
		case Comma:
		case Ampersand:
		case ParenOpen:
			return Place.PATTERN;
		default:
			return block == RNCTokenType.KeywordInclude ? Place.INCLUDE_BODY : Place.GRAMMAR;
		}
	}

	/**
	 * In a literal, only the URI of an include or external has proposals: the
	 * files of the folder typed before the last slash.
	 */
	private static RNCCompletionContext inLiteral(String text, int offset, RNCOccurrences occurrences) {
		for (Occurrence occurrence : occurrences.getOccurrences()) {
			if (occurrence.kind() == Kind.URI && occurrence.start() <= offset && offset <= occurrence.end()) {
				String typed = text.substring(occurrence.start(), offset);
				String folder = typed.substring(0, typed.lastIndexOf('/') + 1);
				return new RNCCompletionContext(Place.PATH, occurrence.start() + folder.length(), folder);
			}
		}
		return new RNCCompletionContext(Place.NONE, offset, null);
	}

	/**
	 * Returns the significant token n places back, or null.
	 */
	private static RNCTokenType back(List<RNCTokenType> tokens, int n) {
		return tokens.size() >= n ? tokens.get(tokens.size() - n) : null;
	}

	private static boolean isClosed(String literal) {
		return literal.length() > 1 && literal.charAt(literal.length() - 1) == literal.charAt(0);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == ':';
	}
}
