package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings.RNCFormattingSettings;
import org.eclipse.lemminx.utils.TextEditUtils;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Re-prints an RNC document token by token: one space between tokens on a
 * line (with the exceptions of the operators), line breaks where the source
 * had them or where a block written as <code>name{content}</code> is
 * expanded, block indentation of two spaces, and top-level items (declarations,
 * start, defines, include, div with their leading comments) separated by the
 * configured number of blank lines.
 */
final class RNCFormatter {

	private static final int INDENT = 2;

	/**
	 * The place of a token in the top-level layout.
	 */
	private enum Role {
		NONE,
		/** the first token of a top-level item, or of the comments before it */
		HEAD,
		/** a comment after the head of an item, or the item's first token after its comments */
		ATTACHED
	}

	/**
	 * A token that is not whitespace, with the number of line breaks that the
	 * source has before it.
	 */
	private static class Token {
		final RNCTokenType type;
		final String text;
		final int start;
		final int end;
		final int breaks;
		Role role = Role.NONE;
		/** for heads: the item is a namespace or datatypes declaration */
		boolean declaration;
		/** the token is part of the name class of an element or attribute */
		boolean nameClass;
		/** the token is the first of its name class */
		boolean nameClassStart;

		Token(RNCTokenType type, String text, int start, int end, int breaks) {
			this.type = type;
			this.text = text;
			this.start = start;
			this.end = end;
			this.breaks = breaks;
		}

		boolean isComment() {
			return type.isComment();
		}
	}

	/**
	 * An open brace block: the indent of its closing brace, and whether it is
	 * expanded onto several lines.
	 */
	private record Block(int base, boolean expanded) {
	}

	private final String text;
	private final int blankLines;
	private final String delimiter;
	private final List<Token> tokens = new ArrayList<>();
	private boolean finalNewline;

	private final StringBuilder out = new StringBuilder();
	private final Deque<Block> blocks = new ArrayDeque<>();
	private int lineStart;
	private int lineIndent;
	private boolean linePipe;
	private int nameClassColumn;
	private boolean seenItem;
	private boolean lastItemDeclaration;

	private RNCFormatter(String text, RNCFormattingSettings settings) {
		this.text = text;
		this.blankLines = settings != null ? settings.getBlankLinesBetweenDefines()
				: new RNCFormattingSettings().getBlankLinesBetweenDefines();
		this.delimiter = TextEditUtils.lineDelimiter(text);
	}

	/**
	 * Returns one edit replacing the whole document with its formatted text, or
	 * no edit when the text is already formatted or its braces do not balance.
	 */
	static List<TextEdit> format(TextDocument document, RNCFormattingSettings settings)
			throws BadLocationException {
		String text = document.getText();
		RNCFormatter formatter = new RNCFormatter(text, settings);
		if (!formatter.scan()) {
			return Collections.emptyList();
		}
		formatter.classify(RNCParser.getInstance().parse(text, document.getUri()));
		String formatted = formatter.print();
		if (formatted.equals(text)) {
			return Collections.emptyList();
		}
		Range range = new Range(document.positionAt(0), document.positionAt(text.length()));
		return List.of(new TextEdit(range, formatted));
	}

