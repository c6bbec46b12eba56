package org.eclipse.lemminx.extensions.catalog;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCatalogReferenceParticipant;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexPlugin;
import org.eclipse.lemminx.services.extensions.XMLExtensionsRegistry;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Reports, in a catalog: the entries whose {@code uri} names a missing local file; a catalog that
 * is not registered (a hint); and, in a registered catalog once the workspace index is scanned, the
 * entries whose identifier no indexed file uses. The hint and the unused entries get the
 * {@code Unnecessary} tag when the client shows it.
 */
class XMLCatalogDiagnosticsParticipant implements IDiagnosticsParticipant {

	private final XMLExtensionsRegistry registry;
	private final Supplier<List<String>> catalogs;

	/**
	 * @param catalogs gives the file URIs of the registered catalogs
	 */
	XMLCatalogDiagnosticsParticipant(XMLExtensionsRegistry registry, Supplier<List<String>> catalogs) {
		this.registry = registry;
		this.catalogs = catalogs;
	}

	@Override
	public void doDiagnostics(DOMDocument document, XMLValidationRootSettings validationSettings,
			List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		if (!CatalogUtils.isCatalog(document)) {
			return;
		}
		List<CatalogEntry> entries = CatalogUtils.getCatalogEntries(document);
		for (CatalogEntry entry : entries) {
			DOMAttr uri = entry.getEntryElement().getAttributeNode("uri");
			if (uri != null && isMissingFile(entry.getEntryElement(), uri.getValue())) {
				diagnostics.add(create(XMLPositionUtility.selectAttributeValue(uri, true),
						"The file '" + uri.getValue() + "' of the catalog entry does not exist.", DiagnosticSeverity.Error,
						XMLCatalogErrorCode.catalog_uri, false));
			}
		}
		boolean unnecessaryTag = validationSettings.isTagSupported(DiagnosticTag.Unnecessary);
		Path file = WorkspaceIndexPlugin.catalogPath(document.getDocumentURI());
		if (file == null || !catalogs.get().contains(file.toUri().toString())) {
			diagnostics.add(create(XMLPositionUtility.createSelectionRange(document.getDocumentElement()),
					"The catalog is not registered in the settings (xml.catalogs).", DiagnosticSeverity.Hint,
					XMLCatalogErrorCode.catalog_not_registered, unnecessaryTag));
			return;
		}
		WorkspaceIndex index = registry.getComponent(WorkspaceIndex.class);
		if (index == null || !index.isScanCompleted()) {
			return;
		}
		for (CatalogEntry entry : entries) {
			DOMElement element = entry.getEntryElement();
			DOMAttr identifier = CatalogUtils.getCatalogIdentifierAttr(element);
			if (identifier != null && identifier.getValue() != null
					&& WorkspaceIndexCatalogReferenceParticipant.findUsages(index, element.getLocalName(),
							identifier.getValue(), registry.getDocumentProvider(), cancelChecker).isEmpty()) {
				diagnostics.add(create(XMLPositionUtility.createRange(element),
						"No file of the workspace uses '" + identifier.getValue() + "'.", DiagnosticSeverity.Warning,
						XMLCatalogErrorCode.catalog_entry_unused, unnecessaryTag));
			}
		}
	}

	/**
	 * Returns true when the value is a local file reference (not empty, no scheme but
	 * {@code file:}) to a file missing from the entry's base folder.
	 */
	private static boolean isMissingFile(DOMElement entry, String value) {
		if (value == null || value.isEmpty() || !value.startsWith("file:") && value.indexOf(':') > 1) {
			return false;
		}
		try {
			Path file = value.startsWith("file:") ? WorkspaceIndexPlugin.catalogPath(value)
					: CatalogUtils.getBaseDirectory(entry).resolve(value);
			return file == null || !Files.exists(file);
		} catch (InvalidPathException e) {
			return true;
		}
	}

	private static Diagnostic create(Range range, String message, DiagnosticSeverity severity, IXMLErrorCode code,
			boolean unnecessary) {
		Diagnostic diagnostic = new Diagnostic(range, message, severity, "xml");
		diagnostic.setCode(code.getCode());
		if (unnecessary) {
			diagnostic.setTags(List.of(DiagnosticTag.Unnecessary));
		}
		return diagnostic;
	}
}
