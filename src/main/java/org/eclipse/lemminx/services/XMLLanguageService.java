package org.eclipse.lemminx.services;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.codeaction.ICodeActionParticipant;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The XML language features, answered by the participants of the extensions,
 * which are loaded on first use.
 */
public class XMLLanguageService extends XMLExtensionsRegistry {

	public SemanticTokens findSemanticTokens(DOMDocument document, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		SemanticTokensData tokens = new SemanticTokensData(document);
		for (ISemanticTokensParticipant participant : getSemanticTokensParticipants()) {
			cancelChecker.checkCanceled();
			participant.collectSemanticTokens(document, tokens, cancelChecker);
		}
		return tokens.build();
	}

	/**
	 * Returns the diagnostics of the document found by the diagnostics
	 * participants, in participant order.
	 */
	public List<Diagnostic> doDiagnostics(DOMDocument document, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		List<Diagnostic> diagnostics = new ArrayList<>();
		for (IDiagnosticsParticipant participant : getDiagnosticsParticipants()) {
			cancelChecker.checkCanceled();
			participant.doDiagnostics(document, diagnostics, cancelChecker);
		}
		return diagnostics;
	}

	/**
	 * Returns the code actions fixing the diagnostics of the context: each
	 * diagnostic goes to the participants registered for its code. The range is
	 * that of the request.
	 */
	public List<CodeAction> doCodeActions(CodeActionContext context, Range range, DOMDocument document,
			SharedSettings sharedSettings, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		initializeIfNeeded();
		List<CodeAction> codeActions = new ArrayList<>();
		for (Diagnostic diagnostic : context.getDiagnostics()) {
			if (diagnostic.getCode() == null || !diagnostic.getCode().isLeft()) {
				continue;
			}
			for (ICodeActionParticipant participant : getCodeActionParticipants(diagnostic.getCode().getLeft())) {
				cancelChecker.checkCanceled();
				participant.doCodeAction(diagnostic, document, sharedSettings, codeActions, cancelChecker);
			}
		}
		return codeActions;
	}
}
