package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * The codes of the grammar diagnostics of XML documents.
 */
public enum XMLGrammarErrorCode implements IXMLErrorCode {

	/** The document is bound to no grammar. */
	noGrammar;

	@Override
	public String getCode() {
		return name();
	}
}
