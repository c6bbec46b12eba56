package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * Error codes of RNC diagnostics.
 */
public enum RNCErrorCode implements IXMLErrorCode {

	UnclosedBlock("unclosed-block"),
	MissingName("missing-name"),
	MissingOpenBrace("missing-open-brace"),
	MissingAssign("missing-assign"),
	MissingUri("missing-uri");

	private final String code;

	RNCErrorCode(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
}
