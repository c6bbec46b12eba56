package org.eclipse.lemminx.services;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.semantictokens.ISemanticTokensParticipant;
import org.eclipse.lemminx.services.extensions.semantictokens.SemanticTokensData;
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
}
