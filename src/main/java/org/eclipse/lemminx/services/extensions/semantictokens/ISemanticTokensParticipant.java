package org.eclipse.lemminx.services.extensions.semantictokens;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the semantic tokens an extension knows for a document.
 */
public interface ISemanticTokensParticipant {

	void collectSemanticTokens(DOMDocument document, SemanticTokensData tokens, CancelChecker cancelChecker);
}
