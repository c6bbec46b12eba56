/*
 * Carries one save event to the extensions through XMLLanguageService.doSave: a saved document
 * comes with its URI and no settings, new settings come with no URI. Document lookups and
 * diagnostic refreshes are delegated to the text document service, so they reach only documents
 * open there.
 */
package org.eclipse.lemminx;

import java.util.function.Predicate;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;

/**
 * A save handed to the extensions: a saved document, or new settings.
 */
class XMLSaveContext implements ISaveContext {

	private final SaveContextType type;
	private final String uri;
	private final Object settings;
	/**
	 * Lookups and refreshes go through it; the context holds no documents of its own.
	 */
	private final XMLTextDocumentService documents;

	/**
	 * @param documents the open documents
	 */
	XMLSaveContext(SaveContextType type, String uri, Object settings, XMLTextDocumentService documents) {
		this.type = type;
		this.uri = uri;
		this.settings = settings;
		this.documents = documents;
	}

	@Override
	public DOMDocument getDocument(String documentURI) {
		// Returns null when the URI is not open, and parses the document on first use.
		return documents.getDOMDocument(documentURI);
	}

	@Override
	public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		// Only open non-RNC documents accepted by the predicate get new diagnostics.
		documents.refreshDiagnostics(predicate);
	}

	@Override
	public SaveContextType getType() {
		return type;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public Object getSettings() {
		return settings;
	}
}
