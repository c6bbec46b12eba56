package org.eclipse.lemminx.extensions.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;

/**
 * Reads OASIS XML catalogs: documents whose root is {@code catalog} in the
 * catalog namespace.
 */
public final class CatalogUtils {

	private static final String CATALOG_NAMESPACE = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

	/** The attribute holding the identifier an entry maps, by entry local name. */
	private static final Map<String, String> IDENTIFIER_ATTRIBUTES = Map.of("public", "publicId", "system",
			"systemId", "uri", "name", "namespace", "name");

	private CatalogUtils() {
	}

	/**
	 * The entries of the catalog in document order, those of {@code <group>}s
	 * included; empty when the document is not a catalog.
	 */
	public static List<CatalogEntry> getCatalogEntries(DOMDocument document) {
		List<CatalogEntry> entries = new ArrayList<>();
		DOMElement root = document.getDocumentElement();
		if (root != null && "catalog".equals(root.getLocalName())
				&& CATALOG_NAMESPACE.equals(root.getNamespaceURI())) {
			collectEntries(root, entries);
		}
		return entries;
	}

	private static void collectEntries(DOMElement parent, List<CatalogEntry> entries) {
		for (DOMElement child : parent.getChildElements()) {
			if ("group".equals(child.getLocalName())) {
				collectEntries(child, entries);
			} else {
				entries.add(new CatalogEntry(child));
			}
		}
	}

	/**
	 * The attribute of the entry holding the identifier it maps
	 * ({@code publicId}, {@code systemId} or {@code name}), or null.
	 */
	public static DOMAttr getCatalogIdentifierAttr(DOMElement entry) {
		String name = IDENTIFIER_ATTRIBUTES.get(entry.getLocalName());
		return name != null ? entry.getAttributeNode(name) : null;
	}
}