	/**
	 * Reads the tokens; returns false when the braces do not balance.
	 */
	private boolean scan() {
		RNCScanner scanner = RNCScanner.createScanner(text);
		int breaks = 0;
		int depth = 0;
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.EOS) {
			if (type == RNCTokenType.Whitespace) {
				breaks = lineBreaks(scanner.getTokenText());
				continue;
			}
			depth += type == RNCTokenType.BraceOpen ? 1 : type == RNCTokenType.BraceClose ? -1 : 0;
			if (depth < 0) {
				return false;
			}
			tokens.add(new Token(type, scanner.getTokenText(), scanner.getTokenOffset(), scanner.getTokenEnd(),
					breaks));
			breaks = 0;
		}
		finalNewline = breaks > 0 && !tokens.isEmpty();
		return depth == 0;
	}

	/**
	 * Marks the heads of the top-level items and the attached comments, and the
	 * tokens of name classes, from the parse of the text.
	 */
	private void classify(RNCDocument document) {
		Map<Integer, Boolean> heads = new HashMap<>();
		for (RNCNode item : document.getChildren()) {
			if (item instanceof RNCPrefixDecl || item instanceof RNCAssignment || item instanceof RNCInclude
					|| item instanceof RNCDiv) {
				heads.put(item.getStart(), item instanceof RNCPrefixDecl);
			}
		}
		TreeMap<Integer, Integer> nameClasses = new TreeMap<>();
		for (RNCNameClassNode node : document.collect(RNCNameClassNode.class, new ArrayList<>())) {
			if (node.getName() != null) {
				nameClasses.put(node.getNameStart(), node.getNameEnd());
			}
		}
		for (Token token : tokens) {
			Map.Entry<Integer, Integer> nameClass = nameClasses.floorEntry(token.start);
			token.nameClass = nameClass != null && token.start < nameClass.getValue();
			token.nameClassStart = token.nameClass && token.start == nameClass.getKey();
			Boolean declaration = heads.get(token.start);
			if (declaration != null) {
				token.role = Role.HEAD;
				token.declaration = declaration;
			}
		}
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (depth == 0 && token.isComment() && (i == 0 || token.breaks > 0)) {
				i = attachComments(i) - 1;
				continue;
			}
			depth += token.type == RNCTokenType.BraceOpen ? 1 : token.type == RNCTokenType.BraceClose ? -1 : 0;
		}
	}

	/**
	 * Makes the run of comment lines at i the head of the item that follows it
	 * (or of the end of the text); returns the index after the run.
	 */
	private int attachComments(int i) {
		int next = i + 1;
		while (next < tokens.size() && tokens.get(next).isComment() && tokens.get(next).breaks > 0) {
			next++;
		}
		Token item = next < tokens.size() ? tokens.get(next) : null;
		if (item == null || item.role == Role.HEAD) {
			tokens.get(i).role = Role.HEAD;
			tokens.get(i).declaration = item != null && item.declaration;
			for (int j = i + 1; j < tokens.size() && j <= next; j++) {
				tokens.get(j).role = Role.ATTACHED;
			}
		}
		return next;
	}

	private String print() {
		Token previous = null;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			boolean forced = previous != null && !blocks.isEmpty() && blocks.peek().expanded()
					&& (previous.type == RNCTokenType.BraceOpen || token.type == RNCTokenType.BraceClose);
			boolean newLine = previous == null || token.breaks > 0 || forced || token.role != Role.NONE;
			if (previous != null && newLine) {
				out.append(delimiter.repeat(lineBreaks(token)));
				lineStart = out.length();
				lineIndent = indent(token);
				out.append(" ".repeat(lineIndent));
			} else if (previous != null && needsSpace(previous, token)) {
				out.append(' ');
			}
			if (newLine) {
				linePipe = token.type == RNCTokenType.Pipe && !token.nameClass;
			}
			if (token.role == Role.HEAD) {
				seenItem = true;
				lastItemDeclaration = token.declaration;
			}
			if (token.nameClassStart) {
				nameClassColumn = out.length() - lineStart;
			}
			out.append(token.isComment() ? token.text.stripTrailing() : token.text);
			if (token.type == RNCTokenType.BraceOpen) {
				blocks.push(new Block(lineIndent + (linePipe ? INDENT : 0), isExpanded(i)));
			} else if (token.type == RNCTokenType.BraceClose) {
				blocks.pop();
			}
			previous = token;
		}
		if (finalNewline) {
			out.append(delimiter);
		}
		return out.toString();
	}

	/**
	 * Returns the number of line breaks before a token that starts a line.
	 */
	private int lineBreaks(Token token) {
		switch (token.role) {
		case ATTACHED:
			return blankLines < 0 ? Math.max(1, token.breaks) : 1;
		case HEAD:
			if (blankLines < 0) {
				return Math.max(1, token.breaks);
			}
			return token.declaration && lastItemDeclaration ? 1 : blankLines + 1;
		default:
			return Math.max(1, Math.min(token.breaks, 2));
		}
	}

	/**
	 * Returns the indent of a token that starts a line.
	 */
	private int indent(Token token) {
		if (token.nameClass && !token.nameClassStart) {
			return nameClassColumn;
		}
		if (!blocks.isEmpty()) {
			return blocks.peek().base() + (token.type == RNCTokenType.BraceClose ? 0 : INDENT);
		}
		return token.role != Role.NONE || !seenItem ? 0 : INDENT;
	}

	/**
	 * Returns true when the block opened at i is written <code>{content</code>:
	 * its content then goes on its own lines.
	 */
	private boolean isExpanded(int i) {
		int end = tokens.get(i).end;
		return end < text.length() && !Character.isWhitespace(text.charAt(end)) && i + 1 < tokens.size()
				&& tokens.get(i + 1).type != RNCTokenType.BraceClose;
	}

	private static boolean needsSpace(Token previous, Token token) {
		switch (token.type) {
		case Comma:
		case ParenClose:
		case Colon:
			return false;
		case QuestionMark:
		case Star:
		case Plus:
			if (!token.nameClass) {
				return false;
			}
			break;
		case Pipe:
			if (token.nameClass) {
				return false;
			}
			break;
		default:
			break;
		}
		switch (previous.type) {
		case ParenOpen:
		case Backslash:
		case Colon:
			return false;
		case Pipe:
			return !previous.nameClass;
		default:
			return true;
		}
	}

	private static int lineBreaks(String whitespace) {
		return whitespace.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1).length - 1;
	}
}
