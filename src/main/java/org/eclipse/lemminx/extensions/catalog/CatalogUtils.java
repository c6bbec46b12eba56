package org.eclipse.lemminx.extensions.catalog;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexPlugin;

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
		if (isCatalog(document)) {
			collectEntries(document.getDocumentElement(), entries);
		}
		return entries;
	}

	/**
	 * Returns true when the root of the document is {@code catalog} in the catalog namespace.
	 */
	public static boolean isCatalog(DOMDocument document) {
		DOMElement root = document.getDocumentElement();
		return root != null && "catalog".equals(root.getLocalName())
				&& CATALOG_NAMESPACE.equals(root.getNamespaceURI());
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
		String name = getCatalogIdentifierAttrName(entry.getLocalName());
		return name != null ? entry.getAttributeNode(name) : null;
	}

	/**
	 * The name of the attribute holding the identifier that an entry of the given local name maps,
	 * or null.
	 */
	public static String getCatalogIdentifierAttrName(String entryLocalName) {
		return IDENTIFIER_ATTRIBUTES.get(entryLocalName);
	}

	/**
	 * The folder that relative URIs of the element resolve against: the catalog's folder (the
	 * working directory for a URI that is neither a file URI nor a path), then the
	 * {@code xml:base} of each ancestor, root first, and of the element, each taken as a folder.
	 */
	public static Path getBaseDirectory(DOMElement element) {
		Path base;
		if (element.getParentNode() instanceof DOMElement parent) {
			base = getBaseDirectory(parent);
		} else {
			base = catalogFolder(element.getOwnerDocument().getDocumentURI());
		}
		DOMAttr xmlBase = element.getAttributeNode("xml:base");
		String value = xmlBase != null ? xmlBase.getValue() : null;
		if (value == null || value.isEmpty()) {
			return base;
		}
		Path file = value.startsWith("file:") ? WorkspaceIndexPlugin.catalogPath(value) : null;
		return file != null ? file : base.resolve(value);
	}

	private static Path catalogFolder(String uri) {
		boolean otherScheme = uri == null || !uri.startsWith("file:") && uri.indexOf(':') > 1;
		Path file = otherScheme ? null : WorkspaceIndexPlugin.catalogPath(uri);
		return file != null && file.getParent() != null ? file.getParent() : Paths.get("").toAbsolutePath();
	}
}
