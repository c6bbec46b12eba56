package org.eclipse.lemminx.services;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * Gives the parsed document of a URI (e.g. an open document), or null.
 */
@FunctionalInterface
public interface IXMLDocumentProvider {

	DOMDocument getDocument(String uri);
}
