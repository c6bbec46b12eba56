package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.extensions.contentmodel.commands.AddCatalogEntryCommand;
import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;

/**
 * Grammar support: binds documents to their DTD or XML Schema, marks the
 * elements and attributes that the grammar requires, shows the declared
 * defaults and types as inlay hints, links names to their DTD declarations, reports
 * documents bound to no grammar, and adds catalog entries for grammars
 * ({@link AddCatalogEntryCommand}). It keeps the validation settings of the last
 * settings save that had some, as the registry's {@link XMLValidationRootSettings}
 * component.
 */
public class ContentModelPlugin implements IXMLExtension {

	private final ContentModelManager contentModelManager = new ContentModelManager();
	private ContentModelSemanticTokensParticipant semanticTokensParticipant;
	private ContentModelInlayHintParticipant inlayHintParticipant;
	private DTDTypeDefinitionParticipant typeDefinitionParticipant;
	private final ContentModelDiagnosticsParticipant diagnosticsParticipant = new ContentModelDiagnosticsParticipant();
	private XMLExtensionsRegistry registry;
	/** The client's diagnostics capabilities, given to validation settings read from JSON. */
	private PublishDiagnosticsCapabilities diagnosticsCapabilities;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		this.registry = registry;
		diagnosticsCapabilities = params != null && params.getCapabilities() != null
				&& params.getCapabilities().getTextDocument() != null
						? params.getCapabilities().getTextDocument().getPublishDiagnostics()
						: null;
		XMLValidationRootSettings validationSettings = new XMLValidationRootSettings();
		validationSettings.setCapabilities(diagnosticsCapabilities);
		registry.registerComponent(XMLValidationRootSettings.class, validationSettings);
		registry.registerDiagnosticsParticipant(diagnosticsParticipant);
		ContentModelWalker walker = new ContentModelWalker(contentModelManager, registry.getResolverExtensionManager());
		semanticTokensParticipant = new ContentModelSemanticTokensParticipant(walker);
		registry.registerSemanticTokensParticipant(semanticTokensParticipant);
		inlayHintParticipant = new ContentModelInlayHintParticipant(walker);
		registry.registerInlayHintParticipant(inlayHintParticipant);
		typeDefinitionParticipant = new DTDTypeDefinitionParticipant(walker);
		registry.registerTypeDefinitionParticipant(typeDefinitionParticipant);
		registry.registerCommandHandler(AddCatalogEntryCommand.COMMAND_ID, new AddCatalogEntryCommand(registry::getDocument));
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterSemanticTokensParticipant(semanticTokensParticipant);
		registry.unregisterInlayHintParticipant(inlayHintParticipant);
		registry.unregisterTypeDefinitionParticipant(typeDefinitionParticipant);
		registry.unregisterDiagnosticsParticipant(diagnosticsParticipant);
		registry.unregisterCommandHandler(AddCatalogEntryCommand.COMMAND_ID);
	}

	/**
	 * Applies the grammar settings of a settings save (a {@link ContentModelSettings} or the
	 * client's JSON); new validation settings (without capabilities, they get the client's) replace
	 * the kept ones, and the open documents are validated again.
	 */
	@Override
	public void doSave(ISaveContext context) {
		if (context.getType() == SaveContextType.SETTINGS) {
			ContentModelSettings settings = ContentModelSettings.from(context.getSettings());
			if (settings != null) {
				contentModelManager.setUseCache(settings.isUseCache());
			}
			XMLValidationRootSettings validation = settings != null ? settings.getValidation() : null;
			if (validation != null) {
				if (validation.getCapabilities() == null) {
					validation.setCapabilities(diagnosticsCapabilities);
				}
				registry.registerComponent(XMLValidationRootSettings.class, validation);
				context.refreshDiagnostics(document -> true);
			}
		}
	}
}
