package org.eclipse.lemminx.services.extensions.diagnostics;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the diagnostics an extension finds in a document.
 */
public interface IDiagnosticsParticipant {

	void doDiagnostics(DOMDocument document, List<Diagnostic> diagnostics, CancelChecker cancelChecker);
}
