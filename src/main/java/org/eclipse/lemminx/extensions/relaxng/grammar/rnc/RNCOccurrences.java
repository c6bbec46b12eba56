package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;

/**
 * The names of an RNC text, classified by one walk over its tokens: define
 * declarations, <code>start</code> declarations, references to defines, the
 * names of elements and attributes, datatype names and the URI literals of
 * <code>include</code> and <code>external</code>.
 */
public class RNCOccurrences {

	/**
	 * What a name is.
	 */
	public enum Kind {
		/** the name of a define, before its assign operator */
		DECLARATION,
		/** the keyword <code>start</code> before an assign operator */
		START,
		/** a reference to a define in a pattern */
		REFERENCE,
		/** a name of an element or an attribute (a name class) */
		NAME,
		/** a datatype name with its prefix, such as <code>xsd:integer</code> */
		DATATYPE,
		/** the text between the quotes of an include or external URI */
		URI
	}

	/**
	 * A classified name (an escaped name without its backslash) with its offsets
	 * (end exclusive). For declarations and starts, <code>inInclude</code> tells
	 * whether they stand in the body of an include.
	 */
	public record Occurrence(Kind kind, String name, int start, int end, boolean inInclude) {
	}

	/**
	 * A significant token (neither whitespace nor comment) with its offsets (end
	 * exclusive).
	 */
	public record Token(RNCTokenType type, int start, int end, String text) {
	}

	/**
	 * A brace block: a body of statements (top level, div, include, grammar) or
	 * of a pattern, with the keyword that opens it and the offsets of its content
	 * (from after its <code>{</code> to its <code>}</code>, else the end of the
	 * text).
	 */
	private static class Block {
		final boolean statements;
		final boolean inInclude;
		final RNCTokenType keyword;
		final int start;
		int end = Integer.MAX_VALUE;
		boolean inPattern;
		int parenDepth;

		Block(boolean statements, boolean inInclude, RNCTokenType keyword, int start) {
			this.statements = statements;
			this.inInclude = inInclude;
			this.keyword = keyword;
			this.start = start;
			this.inPattern = !statements;
		}
	}

	private final List<Occurrence> occurrences = new ArrayList<>();

	private final List<Block> braceBlocks = new ArrayList<>();

	private final List<Token> tokens = new ArrayList<>();

	private RNCOccurrences(String text) {
		RNCScanner scanner = RNCScanner.createScanner(text);
		RNCTokenType type;
		while ((type = scanner.scan()) != RNCTokenType.EOS) {
			if (!type.isTrivia()) {
				tokens.add(new Token(type, scanner.getTokenOffset(), scanner.getTokenEnd(), scanner.getTokenText()));
			}
		}
		classify();
	}

	/**
	 * Classifies the names of the given RNC text.
	 */
	public static RNCOccurrences of(String text) {
		return new RNCOccurrences(text);
	}

	/**
	 * Returns all the occurrences in document order.
	 */
	public List<Occurrence> getOccurrences() {
		return occurrences;
	}

	/**
	 * Returns the significant tokens in document order.
	 */
	public List<Token> getTokens() {
		return tokens;
	}

	/**
	 * Returns the index of the first token that starts at or after the offset,
	 * or the number of tokens when there is none.
	 */
	public int tokenIndexAt(int offset) {
		int i = 0;
		while (i < tokens.size() && tokens.get(i).start() < offset) {
			i++;
		}
		return i;
	}

	/**
	 * Returns the occurrence that holds the offset, else the one that ends at it,
	 * else null.
	 */
	public Occurrence findAt(int offset) {
		Occurrence endingAt = null;
		for (Occurrence occurrence : occurrences) {
			if (occurrence.start() <= offset && offset < occurrence.end()) {
				return occurrence;
			}
			if (occurrence.end() == offset) {
				endingAt = occurrence;
			}
		}
		return endingAt;
	}

	/**
	 * Returns the keyword that opens the innermost brace block holding the offset
	 * (element, attribute, list, mixed, grammar, div or include), or null at the
	 * top level.
	 */
	public RNCTokenType blockAt(int offset) {
		Block inner = null;
		for (Block block : braceBlocks) {
			if (block.start <= offset && offset <= block.end) {
				inner = block;
			}
		}
		return inner != null ? inner.keyword : null;
	}

