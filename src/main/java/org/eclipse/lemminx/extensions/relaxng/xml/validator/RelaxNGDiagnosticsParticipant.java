package org.eclipse.lemminx.extensions.relaxng.xml.validator;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Reports the RELAX NG validation errors of a document bound to a RELAX NG
 * schema.
 */
public class RelaxNGDiagnosticsParticipant implements IDiagnosticsParticipant {

	private final RelaxNGValidator validator;

	public RelaxNGDiagnosticsParticipant(RelaxNGValidator validator) {
		this.validator = validator;
	}

	@Override
	public void doDiagnostics(DOMDocument document, List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		diagnostics.addAll(validator.validate(document, cancelChecker));
	}
}
