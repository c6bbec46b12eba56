package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Validates RNC files.
 */
public class RNCValidator {

	private RNCValidator() {
	}

	/**
	 * Returns the diagnostics of the given RNC text.
	 */
	public static List<Diagnostic> validate(TextDocument document, WorkspaceIndex workspaceIndex,
			boolean unnecessaryTagSupported, CancelChecker cancelChecker) {
		throw new UnsupportedOperationException("RNC validation");
	}
}