	/**
	 * Returns the occurrences of the given kind and name in document order.
	 */
	public List<Occurrence> find(Kind kind, String name) {
		return occurrences.stream().filter(o -> o.kind() == kind && o.name().equals(name))
				.collect(Collectors.toList());
	}

	private void classify() {
		Deque<Block> blocks = new ArrayDeque<>();
		blocks.push(new Block(true, false, null, 0));
		boolean nameClass = false;
		RNCTokenType nameClassKeyword = null;
		int nameClassParens = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			Block block = blocks.peek();
			RNCTokenType type = token.type();
			if (type == RNCTokenType.BracketOpen) {
				i = skipBlock(i, RNCTokenType.BracketOpen, RNCTokenType.BracketClose);
				continue;
			}
			if (nameClass) {
				if (type == RNCTokenType.ParenOpen) {
					nameClassParens++;
				} else if (type == RNCTokenType.ParenClose) {
					nameClassParens--;
				} else if (type == RNCTokenType.BraceOpen && nameClassParens <= 0) {
					nameClass = false;
					blocks.push(open(new Block(false, block.inInclude, nameClassKeyword, token.end())));
				} else if (type == RNCTokenType.Identifier || type.isKeyword()) {
					add(Kind.NAME, token);
				}
				continue;
			}
			if (block.statements && block.parenDepth <= 0 && isStatementStart(i)) {
				block.inPattern = false;
				block.parenDepth = 0;
				switch (type) {
				case Identifier:
				case KeywordStart:
					occurrences.add(new Occurrence(type == RNCTokenType.Identifier ? Kind.DECLARATION : Kind.START,
							name(token), token.start(), token.end(), block.inInclude));
					block.inPattern = true;
					// past the assign operator
					i++;
					break;
				case KeywordInclude:
					if (next(i) == RNCTokenType.Literal) {
						addUri(tokens.get(++i));
					}
					i = skipToBrace(i);
					if (tokens.get(i).type() == RNCTokenType.BraceOpen) {
						blocks.push(open(new Block(true, true, type, tokens.get(i).end())));
					}
					break;
				case KeywordDiv:
					i = skipToBrace(i);
					if (tokens.get(i).type() == RNCTokenType.BraceOpen) {
						blocks.push(open(new Block(true, block.inInclude, type, tokens.get(i).end())));
					}
					break;
				default:
					// namespace, default namespace and datatypes declarations: their last token is at
					// most four tokens away, the literal or inherit
					int last = Math.min(i + 4, tokens.size() - 1);
					while (i < last && tokens.get(i).type() != RNCTokenType.Literal
							&& tokens.get(i).type() != RNCTokenType.KeywordInherit) {
						i++;
					}
					break;
				}
				continue;
			}
			if (!block.inPattern) {
				if (type == RNCTokenType.BraceClose) {
					close(blocks, token);
					continue;
				}
				// a pattern outside any define: the top-level pattern of a schema without
				// grammar content
				block.inPattern = true;
			}
			switch (type) {
			case KeywordElement:
			case KeywordAttribute:
				nameClass = true;
				nameClassKeyword = type;
				nameClassParens = 0;
				break;
			case KeywordGrammar:
				if (next(i) == RNCTokenType.BraceOpen) {
					blocks.push(open(new Block(true, false, type, tokens.get(++i).end())));
				}
				break;
			case KeywordParent:
				if (next(i) == RNCTokenType.Identifier) {
					i++;
				}
				break;
			case KeywordExternal:
				if (next(i) == RNCTokenType.Literal) {
					addUri(tokens.get(++i));
				}
				// inherit = prefix: the prefix is no reference
				if (next(i) == RNCTokenType.KeywordInherit && next(i + 1) == RNCTokenType.Assign) {
					i += next(i + 2) == RNCTokenType.Identifier ? 3 : 2;
				}
				break;
			case KeywordString:
			case KeywordToken:
				i = skipParams(i);
				break;
			case Backslash:
				if (i + 1 < tokens.size()) {
					add(Kind.REFERENCE, tokens.get(++i));
				}
				break;
			case Identifier:
				if (next(i) == RNCTokenType.Colon && i + 2 < tokens.size()) {
					Token local = tokens.get(i + 2);
					occurrences.add(new Occurrence(Kind.DATATYPE, token.text() + ":" + local.text(), token.start(),
							local.end(), false));
					i = skipParams(i + 2);
				} else {
					add(Kind.REFERENCE, token);
				}
				break;
			case ParenOpen:
				block.parenDepth++;
				break;
			case ParenClose:
				block.parenDepth--;
				break;
			case BraceOpen:
				RNCTokenType keyword = i > 0 ? tokens.get(i - 1).type() : null;
				blocks.push(open(new Block(false, block.inInclude, keyword, token.end())));
				break;
			case BraceClose:
				close(blocks, token);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns true when the token at i starts a statement: a name or
	 * <code>start</code> followed by an assign operator, or a declaration,
	 * include or div keyword.
	 */
	private boolean isStatementStart(int i) {
		switch (tokens.get(i).type()) {
		case Identifier:
		case KeywordStart:
			return next(i) != null && next(i).isAssign();
		case KeywordNamespace:
		case KeywordDefault:
		case KeywordDatatypes:
		case KeywordInclude:
		case KeywordDiv:
			return true;
		default:
			return false;
		}
	}

	private RNCTokenType next(int i) {
		return i + 1 < tokens.size() ? tokens.get(i + 1).type() : null;
	}

	/**
	 * Returns the index of the <code>{</code> that follows i before the next
	 * statement, else the index before that statement.
	 */
	private int skipToBrace(int i) {
		int j = i + 1;
		while (j < tokens.size() && tokens.get(j).type() != RNCTokenType.BraceOpen && !isStatementStart(j)) {
			if (tokens.get(j).type() == RNCTokenType.BracketOpen) {
				j = skipBlock(j, RNCTokenType.BracketOpen, RNCTokenType.BracketClose);
			}
			j++;
		}
		return j < tokens.size() && tokens.get(j).type() == RNCTokenType.BraceOpen ? j : j - 1;
	}

	/**
	 * Skips the parameters block that may follow the datatype name at i.
	 */
	private int skipParams(int i) {
		return next(i) == RNCTokenType.BraceOpen ? skipBlock(i + 1, RNCTokenType.BraceOpen, RNCTokenType.BraceClose)
				: i;
	}

	/**
	 * Returns the index of the <code>}</code> that closes the <code>{</code> at
	 * token index i, or the last index.
	 */
	public int findClosingBrace(int i) {
		return skipBlock(i, RNCTokenType.BraceOpen, RNCTokenType.BraceClose);
	}

	/**
	 * Returns the index of the token that closes the block opened at i, or the
	 * last index.
	 */
	private int skipBlock(int i, RNCTokenType open, RNCTokenType close) {
		int depth = 0;
		for (; i < tokens.size(); i++) {
			if (tokens.get(i).type() == open) {
				depth++;
			} else if (tokens.get(i).type() == close && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	private Block open(Block block) {
		braceBlocks.add(block);
		return block;
	}

	/**
	 * Ends the innermost block (never the top level) at the given
	 * <code>}</code>.
	 */
	private static void close(Deque<Block> stack, Token brace) {
		if (stack.size() > 1) {
			stack.pop().end = brace.start();
		}
	}

	private void add(Kind kind, Token token) {
		occurrences.add(new Occurrence(kind, name(token), token.start(), token.end(), false));
	}

	/**
	 * Returns the name of a token, without the backslash of an escaped name.
	 */
	private static String name(Token token) {
		return token.text().startsWith("\\") ? token.text().substring(1) : token.text();
	}

	private void addUri(Token literal) {
		String text = literal.text();
		int quotes = text.startsWith("\"\"\"") || text.startsWith("'''") ? 3 : 1;
		// an unterminated literal (still being typed) runs to the end of its token
		boolean closed = text.length() >= 2 * quotes && text.endsWith(text.substring(0, quotes));
		int end = closed ? literal.end() - quotes : literal.end();
		occurrences.add(new Occurrence(Kind.URI, text.substring(quotes, end - literal.start()),
				literal.start() + quotes, end, false));
	}
}
