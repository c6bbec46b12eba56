/*
 * Turns RNC text into the node tree and syntax-error list of an RNCDocument. The constructor scans
 * the whole text into one token stream, and every method then shares it as a single cursor: each
 * reads with peek, consumes with next, and takes node ends from lastEnd. parse runs grammarContent
 * over the document, which dispatches to declarations, assignments, include, div and annotations,
 * and falls back to pattern. pattern, block, elementOrAttribute and close recurse for nested
 * braces. Errors go straight into the document's list and are sorted once the whole text is read.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType.*;

import java.util.Comparator;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssignType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssignment;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCExternal;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNameClassNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCPrefixDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCUriNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;

/**
 * One parse run: a recursive descent over the significant tokens that builds
 * the node tree of an {@link RNCDocument} and records its syntax errors.
 * Grammar-level patterns end at the next grammar content (a define head,
 * <code>start</code>, <code>div</code>, <code>include</code>, a declaration),
 * at the enclosing <code>}</code> or at EOS; block bodies end at their own
 * <code>}</code> or at EOS.
 */
final class RNCGrammarParser {

	private final RNCTokenStream tokens;
	private final RNCDocument document;

	RNCGrammarParser(String text, RNCDocument document) {
		this.tokens = new RNCTokenStream(text);
		this.document = document;
	}

	void parse() {
		grammarContent(document, false);
		// Errors are appended as they are met, not by offset: close reports an unclosed block at
		// its opening range only after the body's inner errors. List.sort is stable, so errors
		// with equal starts keep that order.
		document.getErrors().sort(Comparator.comparingInt(RNCParseError::getStart));
	}

	/**
	 * In a block, a } returns unconsumed so the caller's close can match it; at top level a stray
	 * } is dropped without an error.
	 */
	private void grammarContent(RNCNode container, boolean inBlock) {
		while (tokens.peek() != EOS) {
			int index = tokens.index();
			int start = tokens.start();
			switch (tokens.peek()) {
			case BraceClose:
				if (inBlock) {
					return;
				}
				tokens.next();
				break;
			case KeywordDefault:
				// A default not followed by namespace is consumed on its own, with no error.
				tokens.next();
				if (tokens.peek() == KeywordNamespace) {
					namespace(container, start, true);
				}
				break;
			case KeywordNamespace:
				namespace(container, start, false);
				break;
			case KeywordDatatypes:
				tokens.next();
				prefixDecl(container, new RNCDatatypesDecl(start));
				break;
			case KeywordStart:
				assignment(container, null);
				break;
			case Identifier:
				// Only a name followed by =, |= or &= is a define. Otherwise the name gets
				// MissingAssign and the rest is read as a pattern starting at that name: for foo
				// element a { text } the error covers foo and the element lands in the container.
				if (tokens.peek(1).isAssign()) {
					assignment(container, tokens.text());
				} else {
					error(RNCErrorCode.MissingAssign, start, tokens.end());
					pattern(container, true);
				}
				break;
			case KeywordInclude:
				include(container);
				break;
			case KeywordDiv:
				div(container);
				break;
			case BracketOpen:
				annotation();
				break;
			default:
				pattern(container, true);
			}
			// When no branch consumed a token, one is skipped, so the loop always advances and
			// ends at EOS.
			if (tokens.index() == index) {
				tokens.next();
			}
		}
	}

	private void namespace(RNCNode container, int start, boolean isDefault) {
		tokens.next();
		prefixDecl(container, new RNCNamespaceDecl(start, isDefault));
	}

	/**
	 * The declaration is added before it is read, so even a broken one is in the tree. Keywords
	 * are accepted as prefixes. Without =, MissingAssign covers the keyword and prefix and a
	 * literal is still read, so namespace x "u" keeps its URI.
	 */
	private void prefixDecl(RNCNode container, RNCPrefixDecl decl) {
		container.addChild(decl);
		if (tokens.peek() == Identifier || tokens.peek().isKeyword()) {
			decl.setPrefix(unescape(tokens.text()));
			tokens.next();
		}
		if (tokens.peek() == Assign) {
			tokens.next();
			if (tokens.peek() == KeywordInherit) {
				tokens.next();
				// inherit marks the declaration closed just as a URI does, but sets no URI.
				decl.setClosed(true);
			} else if (!uri(decl)) {
				error(RNCErrorCode.MissingUri, decl.getStart(), tokens.lastEnd());
			}
		} else {
			error(RNCErrorCode.MissingAssign, decl.getStart(), tokens.lastEnd());
			uri(decl);
		}
		decl.setEnd(tokens.lastEnd());
	}

