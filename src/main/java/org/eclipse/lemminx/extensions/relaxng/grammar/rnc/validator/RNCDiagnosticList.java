package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;

/**
 * The diagnostics of one RNC text, built from offsets.
 */
class RNCDiagnosticList {

	private static final String SOURCE = "rnc";

	private final TextDocument document;
	private final List<Diagnostic> diagnostics = new ArrayList<>();

	RNCDiagnosticList(TextDocument document) {
		this.document = document;
	}

	void error(int start, int end, RNCErrorCode code, String message) {
		add(start, end, code, message, DiagnosticSeverity.Error);
	}

	/**
	 * Adds a warning; with the tag, when it is not null.
	 */
	void warning(int start, int end, RNCErrorCode code, String message, DiagnosticTag tag) {
		Diagnostic diagnostic = add(start, end, code, message, DiagnosticSeverity.Warning);
		if (tag != null) {
			diagnostic.setTags(List.of(tag));
		}
	}

	private Diagnostic add(int start, int end, RNCErrorCode code, String message, DiagnosticSeverity severity) {
		Diagnostic diagnostic = new Diagnostic(XMLPositionUtility.createRange(start, end, document), message,
				severity, SOURCE);
		diagnostic.setCode(code.getCode());
		diagnostics.add(diagnostic);
		return diagnostic;
	}

	/**
	 * Returns the diagnostics sorted by start position, in the order they were
	 * added for equal starts.
	 */
	List<Diagnostic> sorted() {
		diagnostics.sort(Comparator.comparing((Diagnostic d) -> d.getRange().getStart().getLine())
				.thenComparing(d -> d.getRange().getStart().getCharacter()));
		return diagnostics;
	}
}
