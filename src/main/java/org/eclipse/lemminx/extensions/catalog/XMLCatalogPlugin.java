package org.eclipse.lemminx.extensions.catalog;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.lemminx.extensions.contentmodel.settings.ContentModelSettings;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexPlugin;
import org.eclipse.lemminx.services.extensions.IXMLExtension;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lsp4j.InitializeParams;

/**
 * OASIS XML catalogs: renames the identifier of a catalog entry, links a namespaced element to the
 * entries of the registered catalogs ({@link ContentModelSettings#getCatalogs()}) that map its
 * namespace, and reports missing entry files, unregistered catalogs and unused entries.
 */
public class XMLCatalogPlugin implements IXMLExtension {

	/** The file URIs of the registered catalogs. */
	private volatile List<String> catalogs = List.of();
	private XMLCatalogRenameParticipant renameParticipant;
	private XMLCatalogTypeDefinitionParticipant typeDefinitionParticipant;
	private XMLCatalogDiagnosticsParticipant diagnosticsParticipant;

	@Override
	public void start(InitializeParams params, XMLExtensionsRegistry registry) {
		renameParticipant = new XMLCatalogRenameParticipant(registry);
		registry.registerRenameParticipant(renameParticipant);
		typeDefinitionParticipant = new XMLCatalogTypeDefinitionParticipant(() -> catalogs);
		registry.registerTypeDefinitionParticipant(typeDefinitionParticipant);
		diagnosticsParticipant = new XMLCatalogDiagnosticsParticipant(registry, () -> catalogs);
		registry.registerDiagnosticsParticipant(diagnosticsParticipant);
	}

	@Override
	public void stop(XMLExtensionsRegistry registry) {
		registry.unregisterRenameParticipant(renameParticipant);
		registry.unregisterTypeDefinitionParticipant(typeDefinitionParticipant);
		registry.unregisterDiagnosticsParticipant(diagnosticsParticipant);
	}

	/**
	 * Registers the catalogs of a settings save, given as file URIs or paths, then validates the
	 * open catalogs again.
	 */
	@Override
	public void doSave(ISaveContext context) {
		if (context.getType() == SaveContextType.SETTINGS) {
			ContentModelSettings settings = ContentModelSettings.from(context.getSettings());
			if (settings != null) {
				String[] paths = settings.getCatalogs() != null ? settings.getCatalogs() : new String[0];
				catalogs = Arrays.stream(paths).map(WorkspaceIndexPlugin::catalogPath).filter(Objects::nonNull)
						.map(Path::toUri).map(Object::toString).toList();
				context.refreshDiagnostics(CatalogUtils::isCatalog);
			}
		}
	}
}
