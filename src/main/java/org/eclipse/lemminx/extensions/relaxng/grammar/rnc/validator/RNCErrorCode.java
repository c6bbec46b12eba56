package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * Error codes of RNC diagnostics: the syntax codes the parser reports, then the
 * codes of the checks the validator runs on a schema without syntax errors.
 */
public enum RNCErrorCode implements IXMLErrorCode {

	UnclosedBlock("unclosed-block"),
	MissingName("missing-name"),
	MissingOpenBrace("missing-open-brace"),
	MissingAssign("missing-assign"),
	MissingUri("missing-uri"),
	MissingPattern("missing-pattern"),
	UndefinedPattern("undefined-pattern"),
	DuplicateDefinition("duplicate-definition"),
	MissingStartElement("missing-start-element"),
	UnusedDefine("unused-define"),
	IncludeNotOverriding("include-not-overriding"),
	FileNotFound("file-not-found"),
	InterleaveContainsText("interleave-contains-text");

	private final String code;

	RNCErrorCode(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
}
