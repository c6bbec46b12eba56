package org.eclipse.lemminx.extensions.catalog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.extensions.typedefinition.ITypeDefinitionParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Links the start-tag name of a namespaced element to the {@code <uri>} and {@code <namespace>}
 * entries of the registered catalogs, read from disk, whose {@code name} is its namespace.
 */
class XMLCatalogTypeDefinitionParticipant implements ITypeDefinitionParticipant {

	private final Supplier<List<String>> catalogs;

	/**
	 * @param catalogs gives the file URIs of the registered catalogs
	 */
	XMLCatalogTypeDefinitionParticipant(Supplier<List<String>> catalogs) {
		this.catalogs = catalogs;
	}

	@Override
	public void findTypeDefinition(DOMNode node, int offset, List<LocationLink> locations,
			CancelChecker cancelChecker) {
		if (!(node instanceof DOMElement element) || element.getNamespaceURI() == null) {
			return;
		}
		if (!element.isInStartTagName(offset)) {
			return;
		}
		Range origin = XMLPositionUtility.createSelectionRange(element);
		for (String catalog : catalogs.get()) {
			cancelChecker.checkCanceled();
			DOMDocument document = read(catalog);
			if (document == null) {
				continue;
			}
			for (CatalogEntry entry : CatalogUtils.getCatalogEntries(document)) {
				DOMElement entryElement = entry.getEntryElement();
				DOMAttr identifier = CatalogUtils.getCatalogIdentifierAttr(entryElement);
				if (("uri".equals(entryElement.getLocalName()) || "namespace".equals(entryElement.getLocalName()))
						&& identifier != null && element.getNamespaceURI().equals(identifier.getValue())) {
					locations.add(new LocationLink(catalog, XMLPositionUtility.createRange(entryElement),
							XMLPositionUtility.selectAttributeValue(identifier, true), origin));
				}
			}
		}
	}

	/** The catalog of the file URI as it is on disk; null when it cannot be read. */
	private static DOMDocument read(String catalog) {
		try {
			Path file = Paths.get(URI.create(catalog));
			return DOMParser.getInstance().parse(Files.readString(file), catalog, null);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
