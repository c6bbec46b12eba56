package org.eclipse.lemminx.services.extensions;

import java.util.List;

import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lsp4j.FileEvent;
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

	/**
	 * Called when files watched by the client were created, changed or deleted
	 * on disk; refreshes are asked for through the context.
	 */
	default void didChangeWatchedFiles(List<FileEvent> events, IWatchedFilesContext context) {
	}
}
