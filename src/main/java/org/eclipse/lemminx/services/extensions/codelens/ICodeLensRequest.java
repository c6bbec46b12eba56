package org.eclipse.lemminx.services.extensions.codelens;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * A code-lens request: the document, and what the client can show.
 */
public interface ICodeLensRequest {

	DOMDocument getDocument();

	/**
	 * True when the client shows lenses of the given kind, a kind the client
	 * declares beyond plain LSP.
	 */
	boolean isSupportedByClient(String kind);
}
