package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lsp4j.InitializeParams;

/**
 * Grammar support: binds documents to their DTD or XML Schema, marks the
 * elements and attributes that the grammar requires, shows the declared
 * defaults and types as inlay hints, and links names to their DTD declarations.
 */
public class ContentModelPlugin implements IXMLExtension {

	private final ContentModelManager contentModelManager = new ContentModelManager();
	private ContentModelSemanticTokensParticipant semanticTokensParticipant;
	private ContentModelInlayHintParticipant inlayHintParticipant;
	private DTDTypeDefinitionParticipant typeDefinitionParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		ContentModelWalker walker = new ContentModelWalker(contentModelManager, registry.getResolverExtensionManager());
		semanticTokensParticipant = new ContentModelSemanticTokensParticipant(walker);
		registry.registerSemanticTokensParticipant(semanticTokensParticipant);
		inlayHintParticipant = new ContentModelInlayHintParticipant(walker);
		registry.registerInlayHintParticipant(inlayHintParticipant);
		typeDefinitionParticipant = new DTDTypeDefinitionParticipant(walker);
		registry.registerTypeDefinitionParticipant(typeDefinitionParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterSemanticTokensParticipant(semanticTokensParticipant);
		registry.unregisterInlayHintParticipant(inlayHintParticipant);
		registry.unregisterTypeDefinitionParticipant(typeDefinitionParticipant);
	}

	/**
	 * Applies the grammar settings of a settings save (a {@link ContentModelSettings} or the
	 * client's JSON).
	 */
	@Override
	public void doSave(ISaveContext context) {
		if (context.getType() == SaveContextType.SETTINGS) {
			ContentModelSettings settings = ContentModelSettings.from(context.getSettings());
			if (settings != null) {
				contentModelManager.setUseCache(settings.isUseCache());
			}
		}
	}
}
