package org.eclipse.lemminx.services.extensions.codelens;

import java.util.List;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the code lenses an extension knows for a document.
 */
public interface ICodeLensParticipant {

	void doCodeLens(ICodeLensRequest request, List<CodeLens> lenses, CancelChecker cancelChecker);
}
