package org.eclipse.lemminx.extensions.contentmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Caches grammars by resolved URI. A grammar that cannot be loaded is not cached.
 */
public class ContentModelManager {

	private final Map<String, CMDocument> cache = new HashMap<>();

	/**
	 * Returns the XML Schema at the resolved URI, loading it on first use, or null when it cannot be
	 * loaded (missing file, unknown scheme such as test://, load error).
	 */
	public CMDocument findXSD(String uri) {
		return findCMDocument(uri, CMXSDDocument::load);
	}

	/**
	 * Returns the grammar cached for the resolved URI, or else the one built by the loader (null
	 * when it cannot be built), e.g. a {@link CMDTDDocument} filled from a DTD file's DOM.
	 */
	public synchronized CMDocument findCMDocument(String uri, Function<String, CMDocument> loader) {
		if (uri == null) {
			return null;
		}
		CMDocument document = cache.get(uri);
		if (document == null) {
			document = loader.apply(uri);
			if (document != null) {
				cache.put(uri, document);
			}
		}
		return document;
	}
}
