package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCExternal;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNameClassNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParseError;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Validates RNC files: the syntax errors of the parser when there are any,
 * else the checks of the grammar's names, patterns and includes.
 */
public class RNCValidator {

	private RNCValidator() {
	}

	/**
	 * Returns the diagnostics of the given RNC text, sorted by position. The
	 * workspace index, when not null, tells the grammars that include this one;
	 * with <code>unnecessaryTagSupported</code>, unused defines are tagged
	 * {@link DiagnosticTag#Unnecessary}.
	 */
	public static List<Diagnostic> validate(TextDocument document, WorkspaceIndex workspaceIndex,
			boolean unnecessaryTagSupported, CancelChecker cancelChecker) {
		RNCDocument rnc = RNCParser.getInstance().parse(document.getText(), document.getUri());
		RNCDiagnosticList diagnostics = new RNCDiagnosticList(document);
		if (!rnc.getErrors().isEmpty()) {
			for (RNCParseError error : rnc.getErrors()) {
				diagnostics.error(error.getStart(), error.getEnd(), error.getErrorCode(), error.getMessage());
			}
			return diagnostics.sorted();
		}
		cancelChecker.checkCanceled();
		RNCOccurrences occurrences = RNCOccurrences.of(document.getText());
		RNCPatternChecks patterns = new RNCPatternChecks(rnc, occurrences, diagnostics);
		patterns.checkMissingPatterns();
		patterns.checkDuplicateDefinitions();
		patterns.checkInterleaves();
		cancelChecker.checkCanceled();

		RNCIncludeChecks includes = new RNCIncludeChecks(rnc);
		includes.checkFiles(occurrences, diagnostics);
		includes.checkOverrides(diagnostics);
		if (includes.allIncludesLoaded()) {
			patterns.checkUndefinedReferences(RNCIncludeUtils.collectDefineNames(rnc, RNCIncludeUtils::parseFile));
		}
		cancelChecker.checkCanceled();

		if (rnc.getIncludes().isEmpty()) {
			if (rnc.getStartDecl() != null) {
				patterns.checkUnusedDefines(unnecessaryTagSupported ? DiagnosticTag.Unnecessary : null);
			} else if (!isPatternForm(rnc) && (workspaceIndex == null
					|| !RNCIncludeChecks.isIncludedWithStart(document.getUri(), workspaceIndex, cancelChecker))) {
				List<RNCDefine> defines = rnc.getDefines();
				int start = defines.isEmpty() ? 0 : defines.get(0).getNameStart();
				int end = defines.isEmpty() ? 0 : defines.get(0).getNameEnd();
				diagnostics.error(start, end, RNCErrorCode.MissingStartElement, "missing \"start\" element");
			}
		}
		return diagnostics.sorted();
	}

	/**
	 * Returns true when the schema is a pattern (a top-level element, attribute
	 * or external) rather than a grammar.
	 */
	private static boolean isPatternForm(RNCDocument document) {
		return document.getChildren().stream()
				.anyMatch(child -> child instanceof RNCNameClassNode || child instanceof RNCExternal);
	}
}
