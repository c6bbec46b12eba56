package org.eclipse.lemminx.extensions.dtd;

import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lsp4j.InitializeParams;

/**
 * DTD support: semantic tokens of the declarations of a DTD file or of a
 * DOCTYPE's internal subset.
 */
public class DTDPlugin implements IXMLExtension {

	private final DTDSemanticTokensParticipant semanticTokensParticipant = new DTDSemanticTokensParticipant();

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		registry.registerSemanticTokensParticipant(semanticTokensParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterSemanticTokensParticipant(semanticTokensParticipant);
	}
}