	/**
	 * Parses <code>start</code> (name null) or a define head and its pattern.
	 */
	private void assignment(RNCNode container, String name) {
		// The range of start or of the define name is taken before next, and it serves both the
		// node and the error.
		int start = tokens.start();
		int end = tokens.end();
		tokens.next();
		RNCAssignType type = switch (tokens.peek()) {
		case Assign -> RNCAssignType.ASSIGN;
		case AssignChoice -> RNCAssignType.CHOICE;
		case AssignInterleave -> RNCAssignType.INTERLEAVE;
		default -> null;
		};
		// Only start reaches here, since grammarContent calls this for a name only when an assign
		// follows. The missing = is reported on start, and what follows is read into the container
		// with no node.
		if (type == null) {
			error(RNCErrorCode.MissingAssign, start, end);
			pattern(container, true);
			return;
		}
		tokens.next();
		RNCAssignment node = name == null ? new RNCStart(start, type)
				: new RNCDefine(unescape(name), start, end, type);
		container.addChild(node);
		// At grammar level the pattern stops at the next define head or declaration, so the node
		// ends at the last token of its own pattern.
		pattern(node, true);
		node.setEnd(tokens.lastEnd());
	}

	private void include(RNCNode container) {
		RNCInclude include = new RNCInclude(tokens.start());
		reference(container, include);
		if (tokens.peek() == BraceOpen) {
			include.setBody(true);
			// uri sets closed to true; it is reset here so that, with a body, closed reflects only
			// the matching }.
			include.setClosed(false);
			int braceEnd = tokens.end();
			tokens.next();
			grammarContent(include, true);
			// An unclosed body is reported from the include keyword to the end of its {.
			close(include, include.getStart(), braceEnd);
		}
	}

	private void div(RNCNode container) {
		int start = tokens.start();
		int keywordEnd = tokens.end();
		tokens.next();
		if (tokens.peek() != BraceOpen) {
			// Without { no node is made, and the following content stays in the enclosing
			// container.
			error(RNCErrorCode.MissingOpenBrace, start, keywordEnd);
			return;
		}
		RNCDiv div = new RNCDiv(start);
		container.addChild(div);
		int braceEnd = tokens.end();
		tokens.next();
		grammarContent(div, true);
		close(div, start, braceEnd);
	}

	/**
	 * Consumes tokens until EOS, a }, or (at grammar level) the start of grammar content. Only
	 * element, attribute, external, annotations and braces lead to nodes or recursion; any other
	 * token is skipped one at a time.
	 */
	private void pattern(RNCNode container, boolean grammarLevel) {
		while (true) {
			RNCTokenType type = tokens.peek();
			if (type == EOS || type == BraceClose || grammarLevel && startsGrammarContent(type)) {
				return;
			}
			switch (type) {
			case KeywordElement, KeywordAttribute -> elementOrAttribute(container);
			case KeywordMixed, KeywordList, KeywordGrammar -> {
				int start = tokens.start();
				tokens.next();
				if (tokens.peek() == BraceOpen) {
					// A mixed, list or grammar keyword without { is dropped. A grammar block holds
					// defines, so its body is read as grammar content.
					block(container, start, type == KeywordGrammar);
				}
			}
			case KeywordExternal -> external(container);
			case BraceOpen -> block(container, tokens.start(), false); // datatype parameters
			case BracketOpen -> annotation();
			default -> tokens.next();
			}
		}
	}

	private boolean startsGrammarContent(RNCTokenType type) {
		return switch (type) {
		case KeywordStart, KeywordDiv, KeywordInclude, KeywordNamespace, KeywordDefault, KeywordDatatypes -> true;
		// A name counts only when an assign follows: in a = b c = d, the pattern of a takes b and
		// stops at c.
		case Identifier -> tokens.peek(1).isAssign();
		default -> false;
		};
	}

