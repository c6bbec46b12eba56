package org.eclipse.lemminx.services.extensions.save;

import java.util.function.Predicate;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * What was saved: a document, or the settings.
 */
public interface ISaveContext {

	/**
	 * The kind of save.
	 */
	enum SaveContextType {
		DOCUMENT, SETTINGS
	}

	DOMDocument getDocument(String uri);

	/**
	 * Asks for new diagnostics of the open documents matching the predicate.
	 */
	void refreshDiagnostics(Predicate<DOMDocument> predicate);

	SaveContextType getType();

	/**
	 * The saved document's URI for a DOCUMENT save, else null.
	 */
	String getUri();

	/**
	 * The settings for a SETTINGS save, else null.
	 */
	Object getSettings();
}
