package org.eclipse.lemminx.services.extensions.codeaction;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the code actions that fix a diagnostic; registered for the error codes
 * it fixes.
 */
public interface ICodeActionParticipant {

	void doCodeAction(Diagnostic diagnostic, DOMDocument document, SharedSettings sharedSettings,
			List<CodeAction> codeActions, CancelChecker cancelChecker);
}
