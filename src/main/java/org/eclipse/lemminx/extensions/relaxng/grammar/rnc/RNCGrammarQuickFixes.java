package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCCodeActionRequest.Edit;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCOccurrences.Token;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;

/**
 * The quick fixes of RNC grammar errors: an empty element or attribute body,
 * an undefined reference, a missing start and an include override of nothing.
 */
class RNCGrammarQuickFixes {

	private static final List<String> BUILT_IN_PATTERNS = List.of("text", "empty", "notAllowed", "string", "token");

	private static final int MAX_DISTANCE = 2;

	private RNCGrammarQuickFixes() {
	}

	/**
	 * Fills the empty body of the element or attribute named at the diagnostic
	 * with text, empty, an element or an attribute.
	 */
	static void fillPattern(RNCCodeActionRequest request, Diagnostic diagnostic, List<CodeAction> actions)
			throws BadLocationException {
		List<Token> tokens = request.getTokens();
		int i = request.tokenIndexAt(diagnostic.getRange().getEnd());
		if (i + 1 >= tokens.size() || tokens.get(i).type() != RNCTokenType.BraceOpen
				|| tokens.get(i + 1).type() != RNCTokenType.BraceClose) {
			return;
		}
		int start = tokens.get(i).end();
		int end = tokens.get(i + 1).start();
		String ls = request.getLineDelimiter();
		String indent = request.indentation(request.offsetAt(diagnostic.getRange().getStart()));
		boolean snippet = request.isSnippetSupported();
		actions.add(request.quickFix("Insert 'text'", diagnostic, new Edit(start, end, " text ", false)));
		actions.add(request.quickFix("Insert 'empty'", diagnostic, new Edit(start, end, " empty ", false)));
		String element = snippet
				? ls + indent + "  element ${1:name} {" + ls + indent + "    $0" + ls + indent + "  }" + ls + indent
				: ls + indent + "  element name { }" + ls + indent;
		actions.add(request.quickFix("Insert an element", diagnostic, new Edit(start, end, element, snippet)));
		String attribute = snippet ? ls + indent + "  attribute ${1:name} { ${2:text} }" + ls + indent
				: ls + indent + "  attribute name { text }" + ls + indent;
		actions.add(request.quickFix("Insert an attribute", diagnostic, new Edit(start, end, attribute, snippet)));
	}

	/**
	 * Replaces the undefined reference by a close define name of the grammar or
	 * its includes, or by a built-in pattern; in a grammar with a start or
	 * defines, also creates the define at the end of the document.
	 */
	static void fixReference(RNCCodeActionRequest request, Diagnostic diagnostic,
			Function<String, RNCDocument> documentProvider, List<CodeAction> actions) throws BadLocationException {
		RNCDocument document = request.getDocument();
		int start = request.offsetAt(diagnostic.getRange().getStart());
		int end = request.offsetAt(diagnostic.getRange().getEnd());
		String name = request.getText().substring(start, end);
		Set<String> candidates = RNCIncludeUtils.collectDefineNames(document, documentProvider);
		candidates.addAll(BUILT_IN_PATTERNS);
		for (String candidate : candidates) {
			if (!candidate.equals(name) && distance(candidate, name) <= MAX_DISTANCE) {
				actions.add(request.quickFix("Did you mean '" + candidate + "'?", diagnostic,
						new Edit(start, end, candidate, false)));
			}
		}
		if (document.getStartDecl() == null && document.getDefines().isEmpty()) {
			return;
		}
		String text = request.getText();
		String ls = request.getLineDelimiter();
		String prefix = text.endsWith("\n") || text.endsWith("\r") ? "" : ls;
		boolean snippet = request.isSnippetSupported();
		int offset = text.length();
		String element = name + " = element " + name + " {" + ls + "  " + (snippet ? "$0" : "") + ls + "}" + ls;
		actions.add(request.quickFix("Create define '" + name + "' (element)", diagnostic,
				new Edit(offset, offset, prefix + element, snippet)));
		String attribute = name + " = attribute " + name + " { " + (snippet ? "${1:text}" : "text") + " }" + ls;
		actions.add(request.quickFix("Create define '" + name + "' (attribute)", diagnostic,
				new Edit(offset, offset, prefix + attribute, snippet)));
		String pattern = name + " = " + (snippet ? "${1:pattern}" : "") + ls;
		actions.add(request.quickFix("Create define '" + name + "'", diagnostic,
				new Edit(offset, offset, prefix + pattern, snippet)));
	}

	/**
	 * Inserts a start referencing one of the defines, for each define name,
	 * before the first define.
	 */
	static void setStart(RNCCodeActionRequest request, Diagnostic diagnostic, List<CodeAction> actions)
			throws BadLocationException {
		List<RNCDefine> defines = request.getDocument().getDefines();
		if (defines.isEmpty()) {
			return;
		}
		int offset = request.lineStart(defines.get(0).getNameStart());
		Set<String> names = new LinkedHashSet<>();
		defines.forEach(define -> names.add(define.getName()));
		String ls = request.getLineDelimiter();
		for (String name : names) {
			actions.add(request.quickFix("Set '" + name + "' as start", diagnostic,
					new Edit(offset, offset, "start = " + name + ls + ls, false)));
		}
	}

	/**
	 * Renames the include body define at the diagnostic to a close define name of
	 * the included grammar, or to start.
	 */
	static void fixOverride(RNCCodeActionRequest request, Diagnostic diagnostic,
			Function<String, RNCDocument> documentProvider, List<CodeAction> actions) throws BadLocationException {
		RNCDocument document = request.getDocument();
		int start = request.offsetAt(diagnostic.getRange().getStart());
		int end = request.offsetAt(diagnostic.getRange().getEnd());
		RNCInclude include = document.findIncludeAt(start);
		if (include == null) {
			return;
		}
		String name = request.getText().substring(start, end);
		Set<String> candidates = new LinkedHashSet<>();
		RNCDocument grammar = RNCIncludeUtils.getIncludedDocument(document, include, documentProvider);
		if (grammar != null) {
			for (String candidate : RNCIncludeUtils.collectDefineNames(grammar, documentProvider)) {
				if (distance(candidate, name) <= MAX_DISTANCE) {
					candidates.add(candidate);
				}
			}
		}
		candidates.add("start");
		for (String candidate : candidates) {
			actions.add(request.quickFix("Did you mean '" + candidate + "'?", diagnostic,
					new Edit(start, end, candidate, false)));
		}
	}

	/**
	 * Returns the Levenshtein distance of the two strings: the fewest inserted,
	 * removed or replaced characters that turn one into the other.
	 */
	private static int distance(String a, String b) {
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int replace = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(replace, Math.min(previous[j], current[j - 1]) + 1);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