	/**
	 * Parses an anonymous block (mixed, list, grammar or datatype parameters),
	 * which makes no node: its content goes to the container.
	 */
	private void block(RNCNode container, int errorStart, boolean grammar) {
		// braceEnd is the end of the {, and with errorStart it bounds the unclosed-block error.
		int braceEnd = tokens.end();
		tokens.next();
		if (grammar) {
			grammarContent(container, true);
		} else {
			pattern(container, false);
		}
		// There is no node, so close only reports a missing }.
		close(null, errorStart, braceEnd);
	}

	private void elementOrAttribute(RNCNode container) {
		boolean element = tokens.peek() == KeywordElement;
		int start = tokens.start();
		int keywordEnd = tokens.end();
		tokens.next();
		int nameStart = tokens.start();
		String name = nameClass();
		// -1 marks a missing name range.
		int nameEnd = name == null ? -1 : tokens.lastEnd();
		if (name == null) {
			// Without a name or a { there is nothing to attach, so no node is made; with a {, the
			// node gets a null name and nameStart -1.
			error(RNCErrorCode.MissingName, start, keywordEnd);
			if (tokens.peek() != BraceOpen) {
				return;
			}
			nameStart = -1;
		}
		RNCNameClassNode node = element ? new RNCElement(start, name, nameStart, nameEnd)
				: new RNCAttribute(start, name, nameStart, nameEnd);
		container.addChild(node);
		// This end is provisional, just after the name; close moves it past the body.
		node.setEnd(tokens.lastEnd());
		if (tokens.peek() != BraceOpen) {
			// name is not null here, so the error covers the name.
			error(RNCErrorCode.MissingOpenBrace, nameStart, nameEnd);
			return;
		}
		int braceEnd = tokens.end();
		tokens.next();
		pattern(node, false);
		// The unclosed error covers the name, or the { itself (braceEnd - 1 to braceEnd) when the
		// name is missing.
		close(node, name == null ? braceEnd - 1 : nameStart, name == null ? braceEnd : nameEnd);
	}

	/**
	 * Parses a name class; returns the name (a plain or prefixed name without
	 * escape, else the source text), or null when there is none.
	 */
	private String nameClass() {
		// A single name is returned as parsed; a choice or except returns the raw source, spaces
		// included: element a | b { gives "a | b".
		int start = tokens.start();
		String name = nameClassPrimary();
		if (name == null) {
			return null;
		}
		boolean single = true;
		while (tokens.peek() == Pipe || tokens.peek() == Minus) {
			tokens.next();
			single = false;
			// A missing operand ends the loop, and the slice still ends at the last consumed
			// token, so a | { gives "a |".
			if (nameClassPrimary() == null) {
				break;
			}
		}
		return single ? name : tokens.slice(start, tokens.lastEnd());
	}

	private String nameClassPrimary() {
		RNCTokenType type = tokens.peek();
		// * yields "*"; a parenthesised class yields its source text with the parentheses, and a
		// missing ) is tolerated.
		if (type == Star) {
			tokens.next();
			return "*";
		}
		if (type == ParenOpen) {
			int start = tokens.start();
			tokens.next();
			nameClass();
			if (tokens.peek() == ParenClose) {
				tokens.next();
			}
			return tokens.slice(start, tokens.lastEnd());
		}
		// A name followed by an assign is the next define, not this name class, so null is
		// returned and nothing is consumed.
		if (!isName(type) || tokens.peek(1).isAssign()) {
			return null;
		}
		String name = unescape(tokens.text());
		tokens.next();
		// Prefixed names join both parts, each unescaped, as in x:y or x:*; a colon with no valid
		// name after it is consumed and the prefix alone is returned.
		if (tokens.peek() == Colon) {
			tokens.next();
			if (isName(tokens.peek()) || tokens.peek() == Star) {
				name += ":" + unescape(tokens.text());
				tokens.next();
			}
		}
		return name;
	}

	private void external(RNCNode container) {
		reference(container, new RNCExternal(tokens.start()));
	}

