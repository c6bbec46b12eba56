package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lsp4j.InitializeParams;

/**
 * Grammar support: binds documents to their DTD or XML Schema and marks the
 * elements and attributes that the grammar requires.
 */
public class ContentModelPlugin implements IXMLExtension {

	private ContentModelSemanticTokensParticipant semanticTokensParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		semanticTokensParticipant = new ContentModelSemanticTokensParticipant(new ContentModelManager(),
				registry.getResolverExtensionManager());
		registry.registerSemanticTokensParticipant(semanticTokensParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterSemanticTokensParticipant(semanticTokensParticipant);
	}
}
