package org.eclipse.lemminx;

import java.util.function.Predicate;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;

/**
 * A save handed to the extensions: a saved document, or new settings.
 */
class XMLSaveContext implements ISaveContext {

	private final SaveContextType type;
	private final String uri;
	private final Object settings;
	private final IXMLDocumentProvider documentProvider;

	XMLSaveContext(SaveContextType type, String uri, Object settings, IXMLDocumentProvider documentProvider) {
		this.type = type;
		this.uri = uri;
		this.settings = settings;
		this.documentProvider = documentProvider;
	}

	@Override
	public DOMDocument getDocument(String documentURI) {
		return documentProvider.getDocument(documentURI);
	}

	@Override
	public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		// no diagnostics are published yet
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