	/**
	 * Reads the keyword, URI literal and optional inherit clause of an include
	 * or external reference.
	 */
	private void reference(RNCNode container, RNCUriNode node) {
		// The node is added first, and MissingUri covers only the keyword.
		int keywordEnd = tokens.end();
		tokens.next();
		container.addChild(node);
		if (!uri(node)) {
			error(RNCErrorCode.MissingUri, node.getStart(), keywordEnd);
		}
		inherit();
		node.setEnd(tokens.lastEnd());
	}

	/**
	 * Reads a URI literal (parts joined by <code>~</code>) into the node, which
	 * is then closed; returns false when there is no literal.
	 */
	private boolean uri(RNCUriNode node) {
		if (tokens.peek() != Literal) {
			return false;
		}
		StringBuilder uri = new StringBuilder(unquote(tokens.text()));
		tokens.next();
		// A ~ is joined only when a literal follows: "a" ~ "b" gives ab, and a trailing ~ is left
		// for the caller.
		while (tokens.peek() == Tilde && tokens.peek(1) == Literal) {
			tokens.next();
			uri.append(unquote(tokens.text()));
			tokens.next();
		}
		node.setUri(uri.toString());
		node.setClosed(true);
		return true;
	}

	/**
	 * Reads an optional inherit = prefix. Missing parts are skipped with no error, and a name that
	 * heads a define is not taken as the prefix.
	 */
	private void inherit() {
		if (tokens.peek() == KeywordInherit) {
			tokens.next();
			if (tokens.peek() == Assign) {
				tokens.next();
				if (isName(tokens.peek()) && !tokens.peek(1).isAssign()) {
					tokens.next();
				}
			}
		}
	}

	/**
	 * Skips a <code>[ ... ]</code> annotation with its nested brackets.
	 */
	private void annotation() {
		// depth counts open [ tokens. The first token is [, so the loop runs to the matching ];
		// for example, [ a [ b ] ] is consumed whole. A { or } stops it unconsumed, so an
		// unbalanced annotation cannot swallow a block.
		int depth = 0;
		do {
			RNCTokenType type = tokens.peek();
			if (type == EOS || type == BraceOpen || type == BraceClose) {
				return;
			}
			depth += type == BracketOpen ? 1 : type == BracketClose ? -1 : 0;
			tokens.next();
		} while (depth > 0);
	}

	/**
	 * Consumes the closing <code>}</code> of a block, or reports it unclosed on
	 * the given range; sets the node's end and closed state.
	 */
	private void close(RNCNode node, int errorStart, int errorEnd) {
		boolean closed = tokens.peek() == BraceClose;
		if (closed) {
			// The } is consumed only when present; otherwise the error is added and the next token
			// is left for the caller.
			tokens.next();
		} else {
			error(RNCErrorCode.UnclosedBlock, errorStart, errorEnd);
		}
		if (node != null) {
			node.setClosed(closed);
			node.setEnd(tokens.lastEnd());
		}
	}

	private void error(RNCErrorCode code, int start, int end) {
		// MissingName quotes the source in the error range, which is the keyword, as in missing
		// name after "element". Any other code throws.
		String message = switch (code) {
		case UnclosedBlock -> "unclosed block: missing \"}\"";
		case MissingName -> "missing name after \"" + tokens.slice(start, end) + "\"";
		case MissingOpenBrace -> "missing \"{\"";
		case MissingAssign -> "missing \"=\"";
		case MissingUri -> "missing URI literal";
		default -> throw new IllegalArgumentException("not a syntax error: " + code);
		};
		document.getErrors().add(new RNCParseError(code, message, start, end));
	}

	private static boolean isName(RNCTokenType type) {
		return type == Identifier || type.isKeyword();
	}

	private static String unescape(String name) {
		// Drops one leading backslash: \element gives element.
		return name.startsWith("\\") ? name.substring(1) : name;
	}

	private static String unquote(String literal) {
		// The first character is the quote, and three of them mark a triple-quoted literal.
		// Closing quotes are stripped only when present: an unclosed "ab gives ab, "abc" gives abc
		// and '''x''' gives x.
		String quotes = literal.substring(0, 1).repeat(3);
		int n = literal.startsWith(quotes) ? 3 : 1;
		String body = literal.substring(n);
		return body.endsWith(quotes.substring(0, n)) ? body.substring(0, body.length() - n) : body;
	}
}
