/*
 * Builds the code actions of one request on an RNC document. doCodeActions wraps the document in
 * one RNCCodeActionRequest that every fix shares. It then walks the context's diagnostics, maps
 * each to an RNC error code and dispatches it to the syntax or grammar quick fixes; diagnostics
 * without a known code get no fix. The extract-define refactoring of the range runs after all
 * diagnostics, so quick fixes come first in the returned list.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The code actions of RNC documents: the quick fixes of the context's
 * diagnostics, by error code, then the refactorings of the range.
 */
class RNCCodeActions {

	/**
	 * Maps a URI to its RNC document; it is handed only to the fixes of undefined patterns and of
	 * include overrides.
	 */
	private final Function<String, RNCDocument> documentProvider;

	RNCCodeActions(Function<String, RNCDocument> documentProvider) {
		this.documentProvider = documentProvider;
	}

	List<CodeAction> doCodeActions(RNCDocument document, Range range, CodeActionContext context,
			boolean snippetSupported, boolean documentChangesSupported, CancelChecker cancelChecker)
			throws BadLocationException {
		RNCCodeActionRequest request = new RNCCodeActionRequest(document, snippetSupported, documentChangesSupported);
		List<CodeAction> actions = new ArrayList<>();
		for (Diagnostic diagnostic : context.getDiagnostics()) {
			// Checked once per diagnostic so a cancelled request stops between fixes, and once
			// more before the extract-define step.
			cancelChecker.checkCanceled();
			RNCErrorCode code = getErrorCode(diagnostic);
			if (code != null) {
				addQuickFixes(request, diagnostic, code, actions);
			}
		}
		cancelChecker.checkCanceled();
		// Gets every diagnostic of the context, including those with no known error code.
		RNCExtractDefine.extract(request, range, context.getDiagnostics(), actions);
		return actions;
	}

	private void addQuickFixes(RNCCodeActionRequest request, Diagnostic diagnostic, RNCErrorCode code,
			List<CodeAction> actions) throws BadLocationException {
		switch (code) {
		case UnclosedBlock -> RNCSyntaxQuickFixes.closeBlock(request, diagnostic, actions);
		case MissingOpenBrace -> RNCSyntaxQuickFixes.openBlock(request, diagnostic, actions);
		// Each insertAfter fix gets two texts, the second in snippet syntax. For example,
		// MissingUri inserts a pair of quotes whose snippet form puts the first tabstop between
		// them and the final caret after them.
		case MissingAssign -> RNCSyntaxQuickFixes.insertAfter(request, diagnostic, "Insert '='", " =", " =$0", actions);
		case MissingUri -> RNCSyntaxQuickFixes.insertAfter(request, diagnostic, "Insert URI", " \"\"", " \"$1\"$0",
				actions);
		case MissingName -> RNCSyntaxQuickFixes.insertAfter(request, diagnostic, "Insert name", " name",
				" ${1:name}", actions);
		case MissingPattern -> RNCGrammarQuickFixes.fillPattern(request, diagnostic, actions);
		case UndefinedPattern -> RNCGrammarQuickFixes.fixReference(request, diagnostic, documentProvider, actions);
		case MissingStartElement -> RNCGrammarQuickFixes.setStart(request, diagnostic, actions);
		case IncludeNotOverriding -> RNCGrammarQuickFixes.fixOverride(request, diagnostic, documentProvider, actions);
		default -> {
			// no quick fix
		}
		}
	}

	/**
	 * Returns the RNC error code of the diagnostic, or null.
	 */
	private static RNCErrorCode getErrorCode(Diagnostic diagnostic) {
		// The code must be the string side of the Either, so a missing or numeric code yields no
		// quick fix.
		if (diagnostic.getCode() == null || !diagnostic.getCode().isLeft()) {
			return null;
		}
		// This is a linear search over all error codes, matched by their string code; an unmatched
		// string returns null.
		for (RNCErrorCode code : RNCErrorCode.values()) {
			if (code.getCode().equals(diagnostic.getCode().getLeft())) {
				return code;
			}
		}
		return null;
	}
}
