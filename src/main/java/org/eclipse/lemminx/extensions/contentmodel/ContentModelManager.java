package org.eclipse.lemminx.extensions.contentmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.XMLConstants;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMDocumentType;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;

/**
 * Caches grammars by resolved URI, unless caching is off. A grammar that cannot be loaded is not
 * cached.
 */
public class ContentModelManager {

	private final Map<String, CMDocument> cache = new HashMap<>();
	private boolean useCache = true;

	/**
	 * Turns the cache on, or off: then every request reads its grammar again.
	 */
	public synchronized void setUseCache(boolean useCache) {
		this.useCache = useCache;
		if (!useCache) {
			cache.clear();
		}
	}

	/**
	 * Returns the grammar bound to the document: the DTD of its DOCTYPE (internal
	 * subset and external SYSTEM file), else the XML Schema of its root's
	 * xsi:schemaLocation pair for the root's namespace or of its
	 * xsi:noNamespaceSchemaLocation; null when there is none.
	 */
	public CMDocument findCMDocument(DOMDocument document, URIResolverExtensionManager resolver) {
		DOMDocumentType doctype = document.getDoctype();
		if (doctype != null) {
			String systemUri = doctype.getSystemId() == null ? null
					: resolver.resolve(document.getDocumentURI(), doctype.getPublicId(), doctype.getSystemId());
			if (doctype.getInternalSubset() == null) {
				return findCMDocument(systemUri, uri -> {
					CMDTDDocument dtd = new CMDTDDocument();
					dtd.addFile(uri, resolver);
					return dtd;
				});
			}
			CMDTDDocument dtd = new CMDTDDocument();
			dtd.addDeclarations(doctype.getDeclarations(), document.getDocumentURI(), resolver);
			dtd.addFile(systemUri, resolver);
			return dtd;
		}
		DOMElement root = document.getDocumentElement();
		String location = root != null ? getSchemaLocation(root) : null;
		return location != null
				? findCMDocument(resolver.resolve(document.getDocumentURI(), null, location), CMXSDDocument::load)
				: null;
	}

	private static String getSchemaLocation(DOMElement root) {
		for (DOMAttr attr : root.getAttributeNodes()) {
			if (!XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attr.getNamespaceURI()) || !attr.hasValue()) {
				continue;
			}
			if ("noNamespaceSchemaLocation".equals(attr.getLocalName()) && root.getNamespaceURI() == null) {
				return attr.getValue().trim();
			}
			if ("schemaLocation".equals(attr.getLocalName())) {
				String[] pairs = attr.getValue().trim().split("\\s+");
				for (int i = 0; i + 1 < pairs.length; i += 2) {
					if (pairs[i].equals(root.getNamespaceURI())) {
						return pairs[i + 1];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the grammar cached for the resolved URI, or else the one built by the loader (null
	 * when it cannot be built: missing file, unknown scheme such as test://, load error).
	 */
	private synchronized CMDocument findCMDocument(String uri, Function<String, CMDocument> loader) {
		if (uri == null) {
			return null;
		}
		CMDocument document = cache.get(uri);
		if (document == null) {
			document = loader.apply(uri);
			if (document != null && useCache) {
				cache.put(uri, document);
			}
		}
		return document;
	}
}
