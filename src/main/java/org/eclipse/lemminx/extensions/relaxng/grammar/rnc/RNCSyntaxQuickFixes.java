package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCCodeActionRequest.Edit;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;

/**
 * The quick fixes of RNC syntax errors: a missing <code>}</code>,
 * <code>{</code>, <code>=</code>, URI or name.
 */
class RNCSyntaxQuickFixes {

	private RNCSyntaxQuickFixes() {
	}

	/**
	 * Closes the block opened at or after the diagnostic: before the first define
	 * that starts a line inside it, else at the end of the document.
	 */
	static void closeBlock(RNCCodeActionRequest request, Diagnostic diagnostic, List<CodeAction> actions)
			throws BadLocationException {
		List<Token> tokens = request.getTokens();
		int i = request.tokenIndexAt(diagnostic.getRange().getStart());
		while (i < tokens.size() && tokens.get(i).type() != RNCTokenType.BraceOpen) {
			i++;
		}
		String delimiter = request.getLineDelimiter();
		int depth = 0;
		for (int j = i; j < tokens.size(); j++) {
			Token token = tokens.get(j);
			if (token.type() == RNCTokenType.BraceOpen) {
				depth++;
			} else if (token.type() == RNCTokenType.BraceClose && --depth == 0) {
				break;
			} else if (depth == 1 && isDefineHead(tokens, j) && request.startsLine(token.start())) {
				int lineStart = request.lineStart(token.start());
				actions.add(request.quickFix("Insert '}'", diagnostic, new Edit(lineStart, lineStart, "}" + delimiter, false)));
				return;
			}
		}
		int end = request.getText().length();
		actions.add(request.quickFix("Insert '}'", diagnostic, new Edit(end, end, delimiter + "}", false)));
	}

	private static boolean isDefineHead(List<Token> tokens, int i) {
		RNCTokenType type = tokens.get(i).type();
		return (type == RNCTokenType.Identifier || type == RNCTokenType.KeywordStart) && i + 1 < tokens.size()
				&& tokens.get(i + 1).type().isAssign();
	}

	/**
	 * Inserts <code>{</code> after the diagnostic, with a <code>}</code> when no
	 * unmatched <code>}</code> follows, and a space before the body when that
	 * <code>}</code> is on a later line.
	 */
	static void openBlock(RNCCodeActionRequest request, Diagnostic diagnostic, List<CodeAction> actions)
			throws BadLocationException {
		int offset = request.offsetAt(diagnostic.getRange().getEnd());
		Token excess = null;
		int depth = 0;
		for (Token token : request.getTokens()) {
			if (token.type() == RNCTokenType.BraceOpen) {
				depth++;
			} else if (token.type() == RNCTokenType.BraceClose && --depth < 0) {
				depth = 0;
				if (token.start() >= offset && excess == null) {
					excess = token;
				}
			}
		}
		String text = excess == null ? " { }"
				: request.lineStart(excess.start()) <= offset ? " {" : " { ";
		actions.add(request.quickFix("Insert '{'", diagnostic, new Edit(offset, offset, text, false)));
	}

	/**
	 * Inserts the given text (plain or snippet) after the diagnostic.
	 */
	static void insertAfter(RNCCodeActionRequest request, Diagnostic diagnostic, String title, String text,
			String snippet, List<CodeAction> actions) throws BadLocationException {
		int offset = request.offsetAt(diagnostic.getRange().getEnd());
		boolean snippetSupported = request.isSnippetSupported();
		actions.add(request.quickFix(title, diagnostic,
				new Edit(offset, offset, snippetSupported ? snippet : text, snippetSupported)));
	}
}
