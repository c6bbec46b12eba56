package org.eclipse.lemminx.services.extensions;

import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.InitializeParams;

/**
 * A plugin of the XML language service, found with {@link java.util.ServiceLoader}.
 * It registers its participants in {@link #start} and removes them in
 * {@link #stop}.
 */
public interface IXMLExtension {

	/**
	 * Starts the extension; the params may be null (outside a server).
	 */
	void start(InitializeParams params, XMLExtensionsRegistry registry);

	void stop(XMLExtensionsRegistry registry);

	/**
	 * Called when a document or the settings are saved.
	 */
	default void doSave(ISaveContext context) {
	}
}
